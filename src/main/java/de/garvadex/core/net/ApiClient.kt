/*
 * Sends blocking, signed JSON requests to the server and turns every reply into an ApiErgebnis.
 * Each call to anfrage takes one snapshot of the current credentials, signs method, path, time and
 * body hash with them, and sends identity, device, time and signature as headers. Status 2xx is
 * parsed by the caller's reader. Statuses 408, 429 and 5xx, I/O errors and unparsable JSON become
 * NichtErreichbar. Any other status becomes Abgelehnt with the server's message. mitKennung can
 * swap the credentials while requests are running, because the swap is a single volatile write.
 */
package de.garvadex.core.net

import de.garvadex.core.Hex
import de.garvadex.core.mls.garvadexSignieren
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Blockierender Zugang zum Server über HTTP und JSON. Jede Anfrage weist sich als Kennung und
 * Gerät aus und ist mit dem Kennungsschlüssel signiert (siehe [signaturDaten]).
 */
class ApiClient(
    private val basisUrl: String,
    identityId: String,
    deviceId: String,
    geheimerSchluessel: ByteArray,
) {
    /**
     * Bundles the three credentials so that one write replaces them together and a request never
     * mixes fields of two identities.
     */
    private class Zugang(val identityId: String, val deviceId: String, val geheimerSchluessel: ByteArray)

    @Volatile
    private var zugang = Zugang(identityId, deviceId, geheimerSchluessel)

    /** Wechselt die Kennung, mit der künftige Anfragen signiert werden. */
    fun mitKennung(identityId: String, deviceId: String, geheimerSchluessel: ByteArray): ApiClient {
        /**
         * Requests that have already read zugang finish with the old credentials; only later ones
         * use the new ones.
         */
        zugang = Zugang(identityId, deviceId, geheimerSchluessel)
        return this
    }

    fun get(pfad: String): ApiErgebnis<JSONObject> = anfrage("GET", pfad, null, ::objekt)

    /** GET auf einen Pfad, dessen Antwort ein JSON-Array ist. */
    fun getListe(pfad: String): ApiErgebnis<JSONArray> = anfrage("GET", pfad, null) { JSONArray(it.ifBlank { "[]" }) }

    /** POST; `null` schickt keinen Rumpf. */
    fun post(pfad: String, rumpf: JSONObject?): ApiErgebnis<JSONObject> = anfrage("POST", pfad, rumpf, ::objekt)

    fun put(pfad: String, rumpf: JSONObject): ApiErgebnis<JSONObject> = anfrage("PUT", pfad, rumpf, ::objekt)

    fun delete(pfad: String): ApiErgebnis<JSONObject> = anfrage("DELETE", pfad, null, ::objekt)

    /**
     * A blank reply, such as an empty 2xx body, parses as an empty object instead of failing.
     */
    private fun objekt(text: String) = JSONObject(text.ifBlank { "{}" })

    private fun <T> anfrage(methode: String, pfad: String, rumpf: JSONObject?, lies: (String) -> T): ApiErgebnis<T> {
        // Read once, so the headers and the signature come from the same credentials even if
        // mitKennung runs meanwhile.
        val z = zugang
        // Without a body the signature still covers the SHA-256 of zero bytes.
        val daten = rumpf?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val zeit = System.currentTimeMillis()
        val signatur = garvadexSignieren(z.geheimerSchluessel, signaturDaten(methode, pfad, zeit, daten))
        val verbindung = try {
            URL(basisUrl.trimEnd('/') + pfad).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            return ApiErgebnis.NichtErreichbar
        }
        return try {
            verbindung.requestMethod = methode
            verbindung.connectTimeout = ZEITLIMIT_MS
            verbindung.readTimeout = ZEITLIMIT_MS
            verbindung.setRequestProperty(KOPF_KENNUNG, z.identityId)
            verbindung.setRequestProperty(KOPF_GERAET, z.deviceId)
            verbindung.setRequestProperty(KOPF_ZEIT, zeit.toString())
            verbindung.setRequestProperty(KOPF_SIGNATUR, Base64.getEncoder().encodeToString(signatur))
            if (rumpf != null) {
                verbindung.doOutput = true
                verbindung.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                verbindung.outputStream.use { it.write(daten) }
            }
            val status = verbindung.responseCode
            // errorStream can be null; the text then becomes "" and abgelehnt falls back to its
            // general message.
            val text = (if (status < 400) verbindung.inputStream else verbindung.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            when {
                status in 200..299 -> ApiErgebnis.Erfolg(lies(text))
                // Timeouts, throttling and server faults are passing conditions, not refusals.
                status == 408 || status == 429 || status >= 500 -> ApiErgebnis.NichtErreichbar
                else -> abgelehnt(status, text)
            }
        } catch (e: IOException) {
            ApiErgebnis.NichtErreichbar
        } catch (e: JSONException) {
            // This also covers a 2xx reply the reader cannot parse, so callers treat it as passing
            // and retry.
            ApiErgebnis.NichtErreichbar
        } finally {
            // Runs on every path, including the early returns from inside the try.
            verbindung.disconnect()
        }
    }

    /** Liest den Fehlerrumpf `{code, message}`; fehlt er, gibt es eine allgemeine Meldung. */
    private fun abgelehnt(status: Int, text: String): ApiErgebnis.Abgelehnt {
        val fehler = runCatching { JSONObject(text) }.getOrNull()
        // isNull covers both a missing key and a JSON null; optString would turn the latter into
        // the text "null".
        val code = fehler?.takeUnless { it.isNull("code") }?.optString("code")
        val meldung = fehler?.takeUnless { it.isNull("message") }?.optString("message")
            ?: "Der Server hat die Anfrage abgelehnt ($status)."
        return ApiErgebnis.Abgelehnt(status, code, meldung)
    }

    companion object {
        /** Größte Nachricht (Chiffrat), die der Server annimmt. */
        const val MAX_MESSAGE_BLOB_BYTES = 64 * 1024

        const val KOPF_KENNUNG = "X-Garvadex-Identity"
        const val KOPF_GERAET = "X-Garvadex-Device"
        const val KOPF_ZEIT = "X-Garvadex-Time"
        const val KOPF_SIGNATUR = "X-Garvadex-Signature"

        private const val ZEITLIMIT_MS = 15_000

        /**
         * Die signierten Bytes einer Anfrage: Methode, Pfad mit Abfrage, Zeit (ms) und der
         * SHA-256 des Rumpfs, je längenpräfixiert (`LEN:FELD\n`).
         */
        fun signaturDaten(methode: String, pfad: String, zeit: Long, rumpf: ByteArray): ByteArray = buildString {
            append("garvadex/request/v1\n")
            val hash = Hex.ausBytes(MessageDigest.getInstance("SHA-256").digest(rumpf))
            // Length prefixes keep the fields unambiguous even if one contains ':' or a newline,
            // e.g. GET on "/media/x" yields "3:GET" and then "8:/media/x"; the hex hash always
            // adds "64:".
            for (feld in listOf(methode, pfad, zeit.toString(), hash)) append(feld.length).append(':').append(feld).append('\n')
        }.toByteArray(Charsets.UTF_8)
    }
}
