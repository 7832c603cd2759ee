package de.garvadex.core.net

import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Zweck

/**
 * Eine empfangene, entschlüsselte Anwendungsnachricht. [absenderKennung] ist der durch MLS
 * nachgewiesene Absender; [sequence] und [itemIndex] bezeichnen sie in ihrer Gruppe;
 * [angenommenAt] ist die Annahmezeit beim Server (ms, 0 = unbekannt); [standsRevision] ist der
 * Stand des Kindes, den der Server mitgibt (0 = keiner).
 */
data class Empfang(
    val gruppe: String,
    val absenderKennung: String,
    val nutzlast: Nutzlast,
    val sequence: Long,
    val itemIndex: Int,
    val angenommenAt: Long,
    val standsRevision: Long,
    val zweck: Zweck?,
)

/**
 * Die Annahme einer Einreichung durch den Server: ihre Sequenz in der Gruppe, die Annahmezeit
 * (ms, 0 = unbekannt) und der neue Stand des Kindes (0, wenn die Gruppe keinen führt).
 */
data class Annahme(val sequence: Long, val angenommenAt: Long, val stateRevision: Long)
