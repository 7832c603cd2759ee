/*
 * Two stores on top of `Datenbank` for the guard side. `StandAblage` keeps pending group detail
 * changes in `group_detail_change`, and one appointment operation id per group and identity in
 * `appointment_operation`. `Medienpruefungen` keeps one media review per message and child in
 * `media_review`, plus an outbox of decisions in `media_decision_outbox`. A review is created with
 * `legeAn`, then either ended in bulk by `beendeWartende` or decided by `setzeEntscheidung`.
 * Meanwhile its decision waits in the outbox from `merkeAusstehend` until `erledigeAusstehend`.
 * Rows are written through `ContentValues` and read back by private cursor mappers that use column
 * positions, so each `spalten` string and its mapper must change together.
 */
package de.garvadex.core.db

import android.content.ContentValues
import android.database.Cursor

import de.garvadex.core.Hex
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.LocalGroupDetailChange
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.MediaReview
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.protokoll.Medienverweis

import org.json.JSONObject

/** Eine Entscheidung über eine Prüfung, die noch an das Kind zu senden ist. */
data class AusstehendeEntscheidung(
    val messageId: String,
    val childAccountId: String,
    val decision: ReviewState,
    val decidedAt: Long,
    val submissionId: String?,
)

/** Laufende Änderungen der Gruppendaten und Ernennungsvorgänge des Guards. */
class StandAblage(private val db: Datenbank) {
    /**
     * The order here fixes the cursor indices in `alsAenderung`: 0 is operation_id, 9 is
     * created_at. Adding a column in the middle shifts every later getter.
     */
    private val spalten = """operation_id, group_id, kind, subject_identity_id, appointment_id, new_name, request,
        payload, state, created_at"""

    /**
     * The second sort key, operation_id, keeps changes with equal created_at in a stable order.
     */
    fun aenderungen(): List<LocalGroupDetailChange> =
        db.lies("SELECT $spalten FROM group_detail_change ORDER BY created_at, operation_id") { alsAenderung(it) }

    /**
     * This looks up by operation_id alone, so one id names one change regardless of group.
     */
    fun aenderung(operationId: String): LocalGroupDetailChange? =
        db.liesEines("SELECT $spalten FROM group_detail_change WHERE operation_id = ?", operationId) { alsAenderung(it) }

    /** Die älteste laufende Änderung der Gruppe. */
    fun aenderungFuer(gruppeId: String): LocalGroupDetailChange? = db.liesEines(
        "SELECT $spalten FROM group_detail_change WHERE group_id = ? ORDER BY created_at, operation_id", gruppeId,
    ) { alsAenderung(it) }

    /**
     * Every column is written from the change, so a second call with the same operation id carries
     * the full new state, not a partial update.
     */
    fun setzeAenderung(a: LocalGroupDetailChange) = db.schreibe("group_detail_change", ContentValues().apply {
        put("operation_id", a.operationId); put("group_id", a.groupId); put("kind", a.kind)
        put("subject_identity_id", a.subjectIdentityId); put("appointment_id", a.appointmentId)
        put("new_name", a.newName); put("request", a.request); put("payload", a.payload)
        put("state", a.state); put("created_at", a.createdAt)
    })

    /**
     * This only removes the change row; the `appointment_operation` entry is dropped separately
     * through `verwirfErnennungsvorgang`.
     */
    fun verwirfAenderung(operationId: String) {
        db.entferne("group_detail_change", "operation_id = ?", operationId)
    }

    /** Die Vorgangskennung der Ernennung von [identityId] in der Gruppe; bleibt bis zum Verwerfen gleich. */
    fun ernennungsvorgang(gruppeId: String, identityId: String): String = db.imBlock {
        // The lookup and the possible insert run in the same `imBlock` call. A new id is created
        // only when no row exists for the pair, and later calls return the stored one.
        db.liesEines("SELECT operation_id FROM appointment_operation WHERE group_id = ? AND identity_id = ?",
            gruppeId, identityId) { it.getString(0) }
            ?: Hex.neueKennzeichnung().also {
                db.schreibe("appointment_operation", ContentValues().apply {
                    put("group_id", gruppeId); put("identity_id", identityId); put("operation_id", it)
                })
            }
    }

