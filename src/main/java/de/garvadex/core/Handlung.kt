package de.garvadex.core

/**
 * Ergebnis einer Handlung für die Oberfläche: erledigt mit Wert, abgelehnt mit einer Meldung für
 * den Menschen, oder ohne Verbindung zum Betreiber.
 */
sealed class Handlung<out T> {
    data class Erledigt<out T>(val wert: T) : Handlung<T>()
    data class Abgelehnt(val meldung: String) : Handlung<Nothing>()
    data object KeineVerbindung : Handlung<Nothing>()
}

/** Die installierte App-Version, wie sie dem Guard gemeldet wird. */
data class InstalledApp(val versionCode: Int, val versionName: String)
