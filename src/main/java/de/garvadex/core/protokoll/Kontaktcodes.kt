package de.garvadex.core.protokoll

import de.garvadex.core.Hex
import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Kontaktcodes zwischen Kindern verschiedener Guardians. Der Server kennt nur den Hash des Codes;
 * die Vorschau (Kind, Ersteller, Begleittext) ist mit einem Schlüssel aus dem Code verschlüsselt
 * und vom Ersteller unterschrieben. QR-Inhalt: `garvadex://contact/<code>`.
 */
object Kontaktcodes {

    const val SCHEMA = "garvadex://contact/"

    // Crockford base32: no I, L, O, U, so read-out codes are not mistaken. 16 characters are 80 bits.
    private const val ZEICHEN = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val LAENGE = 16

    /** Was der einlösende Guardian vor dem Einlösen sieht. */
    data class Vorschau(
        val childAccountId: String,
        val creatorIdentityId: String,
        val creatorDisplayName: String,
        val childName: String,
        val accompanyingText: String?,
        val expiresAt: Long,
    )

    /** Ein ausgestellter Code mit verschlüsselter, unterschriebener Vorschau. */
    class Ausgestellt(
        val code: String,
        val codeHash: String,
        val ciphertext: ByteArray,
        val nonce: ByteArray,
        val signatur: ByteArray,
    )

    fun neuerCode(): String {
        val zufall = SecureRandom()
        return String(CharArray(LAENGE) { ZEICHEN[zufall.nextInt(ZEICHEN.length)] })
    }

    /** Hex-SHA-256 des Codes; nur dieser Wert geht an den Server. */
    fun hash(code: String): String =
        Hex.ausBytes(MessageDigest.getInstance("SHA-256").digest("garvadex/contact-code/v1\n$code".encodeToByteArray()))

    /**
     * Code aus Eingabe oder QR-Inhalt; Leerzeichen und Bindestriche fallen weg, O/I/L werden als
     * 0/1/1 gelesen. `null`, wenn es kein Kontaktcode ist.
     */
    fun ausInhalt(eingabe: String): String? {
        val code = eingabe.trim().removePrefix(SCHEMA).uppercase()
            .filterNot { it == ' ' || it == '-' }
            .replace('O', '0').replace('I', '1').replace('L', '1')
        return code.takeIf { it.length == LAENGE && it.all { z -> z in ZEICHEN } }
    }

    fun stelleAus(code: String, vorschau: Vorschau, geheimerSchluessel: ByteArray): Ausgestellt {
        val klartext = JSONObject()
            .put("childAccountId", vorschau.childAccountId)
            .put("creatorIdentityId", vorschau.creatorIdentityId)
            .put("creatorDisplayName", vorschau.creatorDisplayName)
            .put("childName", vorschau.childName)
            .apply { vorschau.accompanyingText?.let { put("accompanyingText", it) } }
            .put("expiresAt", vorschau.expiresAt)
            .toString().encodeToByteArray()
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val codeHash = hash(code)
        val ciphertext = aes(Cipher.ENCRYPT_MODE, code, nonce, klartext)
        val signatur = garvadexSignieren(
            geheimerSchluessel,
            daten(codeHash, vorschau.childAccountId, vorschau.creatorIdentityId, nonce, ciphertext),
        )
        return Ausgestellt(code, codeHash, ciphertext, nonce, signatur)
    }

    /**
     * Prüft die Vorschau gegen die Angaben des Servers und den Schlüssel des Erstellers und
     * entschlüsselt sie. `null`, wenn etwas nicht passt.
     */
    fun liesVorschau(
        code: String,
        kindId: String,
        erstellerId: String,
        signierschluessel: ByteArray,
        ciphertext: ByteArray,
        nonce: ByteArray,
        signatur: ByteArray,
    ): Vorschau? = runCatching {
        if (garvadexKennungAusSchluessel(signierschluessel) != erstellerId) return null
        if (!garvadexPruefeSignatur(signierschluessel, daten(hash(code), kindId, erstellerId, nonce, ciphertext), signatur)) {
            return null
        }
        val o = JSONObject(aes(Cipher.DECRYPT_MODE, code, nonce, ciphertext).decodeToString())
        Vorschau(
            o.getString("childAccountId"),
            o.getString("creatorIdentityId"),
            o.getString("creatorDisplayName"),
            o.getString("childName"),
            o.takeUnless { it.isNull("accompanyingText") }?.getString("accompanyingText"),
            o.getLong("expiresAt"),
        ).takeIf { it.childAccountId == kindId && it.creatorIdentityId == erstellerId }
    }.getOrNull()

    // The preview key comes from the code itself, so only holders of the code can read it.
    private fun aes(modus: Int, code: String, nonce: ByteArray, daten: ByteArray): ByteArray {
        val schluessel = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(code.encodeToByteArray(), "HmacSHA256"))
            doFinal("garvadex/contact-preview/v1".encodeToByteArray())
        }
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(modus, SecretKeySpec(schluessel, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(hash(code).encodeToByteArray())
            doFinal(daten)
        }
    }

    private fun daten(codeHash: String, kindId: String, erstellerId: String, nonce: ByteArray, ciphertext: ByteArray): ByteArray =
        buildString {
            append("garvadex/contact-preview/v1\n")
            feld(codeHash)
            feld(kindId)
            feld(erstellerId)
            feld(Base64Text.kodiere(nonce))
            feld(Base64Text.kodiere(ciphertext))
        }.encodeToByteArray()

    private fun StringBuilder.feld(wert: String): StringBuilder =
        append(wert.length).append(':').append(wert).append('\n')
}
