package de.garvadex.core

/** Der Wiederherstellungscode schreibt das Kennungsgeheimnis lesbar aus. */
object Wiederherstellungscode {
    // Crockford's Base32: no I, L, O or U, so the code reads back without confusion.
    private const val ZEICHEN = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Das Geheimnis als Base32, in Vierergruppen mit Bindestrich. */
    fun ausGeheimnis(geheimnis: ByteArray): String {
        val text = StringBuilder()
        var puffer = 0
        var bits = 0
        for (b in geheimnis) {
            puffer = (puffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                text.append(ZEICHEN[(puffer shr bits) and 31])
            }
        }
        if (bits > 0) text.append(ZEICHEN[(puffer shl (5 - bits)) and 31])
        return text.chunked(4).joinToString("-")
    }
}
