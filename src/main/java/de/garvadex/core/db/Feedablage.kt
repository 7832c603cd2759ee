package de.garvadex.core.db

import android.content.ContentValues
import android.database.Cursor

import de.garvadex.core.daten.FeedEntry

import org.json.JSONObject

/**
 * Der Konten-Feed der Kinder auf der Guard-Seite: Einträge, der Ausgang eigener Ereignisse, ihre
 * vorbereiteten Einreichungen und je Kind, ob der Feed offen oder beendet ist.
 */
class FeedAblage(private val db: Datenbank) {

    /** Ein eigenes Feedereignis, das noch einzureichen ist. */
    data class Auftrag(val eventId: String, val childId: String, val nutzlast: ByteArray, val submissionId: String?)

    /** Öffnet den Feed des Kindes über seine Feed-Gruppe; die erste Öffnung bleibt. */
    fun sichtOeffnen(kindId: String, gruppeId: String, zeit: Long) {
        db.ergaenze("feed_view", ContentValues().apply {
            put("child_id", kindId); put("group_id", gruppeId); put("opened_at", zeit)
        })
    }

    /** Das Kind gehört wieder zu diesem Guardian: sein Feed ist nicht mehr beendet. */
    fun wiederZustaendig(kindId: String) {
        db.aendere("feed_view", ContentValues().apply { putNull("ended_at") }, "child_id = ?", kindId)
    }

    fun beendet(kindId: String): Boolean =
        db.liesEines("SELECT ended_at FROM feed_view WHERE child_id = ?", kindId) { !it.isNull(0) } == true

    /** Vergisst den Feed des Kindes samt Ausgang und beendet ihn. */
    fun vergiss(kindId: String, jetzt: Long = System.currentTimeMillis()) = db.imBlock {
        listOf("feed_entry", "feed_outbox", "feed_prepared").forEach { db.entferne(it, "child_id = ?", kindId) }
        db.schreibe("feed_view", ContentValues().apply {
            put("child_id", kindId); put("opened_at", jetzt); put("ended_at", jetzt)
        })
    }

    fun vormerken(eventId: String, kindId: String, nutzlast: ByteArray, zeit: Long) {
        db.ergaenze("feed_outbox", ContentValues().apply {
            put("event_id", eventId); put("child_id", kindId); put("nutzlast", nutzlast); put("created_at", zeit)
        })
    }

    fun ausgang(): List<Auftrag> =
        db.lies("SELECT event_id, child_id, nutzlast, submission_id FROM feed_outbox ORDER BY created_at, event_id") {
            Auftrag(it.getString(0), it.getString(1), it.getBlob(2), if (it.isNull(3)) null else it.getString(3))
        }

    fun merkeEinreichung(eventId: String, kindId: String, submissionId: String?) {
        db.aendere("feed_outbox", ContentValues().apply { put("submission_id", submissionId) },
            "event_id = ? AND child_id = ?", eventId, kindId)
    }

    /** Der Auftrag ist erledigt; mit [eintrag] steht das Ereignis nun im Feed. */
    fun erledige(auftrag: Auftrag, eintrag: FeedEntry?) = db.imBlock {
        db.entferne("feed_outbox", "event_id = ? AND child_id = ?", auftrag.eventId, auftrag.childId)
        eintrag?.let { eintragen(it, false) }
    }

    fun merkeVorbereitet(planId: String, kindId: String, nutzlast: ByteArray) {
        db.schreibe("feed_prepared", ContentValues().apply {
            put("plan_id", planId); put("child_id", kindId); put("nutzlast", nutzlast)
        })
    }

    fun vorbereitet(planId: String): Pair<String, ByteArray>? =
        db.liesEines("SELECT child_id, nutzlast FROM feed_prepared WHERE plan_id = ?", planId) {
            it.getString(0) to it.getBlob(1)
        }

    /** Schließt eine Vorbereitung ab; `true`, wenn [eintrag] dabei neu in den Feed kam. */
    fun uebernimmVorbereitet(planId: String, eintrag: FeedEntry?, neu: Boolean = false): Boolean = db.imBlock {
        db.entferne("feed_prepared", "plan_id = ?", planId)
        eintrag != null && eintragen(eintrag, neu)
    }

    /** Trägt [eintrag] ein, sofern er noch fehlt; `true`, wenn er neu ist. */
    fun eintragen(eintrag: FeedEntry, neu: Boolean): Boolean = db.ergaenze("feed_entry", ContentValues().apply {
        put("event_id", eintrag.eventId); put("child_id", eintrag.childAccountId); put("event_kind", eintrag.eventKind)
        put("occurred_at", eintrag.occurredAt); put("sequence", eintrag.sequence)
        put("actor_identity_id", eintrag.actorIdentityId); put("actor_display_name", eintrag.actorDisplayName)
        put("subject_id", eintrag.subjectId); put("details", JSONObject(eintrag.details).toString())
        put("neu", if (neu) 1 else 0)
    })

    /** Die jüngsten [anzahl] Einträge der Kinder, neuester zuerst. */
    fun eintraege(kinderIds: Set<String>, anzahl: Int): List<FeedEntry> {
        if (kinderIds.isEmpty()) return emptyList()
        return db.lies(
            """SELECT event_id, child_id, event_kind, occurred_at, sequence, actor_identity_id, actor_display_name,
                      subject_id, details FROM feed_entry WHERE child_id IN (${kinderIds.joinToString { "?" }})
               ORDER BY occurred_at DESC, sequence DESC, event_id LIMIT ?""",
            *kinderIds.toTypedArray(), anzahl,
        ) { alsEintrag(it) }
    }

    private fun alsEintrag(c: Cursor): FeedEntry {
        val details = JSONObject(c.getString(8))
        return FeedEntry(
            c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4), c.getString(5),
            if (c.isNull(6)) null else c.getString(6), if (c.isNull(7)) null else c.getString(7),
            details.keys().asSequence().associateWith { details.getString(it) },
        )
    }
}

/** Belege zu Beitritten und Entfernungen in Gruppen und die Beitrittscodes der Gruppen. */
class BeitrittAblage(private val db: Datenbank) {
    /** Bewahrt die unterschriebene Entfernung als Beleg unter ihrer Vorgangskennung auf. */
    fun merkeEntferntBeleg(operationId: String, gruppeId: String, beleg: ByteArray) {
        db.ergaenze("removal_proof", ContentValues().apply {
            put("operation_id", operationId); put("group_id", gruppeId); put("beleg", beleg)
        })
    }

    /** Der Beleg einer Entfernung unter ihrer Vorgangskennung, falls einer aufbewahrt ist. */
    fun entferntBeleg(operationId: String): ByteArray? =
        db.liesEines("SELECT beleg FROM removal_proof WHERE operation_id = ?", operationId) { it.getBlob(0) }

    /** Der gespeicherte Beitrittscode der Gruppe, falls einer besteht. */
    fun beitrittscode(gruppeId: String): String? =
        db.liesEines("SELECT code FROM join_code WHERE group_id = ?", gruppeId) { it.getString(0) }

    fun setzeBeitrittscode(gruppeId: String, code: String?) {
        if (code == null) db.entferne("join_code", "group_id = ?", gruppeId)
        else db.schreibe("join_code", ContentValues().apply { put("group_id", gruppeId); put("code", code) })
    }
}