    /**
     * Once the row is gone, the next `ernennungsvorgang` for that group and identity creates a
     * different id.
     */
    fun verwirfErnennungsvorgang(operationId: String) {
        db.entferne("appointment_operation", "operation_id = ?", operationId)
    }

    /**
     * Only indices 3 to 5 (subject_identity_id, appointment_id, new_name) may be null; the other
     * columns are read as non-null values.
     */
    private fun alsAenderung(c: Cursor) = LocalGroupDetailChange(
        c.getString(0), c.getString(1), c.getString(2), if (c.isNull(3)) null else c.getString(3),
        if (c.isNull(4)) null else c.getString(4), if (c.isNull(5)) null else c.getString(5),
        c.getString(6), c.getString(7), c.getString(8), c.getLong(9),
    )
}

/** Die Prüfungen von Mediendateien der Kinder und die noch zu sendenden Entscheidungen. */
class Medienpruefungen(private val db: Datenbank) {
    /**
     * This order matches the indices in `alsPruefung`: 13 is media as JSON text, and 16 is the
     * nullable guardian_operation_id.
     */
    private val spalten = """message_id, child_id, chat_id, chat_kind, direction, state, opened_at,
        decided_by_identity_id, decided_by_display_name, decided_at, decision_count, sender_identity_id, kind, media,
        media_availability, created_at, guardian_operation_id"""

    /** Legt die Prüfung an; `false`, wenn es sie schon gibt. */
    fun legeAn(p: MediaReview): Boolean = db.ergaenze("media_review", ContentValues().apply {
        put("message_id", p.messageId); put("child_id", p.childAccountId); put("chat_id", p.chatId)
        // Enums are stored by `name` and read back with `valueOf`, so renaming an enum constant
        // makes older rows unreadable.
        put("chat_kind", p.chatKind.name); put("direction", p.direction.name); put("state", p.state.name)
        put("opened_at", p.openedAt); put("decided_by_identity_id", p.decidedByIdentityId)
        put("decided_by_display_name", p.decidedByDisplayName); put("decided_at", p.decidedAt)
        put("decision_count", p.decisionCount); put("sender_identity_id", p.senderIdentityId)
        // Media is stored as JSON text from `Medienverweis.json`, and `alsPruefung` parses it back
        // with `Medienverweis.lies`.
        put("kind", p.kind.name); put("media", Medienverweis.json(p.media).toString())
        put("media_availability", p.mediaAvailability.name); put("created_at", p.createdAt)
        put("guardian_operation_id", p.guardianOperationId)
    })

    /**
     * A review is identified by message and child together; one message can have a review for each
     * child.
     */
    fun pruefung(messageId: String, kindId: String): MediaReview? = db.liesEines(
        "SELECT $spalten FROM media_review WHERE message_id = ? AND child_id = ?", messageId, kindId,
    ) { alsPruefung(it) }

    /**
     * This returns every child's review of one message, ordered by child_id.
     */
    fun pruefungenZu(messageId: String): List<MediaReview> =
        db.lies("SELECT $spalten FROM media_review WHERE message_id = ? ORDER BY child_id", messageId) { alsPruefung(it) }

    /** Wartende Prüfungen der Kinder, älteste zuerst. */
    fun wartende(kinderIds: Set<String>): List<MediaReview> =
        db.lies("SELECT $spalten FROM media_review WHERE state = ? ORDER BY opened_at, message_id", ReviewState.Waiting.name) {
            // SQL selects all waiting rows, and the child filter runs in Kotlin afterwards,
            // keeping the opened_at order. For example, waiting rows for A, B and C with kinderIds
            // {A, C} give the rows of A and C. An empty set gives an empty list.
            alsPruefung(it)
        }.filter { it.childAccountId in kinderIds }

    /**
     * The list is turned into a set, so duplicate ids count once: [A, A] gives the same count as
     * [A].
     */
    fun anzahlWartend(kinderIds: List<String>): Int = wartende(kinderIds.toSet()).size

