package de.garvadex.core.protokoll

import org.json.JSONObject

/**
 * Verweis auf eine Mediendatei: [mediaId] beim Betreiber (leer, solange sie nicht hochgeladen ist),
 * der Inhalt über [sha256] (Hex) und [sizeBytes], [key] zum Ver- und Entschlüsseln der Bytes beim
 * Betreiber, dazu die Angaben für die Anzeige.
 */
data class Medienverweis(
    val mediaId: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val key: ByteArray,
    val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnail: ByteArray? = null,
) {
    // Byte arrays compare by content, so two references to the same file are equal.
    override fun equals(other: Any?): Boolean = other is Medienverweis &&
        mediaId == other.mediaId && mimeType == other.mimeType && sizeBytes == other.sizeBytes &&
        sha256 == other.sha256 && key.contentEquals(other.key) && durationMs == other.durationMs &&
        width == other.width && height == other.height && thumbnail.contentEquals(other.thumbnail)

    override fun hashCode(): Int = (mediaId + sha256).hashCode()

    companion object {
        fun json(m: Medienverweis): JSONObject = JSONObject()
            .put("mediaId", m.mediaId)
            .put("mimeType", m.mimeType)
            .put("sizeBytes", m.sizeBytes)
            .put("sha256", m.sha256)
            .put("key", Base64Text.kodiere(m.key))
            .apply {
                m.durationMs?.let { put("durationMs", it) }
                m.width?.let { put("width", it) }
                m.height?.let { put("height", it) }
                m.thumbnail?.let { put("thumbnail", Base64Text.kodiere(it)) }
            }

        /** `null` für ein fehlendes Objekt, einen fehlenden Inhalt oder einen unlesbaren Schlüssel. */
        fun lies(o: JSONObject?): Medienverweis? {
            if (o == null) return null
            val sha256 = o.optString("sha256")
            if (sha256.isBlank() || o.optString("mimeType").isBlank()) return null
            return Medienverweis(
                mediaId = o.optString("mediaId"),
                mimeType = o.optString("mimeType"),
                sizeBytes = o.optLong("sizeBytes"),
                sha256 = sha256,
                key = runCatching { Base64Text.lies(o.optString("key")) }.getOrNull() ?: return null,
                durationMs = if (o.has("durationMs")) o.optLong("durationMs") else null,
                width = if (o.has("width")) o.optInt("width") else null,
                height = if (o.has("height")) o.optInt("height") else null,
                thumbnail = if (o.has("thumbnail")) runCatching { Base64Text.lies(o.optString("thumbnail")) }.getOrNull() else null,
            )
        }
    }
}
