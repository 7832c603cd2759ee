package de.garvadex.core.medien

import java.io.File

/** Eine aufbereitete Datei, bereit zum Senden, mit den Angaben für die Anzeige. */
data class Medienangaben(
    val datei: File,
    val mimeType: String,
    val durationMs: Long?,
    val width: Int?,
    val height: Int?,
    val thumbnail: ByteArray?,
)
