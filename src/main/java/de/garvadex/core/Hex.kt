package de.garvadex.core

import java.security.SecureRandom

/** Hexadezimale Kennungen: Gruppen-, Geräte- und Vorgangskennungen. */
object Hex {
    private val zufall = SecureRandom()

    /** Neue zufällige Kennung aus 16 Bytes, als 32 kleine Hex-Zeichen. */
    fun neueKennzeichnung(): String = ausBytes(ByteArray(16).also { zufall.nextBytes(it) })

    fun ausBytes(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Wirft [IllegalArgumentException] bei ungerader Länge oder einem Zeichen außerhalb 0-9a-f. */
    fun zuBytes(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "Hex-Text ungerader Länge" }
        return ByteArray(hex.length / 2) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }
}
