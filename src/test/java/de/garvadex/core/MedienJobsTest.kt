/*
 * Robolectric tests of how media moves between a child device and its guardian through the
 * in-process server: whether a child may send from the gallery, how medienUebertragen uploads and
 * downloads files, and how the guardian approves or rejects media under media control. Each test
 * pairs children to one KindKern with koppeln, changes their rules through the guardian and then
 * calls abholen so the child session sees the new rules. Media moves in steps the test calls
 * explicitly: sending leaves a message Pending, medienUebertragen on the sender uploads it,
 * durchlauf plus medienUebertragen on the guardian receives it, and abholen brings decisions back
 * to the child. Cleanup closes the child core, then the guardian, then the server.
 */
package de.garvadex.core

import android.net.Uri
import android.provider.MediaStore
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.Einstellungsfeld
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.Regelaenderung
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.medien.Aufbereitung
import de.garvadex.core.medien.Medienangaben
import de.garvadex.server.Server
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Unter den Oberflächen: Medien zwischen Kind und Guardian über stubs/server, die Freigabe. */
@RunWith(RobolectricTestRunner::class)
class MedienJobsTest {
    /**
     * A fresh server, guardian and child core are created for each test method, because JUnit
     * creates a new instance per test.
     */
    private val server = Server.starte()
    private val context = RuntimeEnvironment.getApplication()
    private val guard = GuardKern.oeffne(context, server.basisUrl).apply { kennungAnlegen("Mama").wert() }
    private val kern = KindKern.oeffne(context, server.basisUrl, InstalledApp(1, "1.0"))

    @After
    fun stop() {
        kern.close()
        guard.close()
        server.stop()
    }

