package de.garvadex.core.net

/**
 * Ein Teil einer Einreichung: [art] ist `Commit`, `Welcome` oder `Application`; ein [empfaenger]
 * (Geräte-Kennung) adressiert den Teil an genau ein Gerät.
 */
data class Einreichung(val art: String, val payload: ByteArray, val empfaenger: String? = null)
