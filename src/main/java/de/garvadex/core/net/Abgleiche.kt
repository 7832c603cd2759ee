package de.garvadex.core.net

/**
 * Abgleiche, die während einer Abholung verlangt werden. Jede Art läuft höchstens einmal je
 * Abholung; eine Nachricht, die einen noch nicht gelaufenen Abgleich braucht, wird danach
 * erneut zugestellt.
 */
class Abgleiche<T>(private val ausfuehren: (T) -> Unit = {}) {
    private val gelaufen = mutableSetOf<T>()
    private val verlangt = linkedSetOf<T>()
    private val spaeter = linkedSetOf<T>()

    /** Beginn einer Abholung. */
    @Synchronized
    fun beginne() {
        gelaufen.clear()
        verlangt.clear()
        spaeter.clear()
    }

    /**
     * Verlangt die Abgleiche [arten]. Ist einer davon in dieser Abholung noch nicht gelaufen,
     * wird die Verarbeitung mit [NachAbgleichErneut] unterbrochen.
     */
    @Synchronized
    @Throws(NachAbgleichErneut::class)
    fun verlange(grund: String, vararg arten: T) {
        val offen = arten.filter { it !in gelaufen }
        if (offen.isEmpty()) return
        verlangt += offen
        throw NachAbgleichErneut(grund)
    }

    /** Merkt einen Abgleich für das Ende der Abholung vor. */
    @Synchronized
    fun nachher(art: T) {
        spaeter += art
    }

    /** Führt die verlangten Abgleiche aus, die in dieser Abholung noch nicht liefen. */
    fun fuehreAus() {
        for (art in nimm(verlangt)) if (synchronized(this) { gelaufen.add(art) }) ausfuehren(art)
    }

    /** Führt die vorgemerkten Abgleiche aus, jeden einmal. */
    fun fuehreNachherAus() {
        for (art in nimm(spaeter)) ausfuehren(art)
    }

    @Synchronized
    private fun nimm(menge: MutableSet<T>): List<T> = menge.toList().also { menge.clear() }
}

/** Eine Nachricht braucht erst einen Abgleich und wird danach noch einmal zugestellt. */
class NachAbgleichErneut(val grund: String? = null) : Exception(grund)

/** Die Abholung wird abgebrochen; die laufende Nachricht bleibt unbestätigt. */
class Abgebrochen : Exception()

/** Empfänger von Weckrufen des Push-Dienstes. */
interface Weckrufziel {
    /** Es liegt etwas zum Abholen bereit. */
    fun geweckt()

    /** Der Push-Dienst hat eine neue Weckruf-Adresse vergeben. */
    fun neueAdresse(token: String)
}
