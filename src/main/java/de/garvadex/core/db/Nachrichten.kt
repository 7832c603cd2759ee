/*
 * Free functions that read and write `Message` rows in the `message` table, keyed by chat and id.
 * `SPALTEN` fixes the column order that `alsNachricht` reads by index. `setzeNachricht` writes the
 * same columns by name. Enums are stored by their names, media as JSON text, and the flag as 1 or
 * 0, and each is decoded the same way on reading.
 */
package de.garvadex.core.db

import android.content.ContentValues
import android.database.Cursor

import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.protokoll.Medienverweis

import org.json.JSONObject

/** Die Nachrichten aller Chats, je Chat nach Zeit geordnet. */

private const val SPALTEN = """chat_id, id, chat_kind, sender_identity_id, sender_role, sent_at, text, state,
    delivered_at, kind, media, media_availability, created_at, accepted_sequence, in_chat_angelegt, peer_review"""

/**
 * Within one chat, messages sort by created_at; id breaks ties so the order stays stable.
 */
fun nachrichten(db: Datenbank, chatId: String): List<Message> =
    db.lies("SELECT $SPALTEN FROM message WHERE chat_id = ? ORDER BY created_at, id", chatId) { alsNachricht(it) }

/**
 * Chat and id together select a message, so the same id in two chats names two messages.
 */
fun nachricht(db: Datenbank, chatId: String, id: String): Message? =
    db.liesEines("SELECT $SPALTEN FROM message WHERE chat_id = ? AND id = ?", chatId, id) { alsNachricht(it) }

/** Eigene Nachrichten, die noch gesendet werden müssen, älteste zuerst. */
fun wartende(db: Datenbank): List<Message> =
    db.lies("SELECT $SPALTEN FROM message WHERE state = 'Pending' ORDER BY created_at, id") { alsNachricht(it) }

/** Legt die Nachricht an oder ersetzt sie (Schlüssel: Chat und ID). */
fun setzeNachricht(db: Datenbank, nachricht: Message) = db.schreibe("message", ContentValues().apply {
    // Enum fields go in by `name`; `alsNachricht` reads them with `valueOf`, so renaming a
    // constant breaks stored rows.
    put("chat_id", nachricht.chatId); put("id", nachricht.id); put("chat_kind", nachricht.chatKind.name)
    put("sender_identity_id", nachricht.senderIdentityId); put("sender_role", nachricht.senderRole.name)
    put("sent_at", nachricht.sentAt); put("text", nachricht.text); put("state", nachricht.state.name)
    put("delivered_at", nachricht.deliveredAt); put("kind", nachricht.kind.name)
    // A message without media leaves the column null, and `alsNachricht` checks `isNull` before
    // parsing the JSON.
    put("media", nachricht.media?.let { Medienverweis.json(it).toString() })
    put("media_availability", nachricht.mediaAvailability?.name); put("created_at", nachricht.createdAt)
    // The boolean is stored as 1 or 0 and read back as `getInt(14) != 0`.
    put("accepted_sequence", nachricht.acceptedSequence); put("in_chat_angelegt", if (nachricht.inChatAngelegt) 1 else 0)
    put("peer_review", nachricht.peerReview?.name)
})

/**
 * The indices follow `SPALTEN`, where chat_id is 0 and id is 1, the reverse of the argument order
 * here.
 */
private fun alsNachricht(c: Cursor) = Message(
    id = c.getString(1), chatId = c.getString(0), chatKind = ChatKind.valueOf(c.getString(2)),
    senderIdentityId = c.getString(3), senderRole = SenderRole.valueOf(c.getString(4)), sentAt = c.getLong(5),
    text = c.getString(6), state = MessageState.valueOf(c.getString(7)),
    deliveredAt = if (c.isNull(8)) null else c.getLong(8), kind = MessageKind.valueOf(c.getString(9)),
    media = if (c.isNull(10)) null else Medienverweis.lies(JSONObject(c.getString(10))),
    mediaAvailability = if (c.isNull(11)) null else MediaAvailability.valueOf(c.getString(11)),
    createdAt = c.getLong(12), acceptedSequence = if (c.isNull(13)) null else c.getLong(13),
    inChatAngelegt = c.getInt(14) != 0, peerReview = if (c.isNull(15)) null else ReviewState.valueOf(c.getString(15)),
)