    /** Ein kleines Bild aus der Galerie, wie die Aufbereitung es sendefertig macht. */
    private fun bild(breite: Int): Medienangaben {
        // Writes a blank image of the given width and 30 pixels height as PNG; the width also
        // names the files, so bild(40) and bild(50) prepare different files.
        val png = File(context.cacheDir, "$breite.png").also { ImageIO.write(BufferedImage(breite, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val ergebnis = Aufbereitung.bild(context, Uri.fromFile(png), File(context.cacheDir, "$breite.jpg"))
        // A cast failure here means the preparation did not finish with a sendable result.
        return (ergebnis as Aufbereitung.Ergebnis.Fertig).angaben
    }

    /** Das Kind mit Bildern aus der Galerie. */
    private fun mitGalerie(name: String): Pair<Child, KindSitzung> {
        val (kind, sitzung) = koppeln(guard, kern, name)
        // Raises the sending rule to camera and gallery on the guardian side; the fetch below
        // delivers the new rule to the child session.
        guard.freigabestufeAendern(kind.id, Regelaenderung(Einstellungsfeld.SEND_IMAGES_AND_VIDEOS, SendMedia.CameraAndGallery.name)).wert()
        sitzung.abholen()
        return kind to sitzung
    }

    @Test
    fun medienZwischenKindUndGuardian() {
        val (kind, sitzung) = koppeln(guard, kern, "Mia")
        // A new child may use the camera only: nothing from the gallery.
        assertEquals(Handlung.Abgelehnt("Das erlauben deine Erwachsenen nicht."),
            medienSenden(sitzung, kind.chatId, MessageKind.Image, Medienquelle.Galerie, bild(40)))
        guard.freigabestufeAendern(kind.id, Regelaenderung(Einstellungsfeld.SEND_IMAGES_AND_VIDEOS, SendMedia.CameraAndGallery.name)).wert()
        // Without this fetch the session would still hold the old rule and refuse the gallery
        // image again.
        sitzung.abholen()

        val bild = bild(40)
        // A media message starts out Pending; it only becomes Sent once the upload step below has
        // run.
        assertEquals(MessageState.Pending, medienSenden(sitzung, kind.chatId, MessageKind.Image, Medienquelle.Galerie, bild).wert().state)
        // The media work uploads the file and sends the message; no review in the guardian chat.
        assertTrue(sitzung.medienUebertragen())
        assertEquals(MessageState.Sent, sitzung.nachrichten(kind.chatId).single().state)
        guard.durchlauf()
        // The guardian first receives the message in durchlauf, then fetches the file; the stored
        // copy is looked up by its sha256 and must match the sent bytes.
        assertTrue(guard.medienUebertragen())
        val angekommen = guard.chat(kind.chatId)!!.nachrichten.single()
        assertEquals(MediaAvailability.Available, angekommen.mediaAvailability)
        assertArrayEquals(bild.datei.readBytes(), guard.speicher.datei(angekommen.media!!.sha256).readBytes())

        // The guardian saves it in the device's album.
        guard.speichern(context, kind.chatId, angekommen.id).wert()
        // Robolectric's shadow resolver records each insert, so single() also checks that exactly
        // one file was stored.
        val abgelegt = shadowOf(context.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, abgelegt.uri)
        assertEquals("Pictures/Garvadex Guard", abgelegt.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        sitzung.close()
    }

    @Test
    fun freigabeInDerGruppe() {
        val (kind, sitzung) = mitGalerie("Mia")
        val gruppe = guard.gruppeAnlegen("Klasse", listOf(kind.id), false).wert()
        guard.durchlauf()
        sitzung.abholen()

        // Media control is on for a new child: both pictures wait for the guardian.
        val ja = medienSenden(sitzung, gruppe.id, MessageKind.Image, Medienquelle.Galerie, bild(40)).wert()
        val nein = medienSenden(sitzung, gruppe.id, MessageKind.Image, Medienquelle.Galerie, bild(50)).wert()
        sitzung.medienUebertragen()
        sitzung.abholen()
        assertEquals(listOf(MessageState.Pending, MessageState.Pending), sitzung.nachrichten(gruppe.id).map { it.state })
        guard.durchlauf()
        // Until a decision is made, the guardian's group chat shows neither image; they only
        // appear as pending approvals.
        assertTrue(guard.chat(gruppe.id)!!.nachrichten.none { it.istMedien })
        assertTrue(guard.medienUebertragen())
        assertEquals(setOf(ja.id, nein.id), guard.wartendeFreigaben().map { it.pruefung.messageId }.toSet())

        // One image is approved and the other rejected, each decided for the child who sent it.
        guard.medienEntscheiden(ja.id, kind.id, true).wert()
        guard.medienEntscheiden(nein.id, kind.id, false).wert()
        assertEquals(emptyList<Freigabekarte>(), guard.wartendeFreigaben())
        sitzung.abholen()
        // The child sees the outcome per message in send order: the approved one Sent, the
        // rejected one NotSent.
        assertEquals(listOf(MessageState.Sent, MessageState.NotSent), sitzung.nachrichten(gruppe.id).map { it.state })
        guard.durchlauf()
        assertEquals(listOf(ja.id), guard.chat(gruppe.id)!!.nachrichten.filter { it.istMedien }.map { it.id })
        sitzung.close()
    }

    @Test
    fun empfangeneMedienErstNachFreigabe() {
        val (mia, miaSitzung) = koppeln(guard, kern, "Mia")
        val (ben, benSitzung) = mitGalerie("Ben")
        // Only Ben loses media control; Mia keeps the default, under which media sent to her waits
        // for approval.
        guard.freigabestufeAendern(ben.id, Regelaenderung(Einstellungsfeld.MEDIA_CONTROL, "false")).wert()
        val gruppe = guard.gruppeAnlegen("Klasse", listOf(mia.id, ben.id), false).wert()
        guard.durchlauf()
        miaSitzung.abholen()
        benSitzung.abholen()

        // Ben's picture goes out at once; Mia, under media control, sees it only once approved.
        val bild = medienSenden(benSitzung, gruppe.id, MessageKind.Image, Medienquelle.Galerie, bild(40)).wert()
        assertTrue(benSitzung.medienUebertragen())
        miaSitzung.abholen()
        // Before approval Mia's chat is empty and no unread count is shown for the group.
        assertEquals(emptyList<Any>(), miaSitzung.nachrichten(gruppe.id))
        assertEquals(emptyMap<String, Int>(), miaSitzung.neueJeChat())
        guard.durchlauf()
        assertTrue(guard.medienUebertragen())
        // The pending approval belongs to the receiving child, Mia, not to Ben who sent the image.
        assertEquals(listOf(mia.id), guard.wartendeFreigaben().map { it.pruefung.childAccountId })
        guard.medienEntscheiden(bild.id, mia.id, true).wert()
        miaSitzung.abholen()
        assertEquals(listOf(bild.id), miaSitzung.nachrichten(gruppe.id).map { it.id })
        // After approval the image counts as one new message in the group for Mia.
        assertEquals(mapOf(gruppe.id to 1), miaSitzung.neueJeChat())
        miaSitzung.close()
        benSitzung.close()
    }
}
