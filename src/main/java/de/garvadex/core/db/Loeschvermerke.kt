package de.garvadex.core.db

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

/** Vom Gerät gelöschte Chats: sie kommen mit keinem Abgleich zurück. */
object Chatloeschung {
    fun istGeloescht(sql: SQLiteDatabase, chatId: String): Boolean =
        DatabaseUtils.longForQuery(sql, "SELECT COUNT(*) FROM deleted_chat WHERE chat_id = ?", arrayOf(chatId)) > 0

    fun geloeschte(sql: SQLiteDatabase): Set<String> =
        sql.rawQuery("SELECT chat_id FROM deleted_chat", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(0)) }
        }

    /** Löscht den Chat mit seinen Nachrichten und Ausgängen vom Gerät und vermerkt ihn als gelöscht. */
    fun entferne(sql: SQLiteDatabase, chatId: String, jetzt: Long) {
        sql.beginTransaction()
        try {
            CHAT_TABELLEN.forEach { sql.delete(it, "chat_id = ?", arrayOf(chatId)) }
            sql.delete("guardian_chat", "chat_id = ?", arrayOf(chatId))
            sql.delete("kindkontakt", "chat_id = ?", arrayOf(chatId))
            sql.execSQL("INSERT OR REPLACE INTO deleted_chat (chat_id, deleted_at) VALUES (?, ?)", arrayOf(chatId, jetzt))
            sql.setTransactionSuccessful()
        } finally {
            sql.endTransaction()
        }
    }
}

/** Vom Gerät gelöschte Gruppen. */
object Gruppenloeschung {
    /** Auf welcher Seite gelöscht wird: der Guard führt zur Gruppe noch eigene Tabellen. */
    enum class Geraet { Guard, Kind }

    fun istGeloescht(sql: SQLiteDatabase, gruppeId: String): Boolean =
        DatabaseUtils.longForQuery(sql, "SELECT COUNT(*) FROM deleted_group WHERE group_id = ?", arrayOf(gruppeId)) > 0

    /** Löscht alles zur Gruppe (ihr Chat hat die Gruppen-ID) und vermerkt sie als gelöscht. */
    fun entferne(sql: SQLiteDatabase, gruppeId: String, geraet: Geraet) {
        sql.beginTransaction()
        try {
            sql.delete("chat_group", "id = ?", arrayOf(gruppeId))
            val gruppenTabellen = listOf("chat_group_member", "group_guardian", "group_history_event", "group_sender") +
                if (geraet == Geraet.Guard) listOf("pending_admission", "prepared_admission") else emptyList()
            gruppenTabellen.forEach { sql.delete(it, "group_id = ?", arrayOf(gruppeId)) }
            CHAT_TABELLEN.forEach { sql.delete(it, "chat_id = ?", arrayOf(gruppeId)) }
            sql.execSQL("INSERT OR REPLACE INTO deleted_group (group_id, deleted_at) VALUES (?, ?)",
                arrayOf(gruppeId, System.currentTimeMillis()))
            sql.setTransactionSuccessful()
        } finally {
            sql.endTransaction()
        }
    }
}

/** Ein getrennter Kontakt: was von einem selbst noch nicht gesendet war, wird nicht mehr gesendet. */
object Trennungsende {
    fun nichtGesendet(sql: SQLiteDatabase, chatId: String) {
        sql.execSQL("UPDATE message SET state = 'NotSent' WHERE chat_id = ? AND state = 'Pending'", arrayOf(chatId))
        sql.delete("outgoing_submission", "chat_id = ?", arrayOf(chatId))
    }
}

/** Das Ende im Nest: der eigene Nestverlass (Kindgerät) und Chats, deren Gegenüber gegangen ist. */
object Nestende {
    /** Ob (und wann, mit welchem Vorgang) dieses Profil das Nest verlassen hat. */
    data class Stand(val verlassen: Boolean, val operationId: String?, val at: Long?)

    fun stand(sql: SQLiteDatabase): Stand =
        sql.rawQuery("SELECT operation_id, at FROM nest_verlassen WHERE id = 1", null).use { c ->
            if (c.moveToFirst()) Stand(true, c.getString(0), c.getLong(1)) else Stand(false, null, null)
        }

    /** Vermerkt den eigenen Nestverlass; ein früherer Vermerk bleibt. */
    fun merkeVerlassen(sql: SQLiteDatabase, operationId: String, at: Long) =
        sql.execSQL("INSERT OR IGNORE INTO nest_verlassen (id, operation_id, at) VALUES (1, ?, ?)", arrayOf(operationId, at))

    /** Das Gegenüber des Chats hat das Nest verlassen: keine Prüfstände mehr an es. */
    fun peerWartetNichtMehr(sql: SQLiteDatabase, chatId: String) {
        sql.delete("pending_review_state", "chat_id = ?", arrayOf(chatId))
        sql.execSQL("INSERT OR IGNORE INTO nest_ende (chat_id, at) VALUES (?, ?)", arrayOf(chatId, System.currentTimeMillis()))
    }

    /** Je Chat der Zeitpunkt, zu dem sein Gegenüber das Nest verlassen hat. */
    fun chatEreignisse(sql: SQLiteDatabase): Map<String, Long> =
        sql.rawQuery("SELECT chat_id, at FROM nest_ende", null).use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(0), c.getLong(1)) }
        }
}

/** Die Tabellen, deren Zeilen an einem Chat hängen. */
private val CHAT_TABELLEN = listOf("message", "outgoing_submission", "pending_receipt", "pending_review_state")
