package de.garvadex.core

import de.garvadex.core.daten.GuardianSelf

/** Wie weit die Einrichtung des Guard-Kerns ist. */
sealed class GuardZustand {
    /** Es gibt noch keine Kennung. */
    object KeineKennung : GuardZustand()

    /** Die Kennung besteht, ihr Wiederherstellungscode ist noch nicht bestätigt. */
    data class WiederherstellungscodeOffen(val code: String) : GuardZustand()

    /** Eingerichtet. */
    data class Bereit(val self: GuardianSelf) : GuardZustand()
}

/** Was ein Abgleich mit dem Dienst neu lädt. */
enum class GuardAbgleich { Kinder, Gruppen, Kontakte }

/**
 * Was seit der letzten Meldung neu ist: Chats mit neuen Nachrichten, eine neu wartende
 * Medienfreigabe, neue Einträge im Feed.
 */
data class GuardBenachrichtigungen(
    val neueChats: Set<String>,
    val neueFreigabe: Boolean,
    val neuImFeed: Boolean,
) {
    /** Ob überhaupt etwas Neues zu melden ist. */
    val neu: Boolean get() = neueChats.isNotEmpty() || neueFreigabe || neuImFeed
}
