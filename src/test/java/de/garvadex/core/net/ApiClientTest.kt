package de.garvadex.core.net

import de.garvadex.core.mls.garvadexGeheimnisErzeugen
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.server.Server
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest {
    private val server = Server.starte()

    @After
    fun stop() = server.stop()

    private val s = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen())

    private fun registrierterClient(): ApiClient {
        val api = ApiClient(server.basisUrl, s.kennung, "geraet-${s.kennung.take(8)}", s.geheimerSchluessel)
        val rumpf = JSONObject().put("appKind", "Guard")
            .put("signingPublicKey", Base64.getEncoder().encodeToString(s.oeffentlicherSchluessel))
            .put("device", JSONObject().put("id", "geraet-${s.kennung.take(8)}").put("pushToken", JSONObject.NULL).put("keyPackages", JSONArray()))
        assertTrue(api.post("/identities", rumpf) is ApiErgebnis.Erfolg)
        // A second registration of the same identity is refused with 409 and a German message.
        val doppelt = api.post("/identities", rumpf) as ApiErgebnis.Abgelehnt
        assertEquals(409, doppelt.status)
        assertEquals("IdentityExists", doppelt.code)
        assertEquals("Diese Kennung gibt es schon.", doppelt.meldung)
        return api
    }

    @Test
    fun angenommenAbgelehntUndUnerreichbar() {
        val api = registrierterClient()
        val kind = api.post("/children", JSONObject().put("supervisionGroupId", "aa01").put("guardianFeedGroupId", "aa02"))
        val id = (kind as ApiErgebnis.Erfolg).wert.getString("childAccountId")
        val liste = (api.getListe("/children") as ApiErgebnis.Erfolg).wert
        assertEquals(id, liste.getJSONObject(0).getString("childAccountId"))
        assertEquals(404, (api.get("/pairing-codes/ABCDEFGH") as ApiErgebnis.Abgelehnt).status)

        server.stop()
        assertEquals(ApiErgebnis.NichtErreichbar, api.getListe("/children"))
    }

    @Test
    fun falschSigniertWirdAbgewiesen() {
        val api = registrierterClient()
        val fremd = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen()).geheimerSchluessel
        val ergebnis = api.mitKennung(s.kennung, "geraet-${s.kennung.take(8)}", fremd).getListe("/children")
        assertEquals(401, (ergebnis as ApiErgebnis.Abgelehnt).status)
    }
}
