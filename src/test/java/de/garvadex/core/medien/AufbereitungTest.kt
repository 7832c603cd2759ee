/*
 * Runs Aufbereitung's image, video and voice preparation under Robolectric on real files in the
 * app's cache directory, then checks the result type and the metadata reported. Durations are not
 * decoded from the files. They come from ShadowMediaMetadataRetriever, which dauer seeds per file
 * path, so each length case registers its duration before the call.
 */
package de.garvadex.core.medien

import android.media.MediaMetadataRetriever
import android.net.Uri
import de.garvadex.core.daten.Medienkontrolle
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AufbereitungTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun datei(name: String) = File(context.cacheDir, name)

    /**
     * Registers ms as the duration for this path with Robolectric's shadow retriever, so a
     * retriever given that path reports it; the files themselves hold only zero bytes.
     */
    private fun dauer(datei: File, ms: Long) = ShadowMediaMetadataRetriever.addMetadata(
        DataSource.toDataSource(datei.path), MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString(),
    )

    @Test
    fun grossesBildWirdVerkleinert() {
        // A 3000×1000 PNG: the expected 2048×682 keeps the 3:1 ratio with the longer side at 2048
        // (1000 × 2048 / 3000 = 682.67, cut down to 682), and the result is written as JPEG.
        val png = datei("gross.png").also { ImageIO.write(BufferedImage(3000, 1000, BufferedImage.TYPE_INT_RGB), "png", it) }
        val ergebnis = Aufbereitung.bild(context, Uri.fromFile(png), datei("bild.jpg")) as Aufbereitung.Ergebnis.Fertig
        assertEquals(listOf(2048, 682), listOf(ergebnis.angaben.width, ergebnis.angaben.height))
        assertEquals("image/jpeg", ergebnis.angaben.mimeType)
    }

    @Test
    fun zuGrossZuLangUndLeer() {
        // A sparse file just over the limit: too large, without writing 100 MB.
        val riesig = datei("riesig.mp4").also { RandomAccessFile(it, "rw").use { f -> f.setLength(Medienkontrolle.MAX_BYTES + 1) } }
        assertEquals(Aufbereitung.Ergebnis.Abgewiesen(Aufbereitung.Grund.ZuGross),
            Aufbereitung.video(context, Uri.fromFile(riesig), datei("v1.mp4")))
        // sprache takes the File directly, without context or target, and applies the same size
        // limit as video.
        assertEquals(Aufbereitung.Ergebnis.Abgewiesen(Aufbereitung.Grund.ZuGross), Aufbereitung.sprache(riesig))

        val lang = datei("lang.mp4").apply { writeBytes(ByteArray(100)) }
        val ziel = datei("v2.mp4")
        // For video the duration is registered on the target file, not on the source, so the
        // length check is made on the prepared output; sprache reads its input file, so its
        // duration is registered there.
        dauer(ziel, Aufbereitung.MAX_DAUER_MS + 1)
        assertEquals(Aufbereitung.Ergebnis.Abgewiesen(Aufbereitung.Grund.ZuLang), Aufbereitung.video(context, Uri.fromFile(lang), ziel))
        dauer(lang, Aufbereitung.MAX_DAUER_MS + 1)
        assertEquals(Aufbereitung.Ergebnis.Abgewiesen(Aufbereitung.Grund.ZuLang), Aufbereitung.sprache(lang))

        val kurz = datei("kurz.m4a").apply { writeBytes(ByteArray(100)) }
        dauer(kurz, 3000)
        assertEquals(3000L, (Aufbereitung.sprache(kurz) as Aufbereitung.Ergebnis.Fertig).angaben.durationMs)
        // A path that does not exist gives Unlesbar rather than an exception.
        assertEquals(Aufbereitung.Ergebnis.Abgewiesen(Aufbereitung.Grund.Unlesbar), Aufbereitung.sprache(datei("fehlt.m4a")))
    }
}
