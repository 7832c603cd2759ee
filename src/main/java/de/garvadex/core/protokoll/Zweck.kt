package de.garvadex.core.protokoll

/** Zweck einer Einreichung beim Betreiber; er wird den Empfängern mitgeliefert. */
enum class Zweck { DirectMedia, GroupMedia }
