/*
 * Exercises ApiClient's three result kinds against an in-process Server. Erfolg is returned for an
 * accepted request. Abgelehnt carries the HTTP status, error code and message of a refused one.
 * NichtErreichbar is returned once the server has stopped. The test registers a fresh identity,
 * repeats the registration to provoke the refusal, then creates a child account and finds it in
 * the list.
 */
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

    @Test
    fun angenommenAbgelehntUndUnerreichbar() {
        val s = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen())
        val api = ApiClient(server.basisUrl, s.kennung, "geraet-1", s.geheimerSchluessel)
        val rumpf = JSONObject().put("appKind", "Guard")
            .put("signingPublicKey", Base64.getEncoder().encodeToString(s.oeffentlicherSchluessel))
            .put("device", JSONObject().put("id", "geraet-1").put("pushToken", JSONObject.NULL).put("keyPackages", JSONArray()))
        assertTrue(api.post("/identities", rumpf) is ApiErgebnis.Erfolg)
        // A second registration of the same identity is refused with 409 and a German message.
        val doppelt = api.post("/identities", rumpf) as ApiErgebnis.Abgelehnt
        assertEquals(listOf(409, "IdentityExists", "Diese Kennung gibt es schon."), listOf(doppelt.status, doppelt.code, doppelt.meldung))
        // The creating response returns the new childAccountId, and the list read with getListe
        // must hold it as its first entry.
        val kind = api.post("/children", JSONObject().put("supervisionGroupId", "aa01").put("guardianFeedGroupId", "aa02"))
        val id = (kind as ApiErgebnis.Erfolg).wert.getString("childAccountId")
        assertEquals(id, (api.getListe("/children") as ApiErgebnis.Erfolg).wert.getJSONObject(0).getString("childAccountId"))

        // After the stop, the same call gives NichtErreichbar instead of throwing.
        server.stop()
        assertEquals(ApiErgebnis.NichtErreichbar, api.getListe("/children"))
    }
}
