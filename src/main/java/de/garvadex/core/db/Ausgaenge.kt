/*
 * Keeps two outgoing queues. One maps a sent chat message to its submission ID until the message
 * is confirmed. The other holds receipts still to be sent to a group. Each queue follows the same
 * order of calls: merke… stores a row, the reader finds it, and erledige… deletes it by chat and
 * message ID. Because both stores use db.schreibe, writing again for an existing row key replaces
 * that row instead of adding a second one.
 */
package de.garvadex.core.db

import android.content.ContentValues

/** Eine Empfangsbestätigung, die noch an die Gruppe [groupId] zu senden ist. */
data class OffeneBestaetigung(val chatId: String, val messageId: String, val groupId: String, val bestaetigtAt: Long)

/** Zu welchen Identitäten und Kindern dieses Gerät gehört, für Gruppenstände. */
data class EigeneZugehoerigkeit(val identityId: String?, val eigeneKinderIds: Set<String>)

/** Die Einreichungs-ID einer gesendeten, noch nicht bestätigten Nachricht. */
fun offeneEinreichung(db: Datenbank, chatId: String, messageId: String): String? = db.liesEines(
    "SELECT submission_id FROM outgoing_submission WHERE chat_id = ? AND message_id = ?", chatId, messageId,
) { it.getString(0) }

/**
 * Stores the submission ID so that offeneEinreichung can find it again after a send.
 */
fun merkeEinreichung(db: Datenbank, chatId: String, messageId: String, submissionId: String) =
    db.schreibe("outgoing_submission", ContentValues().apply {
        put("chat_id", chatId); put("message_id", messageId); put("submission_id", submissionId)
    })

/**
 * Deleting a pair that was never stored changes no row and raises no error.
 */
fun erledigeEinreichung(db: Datenbank, chatId: String, messageId: String) {
    db.entferne("outgoing_submission", "chat_id = ? AND message_id = ?", chatId, messageId)
}

/**
 * The receipt time is stored so that offeneBestaetigungen can return the oldest receipts first,
 * breaking ties by chat and then message ID.
 */
fun merkeBestaetigung(db: Datenbank, bestaetigung: OffeneBestaetigung) =
    db.schreibe("pending_receipt", ContentValues().apply {
        put("chat_id", bestaetigung.chatId); put("message_id", bestaetigung.messageId)
        put("group_id", bestaetigung.groupId); put("bestaetigt_at", bestaetigung.bestaetigtAt)
    })

/** Offene Bestätigungen, älteste zuerst. */
fun offeneBestaetigungen(db: Datenbank): List<OffeneBestaetigung> = db.lies(
    "SELECT chat_id, message_id, group_id, bestaetigt_at FROM pending_receipt ORDER BY bestaetigt_at, chat_id, message_id",
) { OffeneBestaetigung(it.getString(0), it.getString(1), it.getString(2), it.getLong(3)) }

/**
 * Called once a receipt is sent; afterwards offeneBestaetigungen no longer returns it.
 */
fun erledigeBestaetigung(db: Datenbank, chatId: String, messageId: String) {
    db.entferne("pending_receipt", "chat_id = ? AND message_id = ?", chatId, messageId)
}
