/*
 * Drives the child app's screens under Robolectric with helpers such as tippe and warte, then
 * checks what arrives on the guard side. The gallery test serves cache files through a registered
 * test ContentProvider, returns three picks as ClipData and expects two images sent and one held
 * back. The voice test writes fake recording bytes, sends them, then sends an image from the guard
 * side and waits until the child's copy is available and shown.
 */
package de.garvadex.child

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import de.garvadex.core.daten.Einstellungsfeld
import de.garvadex.core.medienSenden
import de.garvadex.core.medienUebertragen
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Medienkontrolle
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.Regelaenderung
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.medien.Aufbereitung
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Medien auf dem Bildschirm: Galerie-Vorschau und Serienversand, Sprachnachricht, empfangene Medien. */
@RunWith(RobolectricTestRunner::class)
class MedienOberflaecheTest : Oberflaechenjobs() {
    /**
     * The test gallery and the png helper both use this cache directory, so a content URI's last
     * path segment names a file made here.
     */
    private val cache = RuntimeEnvironment.getApplication().cacheDir

    /** Die Galerie des Geräts im Test: Dateien aus dem Cache als Bilder, mit ihrer Länge. */
    class Testgalerie : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
            val datei = File(context!!.cacheDir, uri.lastPathSegment!!)
            return AssetFileDescriptor(ParcelFileDescriptor.open(datei, ParcelFileDescriptor.MODE_READ_ONLY), 0, datei.length())
        }
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, werte: ContentValues?) = null
        override fun update(uri: Uri, werte: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Writes an all-black PNG of the given width and height 30 and returns its file.
     */
    private fun png(name: String, breite: Int) = File(cache, name).also { ImageIO.write(BufferedImage(breite, 30, BufferedImage.TYPE_INT_RGB), "png", it) }

    @Test
    fun galerieVorschauUndNacheinanderSenden() {
        val kind = koppeln("Mia")
        // Sets the child's SEND_IMAGES_AND_VIDEOS rule to CameraAndGallery before the gallery
        // button is tapped.
        guard.freigabestufeAendern(kind.id, Regelaenderung(Einstellungsfeld.SEND_IMAGES_AND_VIDEOS, SendMedia.CameraAndGallery.name)).wert()
        tab("Chats")
        tippe("Mama")
        Robolectric.setupContentProvider(Testgalerie::class.java, "galerie")
        png("a.png", 40)
        png("b.png", 50)
        // Sparse: over the limit without filling the disk.
        RandomAccessFile(File(cache, "gross.png"), "rw").use { it.setLength(Medienkontrolle.MAX_BYTES + 1) }
        tippe("Galerie")
        val wahl = shadowOf(a).nextStartedActivityForResult
        assertTrue(wahl.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The first item is set at creation and the two others appended, so the order is a.png,
        // gross.png, b.png.
        val clip = ClipData.newRawUri("", Uri.parse("content://galerie/a.png"))
        listOf("gross.png", "b.png").forEach { clip.addItem(ClipData.Item(Uri.parse("content://galerie/$it"))) }
        shadowOf(a).receiveResult(wahl.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // The preview counts all three picks, the oversized one included, before anything is sent.
        warteAuf("Bild 1 von 3")
        tippe("›")
        assertTrue(sieht("Bild 2 von 3"))
        tippe("Senden (3)")
        // Both pictures went one by one; the one too large stays in the preview with its message.
        warte { sieht("Eine Datei wurde nicht gesendet.") && sieht("Wird vorbereitet: 3 von 3") }
        // Two, not three: gross.png is one byte over MAX_BYTES.
        assertEquals(2, a.sitzung!!.nachrichten(kind.chatId).count { it.kind == MessageKind.Image })
        // The guard side sees the images only after the child transfers its media and the guard
        // runs its pass.
        a.sitzung!!.medienUebertragen()
        guard.durchlauf()
        assertEquals(2, guard.chat(kind.chatId)!!.nachrichten.count { it.kind == MessageKind.Image })
    }

    @Test
    fun sprachnachrichtSendenUndMedienEmpfangen() {
        val kind = koppeln("Mia")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tippe("Mama")
        tippe("Sprachnachricht aufnehmen")
        tippe("Aufnahme starten")
        // The microphone is a device: ShadowMediaRecorder records nothing, the test writes what it heard.
        File(cache, "roh").listFiles()!!.single().writeBytes(ByteArray(2000) { it.toByte() })
        tippe("Senden")
        warte { sieht("Sprachnachricht") && sieht("Abspielen") }
        a.sitzung!!.medienUebertragen()
        guard.durchlauf()
        assertEquals(MessageKind.Voice, guard.chat(kind.chatId)!!.nachrichten.last().kind)

        // The guardian's picture is fetched with the chats, its file by the media work in the background, and shown.
        val bild = Aufbereitung.bild(a, Uri.fromFile(png("g.png", 60)), File(cache, "g.jpg")) as Aufbereitung.Ergebnis.Fertig
        guard.medienSenden(kind.chatId, MessageKind.Image, Medienquelle.Galerie, bild.angaben).wert()
        assertTrue(guard.medienUebertragen())
        tippe("Zurück")
        // The fetch plans the media work; the worker (Medienuebertragung) loads the file.
        tab("Chats")
        // Polls until the newest message of the chat on the child's side reports Available.
        warte { a.sitzung!!.nachrichten(kind.chatId).last().mediaAvailability == MediaAvailability.Available }
        tippe("Mama")
        // Exactly one shown ImageView without a content description holds a bitmap; that one is
        // taken as the received picture.
        assertEquals(1, alle(a.window.decorView).count { it is ImageView && it.isShown && it.contentDescription == null && it.drawable is BitmapDrawable })
    }
}
