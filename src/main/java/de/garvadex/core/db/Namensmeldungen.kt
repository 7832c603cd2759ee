/*
 * Functions on a raw `SQLiteDatabase` that store guardians' display names in groups and queue
 * name-change reports. `vormerken` creates `name_report` rows that share one operation id across
 * groups. `merkeEingereicht` flags a row once it has been sent. `angenommen` deletes a delivered
 * row and can add a history event. `uebernimm` applies a received name change to `group_sender`,
 * `chat_group_member` and `group_history_event`. Both `angenommen` and `uebernimm` run their steps
 * in a single transaction, so all of the steps are kept or none are.
 */
package de.garvadex.core.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.Namensmeldung

/**
 * Ein vorgemerkter Namenswechsel für eine Gruppe: [target] ist "ChatGroup" oder "Supervision";
 * [eingereicht] gilt, sobald er unter [submissionId] abgeschickt ist.
 */
data class Namensauftrag(
    val target: String,
    val groupId: String,
    val operationId: String,
    val previousDisplayName: String,
    val displayName: String,
    val createdAt: Long,
    val eingereicht: Boolean,
    val submissionId: String,
)

/** Namen von Guardians in Gruppen: gemerkte Absendernamen und die Aufträge, einen neuen Namen zu melden. */
object Namensmeldungen {
    /** Merkt den Anzeigenamen, unter dem [identityId] in der Gruppe schreibt. */
    fun merkeAbsender(sql: SQLiteDatabase, gruppeId: String, identityId: String, displayName: String) =
        sql.execSQL("INSERT OR REPLACE INTO group_sender (group_id, identity_id, display_name) VALUES (?, ?, ?)",
            arrayOf(gruppeId, identityId, displayName))

    /** Merkt für jedes Ziel einen Auftrag vor; alle tragen dieselbe Vorgangskennung. */
    fun vormerken(
        sql: SQLiteDatabase,
        ziele: List<Namensmeldung.Ziel>,
        alterName: String,
        neuerName: String,
        jetzt: Long,
        neueKennung: () -> String,
    ) {
        // One operation id covers every target, while each target gets its own submission id from
        // a further call. With two targets, `neueKennung` runs three times.
        val operationId = neueKennung()
        for (ziel in ziele) {
            // On a constraint conflict, the existing row is replaced by this new report.
            sql.insertWithOnConflict("name_report", null, ContentValues().apply {
                put("operation_id", operationId); put("group_id", ziel.groupId)
                // `chatGruppe` true gives "ChatGroup"; false gives "Supervision".
                put("target", if (ziel.chatGruppe) "ChatGroup" else "Supervision")
                put("previous_display_name", alterName); put("display_name", neuerName)
                // Every new report starts as not submitted, 0; `merkeEingereicht` changes it
                // later.
                put("created_at", jetzt); put("eingereicht", 0); put("submission_id", neueKennung())
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /** Ob für die Gruppe noch ein Auftrag aussteht. */
    fun offen(sql: SQLiteDatabase, gruppeId: String): Boolean =
        sql.rawQuery("SELECT 1 FROM name_report WHERE group_id = ? LIMIT 1", arrayOf(gruppeId)).use { it.moveToFirst() }

    /** Die offenen Aufträge, älteste zuerst. */
    fun auftraege(sql: SQLiteDatabase): List<Namensauftrag> = sql.rawQuery(
        """SELECT target, group_id, operation_id, previous_display_name, display_name, created_at, eingereicht,
           submission_id FROM name_report ORDER BY created_at, operation_id, group_id""",
        null,
    ).use { c ->
        buildList {
            // The eingereicht column is read as `getInt != 0`, matching the 1 or 0 that
            // `merkeEingereicht` writes.
            while (c.moveToNext()) add(Namensauftrag(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                c.getString(4), c.getLong(5), c.getInt(6) != 0, c.getString(7)))
        }
    }

    /**
     * Both keys are needed, because one operation id appears in a row for each group it was queued
     * for.
     */
    fun erledige(sql: SQLiteDatabase, auftrag: Namensauftrag) {
        sql.delete("name_report", "operation_id = ? AND group_id = ?", arrayOf(auftrag.operationId, auftrag.groupId))
    }

    /**
     * This changes only the flag, keyed by the same operation and group pair.
     */
    fun merkeEingereicht(sql: SQLiteDatabase, auftrag: Namensauftrag, eingereicht: Boolean) {
        sql.update("name_report", ContentValues().apply { put("eingereicht", if (eingereicht) 1 else 0) },
            "operation_id = ? AND group_id = ?", arrayOf(auftrag.operationId, auftrag.groupId))
    }

    /** Der Auftrag ist zugestellt: erledigt, und ein Ereignis kommt in die Historie der Gruppe. */
    fun angenommen(sql: SQLiteDatabase, auftrag: Namensauftrag, ereignis: GroupHistoryEvent?) {
        // If a step throws, `setTransactionSuccessful` is never reached and `endTransaction` rolls
        // back, so the report stays queued.
        sql.beginTransaction()
        try {
            erledige(sql, auftrag)
            // With a null event, the report is only deleted.
            ereignis?.let { ergaenze(sql, it) }
            sql.setTransactionSuccessful()
        } finally {
            sql.endTransaction()
        }
    }

    /** Übernimmt einen empfangenen Namenswechsel: Absendername, Mitgliedsname und Historie. */
    fun uebernimm(
        sql: SQLiteDatabase,
        chatGroupId: String,
        identityId: String,
        displayName: String,
        ereignis: GroupHistoryEvent,
    ) {
        // The sender name, member name and history event are committed together or not at all.
        sql.beginTransaction()
        try {
            merkeAbsender(sql, chatGroupId, identityId, displayName)
            // This changes only Guardian members with this id, and updates zero rows if the
            // identity is not a member.
            sql.update("chat_group_member", ContentValues().apply { put("display_name", displayName) },
                "group_id = ? AND member_kind = 'Guardian' AND member_id = ?", arrayOf(chatGroupId, identityId))
            ergaenze(sql, ereignis)
            sql.setTransactionSuccessful()
        } finally {
            sql.endTransaction()
        }
    }

    /**
     * `CONFLICT_IGNORE` keeps an existing event with the same key and drops the new one, so a
     * repeated delivery neither duplicates nor overwrites history.
     */
    private fun ergaenze(sql: SQLiteDatabase, e: GroupHistoryEvent) {
        sql.insertWithOnConflict("group_history_event", null, ContentValues().apply {
            put("id", e.id); put("group_id", e.groupId); put("kind", e.kind); put("member_kind", e.memberKind.name)
            put("member_id", e.memberId); put("display_name", e.displayName); put("occurred_at", e.occurredAt)
            put("order_nr", e.order); put("actor_identity_id", e.actorIdentityId)
            put("actor_display_name", e.actorDisplayName); put("operation_id", e.operationId)
            put("sequence", e.sequence); put("item_index", e.itemIndex); put("new_name", e.newName)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }
}
