package de.garvadex.core.db

import android.content.ContentValues

/**
 * Die Gespräche zweier Kinder als Kontakte (je Kontaktgruppe): die Namen beider Kinder, wer
 * getrennt hat und ob ein Kind das Nest verlassen hat.
 */
class Kontaktgespraeche(private val db: Datenbank) {

    data class Gespraech(
        val groupId: String,
        val childAId: String,
        val childAName: String,
        val childBId: String,
        val childBName: String,
        val separatedByName: String,
        val nestLeftOperationId: String?,
        val nestLeftAt: Long?,
    ) {
        /** Der Name des Kindes [childId] in diesem Gespräch, `null` für ein fremdes Kind. */
        fun name(childId: String): String? = when (childId) {
            childAId -> childAName
            childBId -> childBName
            else -> null
        }
    }

    fun gespraech(gruppeId: String): Gespraech? = db.liesEines(
        """SELECT group_id, child_a_id, child_a_name, child_b_id, child_b_name, separated_by_name,
                  nest_left_operation_id, nest_left_at FROM kontaktgespraech WHERE group_id = ?""",
        gruppeId,
    ) { c ->
        Gespraech(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
            c.getString(5), if (c.isNull(6)) null else c.getString(6), if (c.isNull(7)) null else c.getLong(7))
    }

    fun setzeNamen(gruppeId: String, childAId: String, childAName: String, childBId: String, childBName: String) =
        aendere(gruppeId, ContentValues().apply {
            put("child_a_id", childAId); put("child_a_name", childAName)
            put("child_b_id", childBId); put("child_b_name", childBName)
        })

    fun setzeGetrenntVon(gruppeId: String, anzeigename: String) =
        aendere(gruppeId, ContentValues().apply { put("separated_by_name", anzeigename) })

    /** Vermerkt den Nestverlass einmal; `true`, wenn er neu ist. */
    fun setzeNestVerlassen(gruppeId: String, operationId: String, zeitpunkt: Long): Boolean = db.imBlock {
        legeAn(gruppeId)
        db.aendere("kontaktgespraech", ContentValues().apply {
            put("nest_left_operation_id", operationId); put("nest_left_at", zeitpunkt)
        }, "group_id = ? AND nest_left_operation_id IS NULL", gruppeId) > 0
    }

    // The row may not exist yet: it is added empty, and only the given columns change, so the
    // names, the separation and the nest state arrive independently of each other.
    private fun aendere(gruppeId: String, werte: ContentValues) = db.imBlock {
        legeAn(gruppeId)
        db.aendere("kontaktgespraech", werte, "group_id = ?", gruppeId)
    }

    private fun legeAn(gruppeId: String) =
        db.ergaenze("kontaktgespraech", ContentValues().apply { put("group_id", gruppeId) })
}
