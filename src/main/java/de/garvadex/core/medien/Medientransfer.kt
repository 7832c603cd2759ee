package de.garvadex.core.medien

import de.garvadex.core.Hex
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.erledigeDownload
import de.garvadex.core.db.hochzuladen
import de.garvadex.core.db.medienVerfuegbar
import de.garvadex.core.db.offeneDownloads
import de.garvadex.core.db.setzeNachricht
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.protokoll.Base64Text
import de.garvadex.core.protokoll.Medienverweis
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Bringt die Mediendateien einer Kennung zum Betreiber und holt fremde ab. Beim Betreiber liegen
 * sie nur verschlüsselt: AES-GCM mit dem Schlüssel aus dem [Medienverweis], vorn die Nonce.
 */
class Medientransfer(
    private val api: ApiClient,
    private val db: Datenbank,
    private val speicher: Medienspeicher,
    private val identityId: String,
    private val guard: Boolean,
) {
    /** [hochgeladen]: so viele Dateien sind neu beim Betreiber; [offen]: etwas ist für später geblieben. */
    data class Ergebnis(val hochgeladen: Int, val offen: Boolean)

    /** Lädt die Dateien eigener wartender Nachrichten hoch und trägt ihre Medien-ID ein. */
    fun hochladen(): Ergebnis {
        var hochgeladen = 0
        var offen = false
        for (nachricht in db.hochzuladen(identityId)) {
            val ref = nachricht.media ?: continue
            // A file missing from storage can never be uploaded; its message stays as it is.
            val datei = speicher.datei(ref.sha256).takeIf { it.exists() } ?: continue
            val rumpf = JSONObject().put("data", Base64Text.kodiere(aes(Cipher.ENCRYPT_MODE, ref.key, datei.readBytes())))
            when (val ergebnis = api.post("/media", rumpf)) {
                is ApiErgebnis.Erfolg -> {
                    setzeNachricht(db, nachricht.copy(media = ref.copy(mediaId = ergebnis.wert.getString("mediaId"))))
                    hochgeladen++
                }
                is ApiErgebnis.Abgelehnt -> Unit
                ApiErgebnis.NichtErreichbar -> offen = true
            }
        }
        return Ergebnis(hochgeladen, offen)
    }

    /** Holt vorgemerkte Dateien, entschlüsselt und prüft sie und legt sie in den Speicher. */
    fun herunterladen(): Ergebnis {
        var offen = false
        for (ref in db.offeneDownloads()) {
            if (!speicher.datei(ref.sha256).exists()) {
                when (val ergebnis = api.get("/media/${ref.mediaId}")) {
                    is ApiErgebnis.Erfolg -> {
                        val inhalt = runCatching {
                            aes(Cipher.DECRYPT_MODE, ref.key, Base64Text.lies(ergebnis.wert.getString("data")))
                        }.getOrNull()
                        // Bytes that do not decrypt or do not match the hash are dropped for good.
                        if (inhalt == null || Hex.ausBytes(MessageDigest.getInstance("SHA-256").digest(inhalt)) != ref.sha256) {
                            db.erledigeDownload(ref)
                            continue
                        }
                        val neu = speicher.datei("${ref.sha256}.neu")
                        neu.parentFile?.mkdirs()
                        neu.writeBytes(inhalt)
                        neu.renameTo(speicher.datei(ref.sha256))
                    }
                    // The server no longer has the file: there is nothing left to fetch.
                    is ApiErgebnis.Abgelehnt -> { db.erledigeDownload(ref); continue }
                    ApiErgebnis.NichtErreichbar -> { offen = true; continue }
                }
            }
            db.medienVerfuegbar(ref.sha256, guard)
            db.erledigeDownload(ref)
        }
        return Ergebnis(0, offen)
    }

    /** Verschlüsselt zu Nonce + Chiffrat oder entschlüsselt diese Form. */
    private fun aes(modus: Int, schluessel: ByteArray, daten: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val schl = SecretKeySpec(schluessel, "AES")
        if (modus == Cipher.DECRYPT_MODE) {
            cipher.init(modus, schl, GCMParameterSpec(128, daten, 0, NONCE))
            return cipher.doFinal(daten, NONCE, daten.size - NONCE)
        }
        val nonce = ByteArray(NONCE).also { SecureRandom().nextBytes(it) }
        cipher.init(modus, schl, GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(daten)
    }

    private companion object {
        const val NONCE = 12
    }
}
