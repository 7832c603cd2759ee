// Stand-in for the maker's native MLS library (core.mls), which can't be had: own code on the JDK's crypto.
// Identity: an Ed25519 key pair derived from a 32-byte secret; kennung = hex(SHA-256(public key)).
package de.garvadex.core.mls

import de.garvadex.core.Hex
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.spec.EdECPrivateKeySpec
import java.security.spec.NamedParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Schluessel einer Kennung: Ed25519-Seed und roher oeffentlicher Schluessel (je 32 Bytes). */
data class Kennungsschluessel(val kennung: String, val geheimerSchluessel: ByteArray, val oeffentlicherSchluessel: ByteArray)

/** 32 frische Zufallsbytes als Geheimnis einer neuen Kennung. */
fun garvadexGeheimnisErzeugen(): ByteArray = zufall(32)

/** Leitet die Kennung mit ihren Schluesseln eindeutig aus dem Geheimnis ab. */
@Throws(MlsFehler::class)
fun garvadexKennungAusGeheimnis(geheimnis: ByteArray): Kennungsschluessel {
    val seed = hmac(geheimnis, "garvadex/identity".toByteArray())
    val pk = ed25519Oeffentlich(seed)
    return Kennungsschluessel(garvadexKennungAusSchluessel(pk), seed, pk)
}

/** Kennung zu einem oeffentlichen Schluessel: Hex von SHA-256. */
@Throws(MlsFehler::class)
fun garvadexKennungAusSchluessel(oeffentlicherSchluessel: ByteArray): String {
    if (oeffentlicherSchluessel.size != 32) throw MlsFehler.Schluessel("Schluessel hat nicht 32 Bytes")
    return Hex.ausBytes(MessageDigest.getInstance("SHA-256").digest(oeffentlicherSchluessel))
}

/** Ed25519-Signatur (64 Bytes) mit dem Seed als geheimem Schluessel. */
@Throws(MlsFehler::class)
fun garvadexSignieren(geheimerSchluessel: ByteArray, daten: ByteArray): ByteArray {
    if (geheimerSchluessel.size != 32) throw MlsFehler.Schluessel("Geheimer Schluessel hat nicht 32 Bytes")
    val sk = KeyFactory.getInstance("Ed25519", sunEc())
        .generatePrivate(EdECPrivateKeySpec(NamedParameterSpec.ED25519, geheimerSchluessel))
    return Signature.getInstance("Ed25519", sunEc()).run { initSign(sk); update(daten); sign() }
}

/** Prueft eine Ed25519-Signatur; falsche Eingaben ergeben false. */
fun garvadexPruefeSignatur(oeffentlicherSchluessel: ByteArray, daten: ByteArray, signatur: ByteArray): Boolean = runCatching {
    if (oeffentlicherSchluessel.size != 32 || signatur.size != 64) return false
    val pk = KeyFactory.getInstance("Ed25519", sunEc()).generatePublic(X509EncodedKeySpec(ED25519_SPKI + oeffentlicherSchluessel))
    Signature.getInstance("Ed25519", sunEc()).run { initVerify(pk); update(daten); verify(signatur) }
}.getOrDefault(false)

// X.509 SubjectPublicKeyInfo prefixes in front of a raw 32-byte key.
private val ED25519_SPKI = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
internal val X25519_SPKI = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00)

// Robolectric may put Conscrypt first; the JDK's SunEC does Ed25519/X25519 with raw key specs.
internal fun sunEc(): Provider = Security.getProvider("SunEC") ?: error("SunEC fehlt")

/** A SecureRandom that hands out the given bytes, so a key generator turns a seed into its key pair. */
private class FesterZufall(private val bytes: ByteArray) : SecureRandom() {
    override fun nextBytes(ziel: ByteArray) { bytes.copyInto(ziel, 0, 0, ziel.size) }
}

internal fun schluesselpaarAusSeed(algorithmus: String, seed: ByteArray): ByteArray {
    val gen = KeyPairGenerator.getInstance(algorithmus, sunEc())
    gen.initialize(NamedParameterSpec(algorithmus), FesterZufall(seed))
    return gen.generateKeyPair().public.encoded.takeLast(32).toByteArray()
}

private fun ed25519Oeffentlich(seed: ByteArray) = schluesselpaarAusSeed("Ed25519", seed)

internal fun hmac(schluessel: ByteArray, daten: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(schluessel, "HmacSHA256")); doFinal(daten) }
