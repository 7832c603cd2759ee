/*
 * Copies a stored media file into the device's shared media collections. It picks the collection
 * and folder by message kind, inserts a MediaStore row and streams the file into it. On Android 10
 * and later it then publishes the entry by clearing IS_PENDING.
 */
package de.garvadex.core.medien

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import de.garvadex.core.daten.MessageKind
import de.garvadex.core.protokoll.Medienverweis

import java.io.IOException

/** Das Album des Geräts (MediaStore). */
object Galerie {
    /** Legt die Datei zu [media] im Album [album] ab; `false`, wenn sie fehlt oder nicht geschrieben wurde. */
    fun ablegen(context: Context, speicher: Medienspeicher, media: Medienverweis, art: MessageKind, album: String): Boolean {
        val datei = speicher.datei(media.sha256).takeIf { it.exists() } ?: return false
        val (sammlung, ordner) = when (art) {
            MessageKind.Image -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
            MessageKind.Video -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
            MessageKind.Voice -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MUSIC
            MessageKind.Text -> return false
        }
        val werte = ContentValues().apply {
            // The name is the first 16 characters of the hash plus the MIME subtype, so image/jpeg
            // gives a .jpeg name and audio/mp4 a .mp4 one.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "${media.sha256.take(16)}.${media.mimeType.substringAfter('/')}")
            put(MediaStore.MediaColumns.MIME_TYPE, media.mimeType)
            // Before Android 10 the file lands in the collection's default folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$ordner/$album")
                // The entry stays pending until the update after the copy clears the flag.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(sammlung, werte) ?: return false
        return try {
            val aus = resolver.openOutputStream(uri) ?: throw IOException("Kein Ziel für $uri")
            aus.use { datei.inputStream().use { ein -> ein.copyTo(it) } }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
            true
        } catch (e: IOException) {
            // An IOException leaves a half-written entry, so the inserted row is deleted before
            // returning false.
            resolver.delete(uri, null, null)
            false
        }
    }
}
