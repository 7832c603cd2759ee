package de.garvadex.core.db

import android.content.ContentValues
import de.garvadex.core.mls.MlsSpeicher

/**
 * MLS-Zustand in der Datenbank des Profils (Tabelle `mls_state`). Jeder Zugriff geht direkt in die
 * Datenbank, damit mehrere offene Sitzungen denselben Stand sehen.
 */
class MlsSpeicherDb(private val db: Datenbank) : MlsSpeicher {
    override fun lies(schluessel: String): ByteArray? =
        db.liesEines("SELECT value FROM mls_state WHERE key = ?", arrayOf(schluessel)) { it.getBlob(0) }

    override fun schreibe(schluessel: String, wert: ByteArray) {
        db.schreibe("mls_state", ContentValues().apply { put("key", schluessel); put("value", wert) })
    }

    override fun loesche(schluessel: String) {
        db.entferne("mls_state", "key = ?", schluessel)
    }
}
