package de.garvadex.core.medien

import de.garvadex.core.Hex
import de.garvadex.core.protokoll.Medienverweis
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Die Mediendateien eines Profils (oder des Guards) in [verzeichnis], je Datei benannt nach
 * ihrem Inhalt (SHA-256), so dass eine Datei vor und nach dem Hochladen dieselbe bleibt.
 */
class Medienspeicher(private val verzeichnis: File) {

    /** Die Datei zu einem Inhalt (SHA-256 in Hex). */
    fun datei(sha256: String) = File(verzeichnis, sha256)

    /**
     * Übernimmt eine Kopie von [datei] in den Speicher. Der Verweis hat noch keine Medien-ID
     * (sie kommt mit dem Hochladen) und einen neuen Schlüssel für die Bytes beim Betreiber.
     */
    fun nimmAuf(
        datei: File,
        mimeType: String,
        durationMs: Long?,
        width: Int?,
        height: Int?,
        thumbnail: ByteArray?,
    ): Medienverweis {
        val pruefsumme = MessageDigest.getInstance("SHA-256")
        datei.inputStream().use { ein ->
            val puffer = ByteArray(64 * 1024)
            while (true) {
                val n = ein.read(puffer).takeIf { it > 0 } ?: break
                pruefsumme.update(puffer, 0, n)
            }
        }
        val sha256 = Hex.ausBytes(pruefsumme.digest())
        verzeichnis.mkdirs()
        val ziel = datei(sha256)
        if (!ziel.exists()) datei.copyTo(File(verzeichnis, "$sha256.neu"), overwrite = true).renameTo(ziel)
        return Medienverweis(
            mediaId = "", mimeType = mimeType, sizeBytes = ziel.length(), sha256 = sha256,
            key = ByteArray(32).also { SecureRandom().nextBytes(it) },
            durationMs = durationMs, width = width, height = height, thumbnail = thumbnail,
        )
    }

    /** Löscht jede Datei, deren Inhalt (SHA-256) nicht in [benutzt] steht. */
    fun raeumeAuf(benutzt: Set<String>) {
        verzeichnis.listFiles()?.filter { it.name !in benutzt }?.forEach { it.delete() }
    }

    fun loescheAlles() {
        verzeichnis.deleteRecursively()
    }
}
