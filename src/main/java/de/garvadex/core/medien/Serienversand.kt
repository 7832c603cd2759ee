package de.garvadex.core.medien

import de.garvadex.core.Handlung

/** Sendet gewählte Dateien nacheinander, jede erst aufbereitet. */
object Serienversand {
    /** Wie es einer Datei erging. */
    sealed class Ausgang {
        data object Gesendet : Ausgang()

        /** Nicht aufbereitet (zu groß, zu lang, unlesbar); die übrigen gehen weiter. */
        data class Uebersprungen(val grund: Aufbereitung.Grund) : Ausgang()

        /** Das Senden wurde abgelehnt oder fand keine Verbindung; danach wird nichts mehr gesendet. */
        data object NichtGesendet : Ausgang()
    }

    /** [abweisung] ist die Meldung, mit der das Senden abgelehnt wurde. */
    data class Ergebnis(
        val ausgaenge: List<Pair<GewaehlteDatei, Ausgang>>,
        val nichtGesendet: List<GewaehlteDatei>,
        val abweisung: String?,
    ) {
        val alleGesendet: Boolean get() = nichtGesendet.isEmpty()
    }

    /**
     * Bereitet jede Datei auf und sendet sie, solange [nichtAbgebrochen] gilt. [fortschritt] hört
     * vor jeder Datei, die wievielte sie ist.
     */
    suspend fun sende(
        dateien: List<GewaehlteDatei>,
        aufbereiten: suspend (GewaehlteDatei) -> Aufbereitung.Ergebnis,
        senden: suspend (GewaehlteDatei, Medienangaben) -> Handlung<*>,
        nichtAbgebrochen: () -> Boolean,
        fortschritt: (Int, Int) -> Unit,
    ): Ergebnis {
        val ausgaenge = mutableListOf<Pair<GewaehlteDatei, Ausgang>>()
        var abweisung: String? = null
        for ((i, datei) in dateien.withIndex()) {
            if (!nichtAbgebrochen() || ausgaenge.lastOrNull()?.second is Ausgang.NichtGesendet) break
            fortschritt(i + 1, dateien.size)
            if (datei.zuLang) {
                ausgaenge += datei to Ausgang.Uebersprungen(Aufbereitung.Grund.ZuLang)
                continue
            }
            ausgaenge += datei to when (val aufbereitet = aufbereiten(datei)) {
                is Aufbereitung.Ergebnis.Abgewiesen -> Ausgang.Uebersprungen(aufbereitet.grund)
                is Aufbereitung.Ergebnis.Fertig -> when (val handlung = senden(datei, aufbereitet.angaben)) {
                    is Handlung.Erledigt -> Ausgang.Gesendet
                    is Handlung.Abgelehnt -> Ausgang.NichtGesendet.also { abweisung = handlung.meldung }
                    Handlung.KeineVerbindung -> Ausgang.NichtGesendet
                }
            }
        }
        val gesendet = ausgaenge.filter { it.second == Ausgang.Gesendet }.map { it.first }.toSet()
        return Ergebnis(ausgaenge, dateien.filter { it !in gesendet }, abweisung)
    }
}
