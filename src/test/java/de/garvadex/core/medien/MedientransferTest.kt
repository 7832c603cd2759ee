/*
 * Runs an encrypted media round trip between two identities against an in-process Server. Side a
 * stores a raw file in its Medienspeicher and uploads it with Medientransfer; side b downloads it
 * by the resulting Medienverweis. Each side has its own ApiClient, profile database and media
 * folder, all built by seite. The test also checks that the server's blob differs from the
 * plaintext, that a reference with a wrong key is dropped without storing anything, that the
 * result can go to the gallery, and that a download stays open once the server is stopped.
 */
package de.garvadex.core.medien

import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.ProfilSchema
import de.garvadex.core.db.merkeDownload
import de.garvadex.core.db.nachricht
import de.garvadex.core.db.offeneDownloads
import de.garvadex.core.db.setzeNachricht
import de.garvadex.core.mls.garvadexGeheimnisErzeugen
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.core.net.ApiClient
import de.garvadex.core.protokoll.Medienverweis
import de.garvadex.server.Server
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MedientransferTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = Server.starte()

    @After
    fun stop() = server.stop()

    private class Seite(val kennung: String, val api: ApiClient, val db: Datenbank, val speicher: Medienspeicher)

    /**
     * Creates a fresh identity from a new secret, registers it as a Guard with one device and no
     * key packages (the response is not checked), and opens a database and media folder named
     * after the side.
     */
    private fun seite(name: String): Seite {
        val s = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen())
        val api = ApiClient(server.basisUrl, s.kennung, "geraet-$name", s.geheimerSchluessel)
        api.post("/identities", JSONObject().put("appKind", "Guard")
            .put("signingPublicKey", Base64.getEncoder().encodeToString(s.oeffentlicherSchluessel))
            .put("device", JSONObject().put("id", "geraet-$name").put("pushToken", JSONObject.NULL).put("keyPackages", JSONArray())))
        val db = Datenbank.oeffne(context, "$name.db", ByteArray(32), ProfilSchema.SQL)
        return Seite(s.kennung, api, db, Medienspeicher(File(context.filesDir, "medien-$name")))
    }

    /**
     * Builds the single message m1 in chat c1 that both databases hold; only sender, media
     * reference, state and availability differ between the sides.
     */
    private fun nachricht(von: String, ref: Medienverweis, state: MessageState, da: MediaAvailability) =
        Message("m1", "c1", ChatKind.Direct, von, SenderRole.Child, 10, "", state, null, kind = MessageKind.Image,
            media = ref, mediaAvailability = da)

    @Test
    fun hochgeladenVonEinerKennungHeruntergeladenVonDerAnderen() {
        val a = seite("a")
        val b = seite("b")
        val bytes = ByteArray(5000) { (it * 7).toByte() }
        val roh = File(context.cacheDir, "bild.jpg").apply { writeBytes(bytes) }
        // nimmAuf takes the raw file into a's store and returns the reference the pending message
        // carries; the upload is then expected to write a non-blank mediaId into the stored
        // message, which is read back from the database.
        setzeNachricht(a.db, nachricht(a.kennung, a.speicher.nimmAuf(roh, "image/jpeg", null, 4, 3, null),
            MessageState.Pending, MediaAvailability.Available))

        val hoch = Medientransfer(a.api, a.db, a.speicher, a.kennung, false).hochladen()
        assertEquals(Medientransfer.Ergebnis(1, false), hoch)
        val ref = nachricht(a.db, "c1", "m1")!!.media!!
        assertTrue(ref.mediaId.isNotBlank())
        // The server keeps only ciphertext.
        val blob = server.bestand.medien.getValue(ref.mediaId)
        // ISO-8859-1 maps each byte to exactly one char, so contains is a byte-level search for
        // the 5000 plaintext bytes inside the stored blob.
        assertFalse(String(blob, Charsets.ISO_8859_1).contains(String(bytes, Charsets.ISO_8859_1)))

        setzeNachricht(b.db, nachricht(a.kennung, ref, MessageState.Sent, MediaAvailability.Loading))
        // Queues the valid reference; b's message stays Loading until the download marks it
        // Available.
        b.db.merkeDownload(ref)
        // A reference with a foreign key does not decrypt: it is dropped, nothing is stored.
        val falsch = ref.copy(sha256 = "00".repeat(32), key = ByteArray(32))
        // Queued next to the valid reference, so a single herunterladen run must handle both:
        // store the good one, drop the bad one, and end with offen false and an empty queue.
        b.db.merkeDownload(falsch)
        assertFalse(Medientransfer(b.api, b.db, b.speicher, b.kennung, false).herunterladen().offen)
        // The stored file is addressed by the reference's sha256 and holds the decrypted original
        // bytes.
        assertArrayEquals(bytes, b.speicher.datei(ref.sha256).readBytes())
        assertFalse(b.speicher.datei(falsch.sha256).exists())
        assertEquals(MediaAvailability.Available, nachricht(b.db, "c1", "m1")!!.mediaAvailability)
        assertTrue(b.db.offeneDownloads().isEmpty())
        assertTrue(Galerie.ablegen(context, b.speicher, ref, MessageKind.Image, "Garvadex"))

        server.stop()
        // With the server stopped, a newly queued reference (its sha256 changed, so it is a
        // separate entry) cannot be fetched, and the run reports offen as true.
        b.db.merkeDownload(ref.copy(sha256 = "11".repeat(32)))
        assertTrue(Medientransfer(b.api, b.db, b.speicher, b.kennung, false).herunterladen().offen)
    }
}
