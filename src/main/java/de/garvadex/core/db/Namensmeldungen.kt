package de.garvadex.core.db

import android.database.sqlite.SQLiteDatabase

/** Namen von Guardians in Gruppen: gemerkte Absendernamen. */
object Namensmeldungen {
    /** Merkt den Anzeigenamen, unter dem [identityId] in der Gruppe schreibt. */
    fun merkeAbsender(sql: SQLiteDatabase, gruppeId: String, identityId: String, displayName: String) =
        sql.execSQL("INSERT OR REPLACE INTO group_sender (group_id, identity_id, display_name) VALUES (?, ?, ?)",
            arrayOf(gruppeId, identityId, displayName))
}
