package de.garvadex.core.db

import android.content.ContentValues

import de.garvadex.core.daten.ReviewState

/** Ein Prüfstand, der noch an die Kontaktgruppe [groupId] des Chats zu senden ist. */
data class OffenerPruefstand(val chatId: String, val messageId: String, val groupId: String, val state: ReviewState)

/** Merkt den Prüfstand vor; ein älterer Stand derselben Nachricht wird ersetzt. */
fun Datenbank.merkePruefstand(eintrag: OffenerPruefstand) = schreibe("pending_review_state", ContentValues().apply {
    put("chat_id", eintrag.chatId); put("message_id", eintrag.messageId)
    put("group_id", eintrag.groupId); put("state", eintrag.state.name)
})

fun Datenbank.offenePruefstaende(): List<OffenerPruefstand> =
    lies("SELECT chat_id, message_id, group_id, state FROM pending_review_state ORDER BY chat_id, message_id") {
        OffenerPruefstand(it.getString(0), it.getString(1), it.getString(2), ReviewState.valueOf(it.getString(3)))
    }

fun Datenbank.erledigePruefstand(eintrag: OffenerPruefstand) {
    entferne("pending_review_state", "chat_id = ? AND message_id = ? AND state = ?",
        eintrag.chatId, eintrag.messageId, eintrag.state.name)
}
