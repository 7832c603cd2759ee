package de.garvadex.core.protokoll

import java.util.Base64

/** Binärwerte in JSON: Standard-Base64 ohne Zeilenumbrüche, dazu die URL-sichere Form. */
object Base64Text {
    fun kodiere(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** Wirft [IllegalArgumentException] bei ungültigem Text. */
    fun lies(text: String): ByteArray = Base64.getDecoder().decode(text)

    fun kodiereUrl(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun liesUrl(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
}
