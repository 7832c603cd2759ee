// Stand-in for the maker's native MLS library (core.mls), which can't be had: own code on the JDK's crypto.
// Byte formats: length-prefixed fields (4-byte length, then the bytes); seals: X25519 + HMAC-SHA256 + AES-GCM.
package de.garvadex.core.mls

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.NamedParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.security.spec.XECPrivateKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class Schreiber {
    private val puffer = ByteArrayOutputStream()
    private val aus = DataOutputStream(puffer)
    fun bytes(b: ByteArray) = apply { aus.writeInt(b.size); aus.write(b) }
    fun text(s: String) = bytes(s.toByteArray())
    fun zahl(z: Long) = apply { aus.writeLong(z) }
    fun fertig(): ByteArray = puffer.toByteArray()
}

internal class Leser(daten: ByteArray) {
    private val ein = DataInputStream(daten.inputStream())
    private fun <T> lies(f: () -> T): T = try { f() } catch (e: EOFException) { throw MlsFehler.Dekodierung("Nachricht ist zu kurz") }
    fun bytes(): ByteArray = lies {
        val n = ein.readInt()
        if (n < 0 || n > ein.available()) throw MlsFehler.Dekodierung("Feldlaenge passt nicht")
        ByteArray(n).also { ein.readFully(it) }
    }
    fun text() = String(bytes())
    fun zahl(): Long = lies { ein.readLong() }
    /** Reads the expected tag first, so one kind of message can't be taken for another. */
    fun art(erwartet: String) = apply { if (text() != erwartet) throw MlsFehler.Dekodierung("Keine $erwartet-Nachricht") }
}

internal fun zufall(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }

/** Neues X25519-Paar: (geheim, oeffentlich), je 32 Bytes. */
internal fun x25519Paar(): Pair<ByteArray, ByteArray> = zufall(32).let { it to schluesselpaarAusSeed("X25519", it) }

private fun x25519(geheim: ByteArray, oeffentlich: ByteArray): ByteArray {
    val kf = KeyFactory.getInstance("XDH", sunEc())
    return KeyAgreement.getInstance("XDH", sunEc()).run {
        init(kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, geheim)))
        doPhase(kf.generatePublic(X509EncodedKeySpec(X25519_SPKI + oeffentlich)), true)
        generateSecret()
    }
}

internal fun aesGcm(verschluesseln: Boolean, schluessel: ByteArray, nonce: ByteArray, aad: ByteArray, daten: ByteArray): ByteArray =
    try {
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(if (verschluesseln) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(schluessel, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
            doFinal(daten)
        }
    } catch (e: GeneralSecurityException) {
        throw MlsFehler.Entschluesselung("Entschluesseln gescheitert")
    }

/** HPKE-like seal to an X25519 key: ephemeral key, shared secret, AES-GCM; `kontext` is bound in. */
internal fun siegeln(empfaenger: ByteArray, kontext: ByteArray, klartext: ByteArray): ByteArray {
    val (eg, eo) = x25519Paar()
    val nonce = zufall(12)
    val schluessel = hmac(x25519(eg, empfaenger), Schreiber().text("garvadex/seal").bytes(eo).bytes(empfaenger).fertig())
    return Schreiber().bytes(eo).bytes(nonce).bytes(aesGcm(true, schluessel, nonce, kontext, klartext)).fertig()
}

internal fun entsiegeln(geheim: ByteArray, oeffentlich: ByteArray, kontext: ByteArray, siegel: ByteArray): ByteArray {
    val l = Leser(siegel)
    val eo = l.bytes(); val nonce = l.bytes(); val ct = l.bytes()
    if (eo.size != 32 || nonce.size != 12) throw MlsFehler.Dekodierung("Siegel ist beschaedigt")
    val schluessel = try { hmac(x25519(geheim, eo), Schreiber().text("garvadex/seal").bytes(eo).bytes(oeffentlich).fertig()) }
        catch (e: GeneralSecurityException) { throw MlsFehler.Entschluesselung("Siegel passt nicht") }
    return aesGcm(false, schluessel, nonce, kontext, ct)
}
