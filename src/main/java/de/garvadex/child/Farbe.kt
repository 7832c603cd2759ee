package de.garvadex.child

/** Die feste Farbpalette der Oberfläche. */
object Farbe {

    /** Akzentfarbe. */
    val AKZENT = 0xFFC74E24.toInt()
    /** Abgedunkelter Akzent für Text. */
    val AKZENT_TEXT = 0xFF8A3517.toInt()
    /** Schrift auf Akzentgrund. */
    val AUF_AKZENT = 0xFFFFFFFF.toInt()

    /** Heller Akzentgrund. */
    val AKZENT_GRUND = 0xFFFFF1EA.toInt()
    /** Halbtransparenter Akzentgrund. */
    val AKZENT_GRUND_HALB = 0x80FFF1EA.toInt()
    /** Hintergrund. */
    val GRUND = 0xFFFDF7F3.toInt()
    /** Weiße Karten. */
    val KARTE = 0xFFFFFFFF.toInt()

    /** Textfarbe. */
    val TEXT = 0xFF3A1A0E.toInt()
    /** Text für längere Abschnitte. */
    val TEXT_LANG = 0xFF5A3826.toInt()
    /** Gedämpfter Text. */
    val GEDAEMPFT = 0xFF6B4A38.toInt()

    /** Neutraler Grund. */
    val NEUTRAL = 0xFFF2EAE4.toInt()
    /** Grün für Erfolg. */
    val ERFOLG = 0xFF2E7D4F.toInt()
    /** Heller Grund zu [ERFOLG]. */
    val ERFOLG_GRUND = 0xFFE9F3EC.toInt()

    /** Rot für Fehler. */
    val FEHLER = 0xFFB00020.toInt()
    /** Halbtransparente Randfarbe. */
    val RAND = 0x143A1A0E

    /**
     * Farben für die Kreise von Chat und Kachel.
     */
    private val KREISE = intArrayOf(
        0xFFC74E24.toInt(), // Rost
        0xFF7A5C3E.toInt(), // Braun
        0xFF2E7D4F.toInt(), // Grün
        0xFF1E88E5.toInt(), // Blau
        0xFF5E35B1.toInt(), // Violett
        0xFFD81B60.toInt(), // Pink
    )

    /** Ordnet einer Kennung ihre Kreisfarbe zu. */
    fun kreis(kennung: String): Int =
        KREISE[(kennung.hashCode().toLong().absoluteValue % KREISE.size).toInt()]

    /**
     * Widening to Long before negating matters: Int.MIN_VALUE has no positive Int, but as a Long
     * it negates cleanly, so the index in kreis always lies in 0 until KREISE.size. Example: hash
     * -7 gives 7 % 6 = 1, the second colour; Int.MIN_VALUE gives 2147483648 % 6 = 2.
     */
    private val Long.absoluteValue: Long get() = if (this < 0) -this else this
}
