package de.garvadex.core.net

/** Ergebnis eines Serveraufrufs. */
sealed class ApiErgebnis<out T> {
    /** Der Server hat angenommen; [wert] ist seine Antwort. */
    data class Erfolg<out T>(val wert: T) : ApiErgebnis<T>()

    /**
     * Abgelehnt mit HTTP-[status] (0 = schon lokal abgelehnt, nie beim Server angekommen),
     * dem Fehlercode des Servers und einer deutschen [meldung] für die Anzeige.
     */
    data class Abgelehnt(val status: Int, val code: String?, val meldung: String) : ApiErgebnis<Nothing>()

    /** Keine Verbindung, Zeitüberschreitung oder ein vorübergehender Serverfehler. */
    data object NichtErreichbar : ApiErgebnis<Nothing>()
}

/** Ob ein Auftrag nach einem Ergebnis erledigt ist oder später erneut versucht wird. */
enum class Auftragsausgang { Erledigt, Erneut }

/**
 * Erfolg und endgültige Ablehnungen erledigen einen Auftrag; ein Konflikt (409), eine lokale
 * Ablehnung (0), Überlast oder keine Verbindung lassen ihn für einen neuen Versuch stehen.
 */
fun auftragsausgang(ergebnis: ApiErgebnis<*>): Auftragsausgang = when (ergebnis) {
    is ApiErgebnis.Erfolg -> Auftragsausgang.Erledigt
    is ApiErgebnis.Abgelehnt ->
        if (ergebnis.status in setOf(0, 408, 409, 429) || ergebnis.status >= 500) Auftragsausgang.Erneut
        else Auftragsausgang.Erledigt
    ApiErgebnis.NichtErreichbar -> Auftragsausgang.Erneut
}

/** Dasselbe wie [auftragsausgang] als Erweiterung; der JVM-Name hält beide Formen auseinander. */
@JvmName("auftragsausgangVon")
fun ApiErgebnis<*>.auftragsausgang(): Auftragsausgang = auftragsausgang(this)