    /** Wie viele Prüfungen des Kindes der Vorgang [operationId] beendet hat. */
    fun anzahlBeendet(operationId: String, kindId: String): Int = db.liesEines(
        "SELECT COUNT(*) FROM media_review WHERE guardian_operation_id = ? AND child_id = ? AND state = ?",
        operationId, kindId, ReviewState.Ended.name,
    ) { it.getInt(0) } ?: 0

    /** Beendet die wartenden Prüfungen des Kindes im Chat [chatId] mit dem Vorgang [operationId]. */
    fun beendeWartende(kindId: String, chatId: String, operationId: String) {
        // State and operation id are set in one update, and only on rows still Waiting. Already
        // decided or ended reviews keep their values, so `anzahlBeendet` counts only the rows this
        // call changed.
        db.aendere("media_review", ContentValues().apply {
            put("state", ReviewState.Ended.name); put("guardian_operation_id", operationId)
        }, "child_id = ? AND chat_id = ? AND state = ?", kindId, chatId, ReviewState.Waiting.name)
    }

    /**
     * The count is stored as passed in, not incremented here, and the decider and time overwrite
     * earlier values.
     */
    fun setzeEntscheidung(
        messageId: String, kindId: String, state: ReviewState, vonKennung: String, vonName: String, at: Long, anzahl: Int,
    ) {
        db.aendere("media_review", ContentValues().apply {
            put("state", state.name); put("decided_by_identity_id", vonKennung); put("decided_by_display_name", vonName)
            put("decided_at", at); put("decision_count", anzahl)
        }, "message_id = ? AND child_id = ?", messageId, kindId)
    }

    /**
     * The oldest decision comes first, so entries are sent in the order they were decided.
     */
    fun ausstehend(): List<AusstehendeEntscheidung> =
        db.lies("SELECT message_id, child_id, decision, decided_at, submission_id FROM media_decision_outbox ORDER BY decided_at") {
            alsEntscheidung(it)
        }

    fun ausstehend(messageId: String, kindId: String): AusstehendeEntscheidung? = db.liesEines(
        "SELECT message_id, child_id, decision, decided_at, submission_id FROM media_decision_outbox WHERE message_id = ? AND child_id = ?",
        messageId, kindId,
    ) { alsEntscheidung(it) }

    /**
     * At most one entry is read per message and child, and `erledigeAusstehend` removes it by the
     * same pair.
     */
    fun merkeAusstehend(e: AusstehendeEntscheidung) = db.schreibe("media_decision_outbox", ContentValues().apply {
        put("message_id", e.messageId); put("child_id", e.childAccountId); put("decision", e.decision.name)
        put("decided_at", e.decidedAt); put("submission_id", e.submissionId)
    })

    fun erledigeAusstehend(messageId: String, kindId: String) {
        db.entferne("media_decision_outbox", "message_id = ? AND child_id = ?", messageId, kindId)
    }

    /**
     * The decision is read with `valueOf`, and submission_id may be null.
     */
    private fun alsEntscheidung(c: Cursor) = AusstehendeEntscheidung(
        c.getString(0), c.getString(1), ReviewState.valueOf(c.getString(2)), c.getLong(3),
        if (c.isNull(4)) null else c.getString(4),
    )

    /**
     * If `Medienverweis.lies` returns null for the stored JSON, the `!!` throws instead of
     * yielding a review.
     */
    private fun alsPruefung(c: Cursor) = MediaReview(
        messageId = c.getString(0), childAccountId = c.getString(1), chatId = c.getString(2),
        chatKind = ChatKind.valueOf(c.getString(3)), direction = ReviewDirection.valueOf(c.getString(4)),
        state = ReviewState.valueOf(c.getString(5)), openedAt = c.getLong(6),
        decidedByIdentityId = if (c.isNull(7)) null else c.getString(7),
        decidedByDisplayName = if (c.isNull(8)) null else c.getString(8),
        decidedAt = if (c.isNull(9)) null else c.getLong(9), decisionCount = c.getInt(10),
        senderIdentityId = c.getString(11), kind = MessageKind.valueOf(c.getString(12)),
        media = Medienverweis.lies(JSONObject(c.getString(13)))!!,
        mediaAvailability = MediaAvailability.valueOf(c.getString(14)), createdAt = c.getLong(15),
        guardianOperationId = if (c.isNull(16)) null else c.getString(16),
    )
}
