package de.garvadex.child

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.Gruppennamen
import de.garvadex.core.daten.Message

/** Eine Gruppe mit ihren Nachrichten, Ereignissen und Namen. */
internal data class GruppenTakt(
    val gruppe: ChatGroup?,
    val texte: List<Message>,
    val ereignisse: List<GroupHistoryEvent>,
    val namen: Gruppennamen?,
)
