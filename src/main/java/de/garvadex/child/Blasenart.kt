package de.garvadex.child

/** Darstellungsarten einer Nachrichtenblase. */
enum class Blasenart { EIGEN, FREMD, WARTEND, NICHT_GESENDET }
