package de.garvadex.core

import de.garvadex.core.net.ApiErgebnis

/** Der Betreiber kennt eine Datei der Einreichung nicht (mehr); sie ist neu hochzuladen. */
internal fun medienFehlenBeimBetreiber(ergebnis: ApiErgebnis.Abgelehnt): Boolean = ergebnis.code == "MediaNotFound"
