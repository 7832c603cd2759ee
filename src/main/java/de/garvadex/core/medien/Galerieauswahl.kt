package de.garvadex.core.medien

import android.content.Context
import android.net.Uri

import de.garvadex.core.daten.MessageKind

/** Eine in der Galerie gewählte Datei; [zuLang] heißt: dieses Video wird nicht gesendet. */
data class GewaehlteDatei(val uri: Uri, val art: MessageKind, val zuLang: Boolean)

/** Prüft, was in der Galerie gewählt wurde. */
object Galerieauswahl {
    /** Behält Bilder und Videos; ein Video über [Aufbereitung.MAX_DAUER_MS] ist als zu lang markiert. */
    fun pruefe(context: Context, uris: List<Uri>): List<GewaehlteDatei> = uris.distinct().mapNotNull { uri ->
        val typ = context.contentResolver.getType(uri).orEmpty()
        when {
            typ.startsWith("image/") -> GewaehlteDatei(uri, MessageKind.Image, false)
            typ.startsWith("video/") -> {
                val dauer = Aufbereitung.dauer { it.setDataSource(context, uri) }
                GewaehlteDatei(uri, MessageKind.Video, dauer != null && dauer > Aufbereitung.MAX_DAUER_MS)
            }
            else -> null
        }
    }
}
