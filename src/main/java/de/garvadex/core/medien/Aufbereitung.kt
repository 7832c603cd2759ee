package de.garvadex.core.medien

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri

import de.garvadex.core.daten.Medienkontrolle

import java.io.ByteArrayOutputStream
import java.io.File

/** Bereitet gewählte oder aufgenommene Dateien zum Senden auf und weist zu große und zu lange ab. */
object Aufbereitung {
    /** Längste Dauer eines Videos oder einer Sprachnachricht. */
    const val MAX_DAUER_MS = 5 * 60_000L

    // Pictures are sent with at most this many pixels on their longer edge, previews with fewer.
    private const val MAX_KANTE = 2048
    private const val VORSCHAU_KANTE = 160

    enum class Grund { ZuGross, ZuLang, Unlesbar }

    sealed class Ergebnis {
        data class Fertig(val angaben: Medienangaben) : Ergebnis()
        data class Abgewiesen(val grund: Grund) : Ergebnis()
    }

    /** Liest das Bild, verkleinert es wenn nötig und schreibt es als JPEG nach [ziel]. */
    fun bild(context: Context, uri: Uri, ziel: File): Ergebnis {
        groesse(context, uri)?.let { abweisungNachGroesse(it) }?.let { return it }
        val resolver = context.contentResolver
        val grenzen = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, grenzen) } }
        val kante = maxOf(grenzen.outWidth, grenzen.outHeight)
        if (kante <= 0) return Ergebnis.Abgewiesen(Grund.Unlesbar)
        // Decoding at a power-of-two fraction keeps huge pictures from filling the memory.
        var stufe = 1
        while (kante / (stufe * 2) >= MAX_KANTE) stufe *= 2
        val optionen = BitmapFactory.Options().apply { inSampleSize = stufe }
        val roh = runCatching { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, optionen) } }
            .getOrNull() ?: return Ergebnis.Abgewiesen(Grund.Unlesbar)
        val bild = verkleinert(roh, MAX_KANTE)
        ziel.outputStream().use { bild.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        abweisungNachGroesse(ziel.length())?.let { return it }
        return Ergebnis.Fertig(Medienangaben(ziel, "image/jpeg", null, bild.width, bild.height, vorschau(bild)))
    }

    /** Übernimmt das Video unverändert nach [ziel], mit Dauer, Maßen und einem Vorschaubild. */
    fun video(context: Context, uri: Uri, ziel: File): Ergebnis {
        groesse(context, uri)?.let { abweisungNachGroesse(it) }?.let { return it }
        val kopiert = runCatching {
            context.contentResolver.openInputStream(uri)?.use { ein -> ziel.outputStream().use { ein.copyTo(it) } }
        }.getOrNull() ?: return Ergebnis.Abgewiesen(Grund.Unlesbar)
        abweisungNachGroesse(kopiert)?.let { return it }
        val leser = MediaMetadataRetriever()
        try {
            leser.setDataSource(ziel.path)
            val dauer = leser.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            if (dauer != null && dauer > MAX_DAUER_MS) return Ergebnis.Abgewiesen(Grund.ZuLang)
            return Ergebnis.Fertig(
                Medienangaben(
                    ziel,
                    context.contentResolver.getType(uri)?.takeIf { it.startsWith("video/") } ?: "video/mp4",
                    dauer,
                    leser.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull(),
                    leser.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull(),
                    runCatching { leser.getFrameAtTime(0) }.getOrNull()?.let { vorschau(it) },
                ),
            )
        } catch (e: RuntimeException) {
            return Ergebnis.Abgewiesen(Grund.Unlesbar)
        } finally {
            leser.release()
        }
    }

    /** Eine Sprachaufnahme (AAC in MPEG-4) wird so gesendet, wie sie ist. */
    fun sprache(aufnahme: File): Ergebnis {
        abweisungNachGroesse(aufnahme.length())?.let { return it }
        val dauer = dauer { it.setDataSource(aufnahme.path) }
        if (dauer != null && dauer > MAX_DAUER_MS) return Ergebnis.Abgewiesen(Grund.ZuLang)
        return Ergebnis.Fertig(Medienangaben(aufnahme, "audio/mp4", dauer, null, null, null))
    }

    /** Die Dauer der Datei, die [quelle] dem Leser gibt, in ms; `null` wenn sie sich nicht lesen lässt. */
    internal fun dauer(quelle: (MediaMetadataRetriever) -> Unit): Long? {
        val leser = MediaMetadataRetriever()
        return try {
            quelle(leser)
            leser.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (e: RuntimeException) {
            null
        } finally {
            leser.release()
        }
    }

    private fun abweisungNachGroesse(bytes: Long): Ergebnis? = when {
        bytes <= 0 -> Ergebnis.Abgewiesen(Grund.Unlesbar)
        !Medienkontrolle.passtInGrenze(bytes) -> Ergebnis.Abgewiesen(Grund.ZuGross)
        else -> null
    }

    /** Die Länge der Datei hinter [uri], soweit der Anbieter sie kennt. */
    private fun groesse(context: Context, uri: Uri): Long? = runCatching {
        context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
    }.getOrNull()?.takeIf { it >= 0 }

    private fun verkleinert(bild: Bitmap, kante: Int): Bitmap {
        val faktor = kante.toFloat() / maxOf(bild.width, bild.height)
        if (faktor >= 1f) return bild
        return Bitmap.createScaledBitmap(bild, maxOf(1, (bild.width * faktor).toInt()), maxOf(1, (bild.height * faktor).toInt()), true)
    }

    private fun vorschau(bild: Bitmap): ByteArray =
        ByteArrayOutputStream().also { verkleinert(bild, VORSCHAU_KANTE).compress(Bitmap.CompressFormat.JPEG, 70, it) }.toByteArray()
}
