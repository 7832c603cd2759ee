/*
 * Runs two Postfach instances with real MLS sessions against an in-process Server. A creates a
 * group, admits B by submitting a commit and a welcome addressed to B's device, then sends a text;
 * B fetches both. The submission with idempotency key plan-1 goes through einreichen,
 * einreichungBestaetigen and einreichungGeklaert in that order. B's handler for abholen throws
 * Abgebrochen to stop a fetch, and NachAbgleichErneut to get the same item again after onNachher.
 * Sequence numbers and B's epoch are checked along the way.
 */
package de.garvadex.core.net

import de.garvadex.core.Hex
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.GuardSchema
import de.garvadex.core.db.MlsSpeicherDb
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.mls.garvadexGeheimnisErzeugen
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.core.protokoll.Base64Text
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.server.Server
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PostfachTest {
    private val server = Server.starte()

    @After
    fun stop() = server.stop()

    private class Seite(val kennung: String, val geraet: String, val mls: MlsSitzung, val api: ApiClient, val postfach: Postfach)

    /**
     * Each side gets a new identity, a random device id, an MLS session whose state lives in its
     * own Guard database, and a registered identity; Postfach receives that same database.
     */
    private fun seite(name: String): Seite {
        val s = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen())
        val geraet = Hex.neueKennzeichnung()
        val db = Datenbank.oeffne(RuntimeEnvironment.getApplication(), "$name.db", ByteArray(0), GuardSchema.SQL)
        val mls = MlsSitzung.neu(s.kennung, s.geheimerSchluessel, s.oeffentlicherSchluessel, MlsSpeicherDb(db))
        val api = ApiClient(server.basisUrl, s.kennung, geraet, s.geheimerSchluessel)
        val rumpf = JSONObject().put("signingPublicKey", Base64Text.kodiere(s.oeffentlicherSchluessel))
            .put("device", JSONObject().put("id", geraet).put("keyPackages", JSONArray()))
        assertTrue(api.post("/identities", rumpf) is ApiErgebnis.Erfolg)
        return Seite(s.kennung, geraet, mls, api, Postfach(api, mls, geraet, db))
    }

    @Test
    fun wasDieEineSendetLiestDieAndere() {
        val a = seite("a")
        val b = seite("b")
        val gruppe = Hex.neueKennzeichnung()
        // MLS takes the bytes of the hex group id, while the server calls take the hex text.
        a.mls.gruppeAnlegen(Hex.zuBytes(gruppe))
        // Registers the group with the server as a child's supervision group; the response is not
        // checked.
        a.api.post("/children", JSONObject().put("supervisionGroupId", gruppe).put("guardianFeedGroupId", Hex.neueKennzeichnung()))
        // A admits B: the commit goes to nobody else, the welcome to B's device only.
        val aufnahme = a.mls.aufnahmeVorbereiten(Hex.zuBytes(gruppe), b.mls.keypackagesErzeugen(1u), ByteArray(0))
        val eingereicht = a.postfach.einreichen(
            gruppe = gruppe,
            expectedEpoch = 0,
            einreichungen = listOf(Einreichung("Commit", aufnahme.commit), Einreichung("Welcome", aufnahme.welcomes.single(), b.geraet)),
            admittedDeviceIds = listOf(b.geraet),
            idempotencyKey = "plan-1",
        )
        // Both items of this submission share sequence 1 and the text below gets 2, so a sequence
        // numbers a submission, and its items are told apart by itemIndex.
        assertEquals(1L, (eingereicht as ApiErgebnis.Erfolg).wert.sequence)
        // A's MLS state advances only after the server has accepted the commit; then plan-1 is
        // confirmed and must count as settled, with Erfolg(null).
        a.mls.aufnahmeUebernehmen(aufnahme.zustand)
        a.postfach.einreichungBestaetigen("plan-1")
        assertEquals(ApiErgebnis.Erfolg(null), a.postfach.einreichungGeklaert("plan-1"))
        val text = Nutzlast.TextMessage("chat", "m1", a.kennung, SenderRole.Guardian, 1L, "Hallo")
        assertEquals(2L, (a.postfach.sende(gruppe, text) as ApiErgebnis.Erfolg).wert.sequence)

        val beigetreten = mutableListOf<String>()
        val gelesen = mutableListOf<Empfang>()
        var nachher = 0
        // Aborted: the welcome counts, the text stays open for the next fetch.
        assertEquals(ApiErgebnis.Erfolg(1), b.postfach.abholen(onWillkommen = { beigetreten += it }) { throw Abgebrochen() })
        // The first delivery asks for a reconciliation; after it the same message comes again.
        val ergebnis = b.postfach.abholen(onNachher = { nachher++ }) { if (nachher == 0) throw NachAbgleichErneut("x") else gelesen += it }
        // Only the repeated text counts in this second fetch, because the welcome was consumed by
        // the first one; beigetreten holds the group once.
        assertEquals(ApiErgebnis.Erfolg(1), ergebnis)
        assertEquals(listOf(gruppe), beigetreten)
        assertEquals(1, nachher)
        val empfang = gelesen.single()
        assertEquals(a.kennung, empfang.absenderKennung)
        assertEquals(text, empfang.nutzlast)
        // The text arrives as item 0 of sequence 2, the sequence it got when sent.
        assertEquals(2L to 0, empfang.sequence to empfang.itemIndex)
        // B joined at epoch 1, the epoch after A's commit from expectedEpoch 0.
        assertEquals(1L, b.postfach.epoche(gruppe))
        // A third fetch finds nothing new, so items already processed are not delivered again.
        assertEquals(ApiErgebnis.Erfolg(0), b.postfach.abholen { gelesen += it })
    }
}
