package de.garvadex.core.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

/**
 * Eine SQLite-Datenbank der App: lesen, schreiben, Blöcke (Transaktionen).
 *
 * Läuft auf dem SQLite des Frameworks. Das Passwort verschlüsselt hier nichts: ein
 * verschlüsselndes SQLite für Android gibt es nur als nativen Code, den weder Maven noch
 * Robolectric laden. Die Datei liegt daher unverschlüsselt im privaten Speicher der App.
 */
class Datenbank private constructor(internal val roh: SQLiteDatabase) : AutoCloseable {

    /** Alle Zeilen der Abfrage, je Zeile durch [zeile] gelesen. */
    fun <T> lies(sql: String, args: Array<String>, zeile: (Cursor) -> T): List<T> =
        roh.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(zeile(c)) } }

    fun <T> lies(sql: String, vararg args: Any?, zeile: (Cursor) -> T): List<T> =
        lies(sql, args.map { it.toString() }.toTypedArray(), zeile)

    /** Die erste Zeile der Abfrage oder `null`, wenn es keine gibt. */
    fun <T> liesEines(sql: String, args: Array<String>, zeile: (Cursor) -> T): T? =
        roh.rawQuery(sql, args).use { c -> if (c.moveToFirst()) zeile(c) else null }

    fun <T> liesEines(sql: String, vararg args: Any?, zeile: (Cursor) -> T): T? =
        liesEines(sql, args.map { it.toString() }.toTypedArray(), zeile)

    /** Fügt die Zeile ein; eine Zeile mit demselben Schlüssel wird ersetzt. */
    fun schreibe(tabelle: String, werte: ContentValues) {
        einfuegen("INSERT OR REPLACE", tabelle, werte)
    }

    /** Fügt die Zeile nur ein, wenn ihr Schlüssel noch fehlt. `true`, wenn sie geschrieben wurde. */
    fun ergaenze(tabelle: String, werte: ContentValues): Boolean =
        einfuegen("INSERT OR IGNORE", tabelle, werte) > 0

    /** Ändert die Spalten aus [werte] in den Zeilen, auf die [wo] passt; Anzahl der Zeilen. */
    fun aendere(tabelle: String, werte: ContentValues, wo: String, vararg args: Any?): Int {
        val spalten = werte.keySet().toList()
        return ausfuehren(
            "UPDATE $tabelle SET ${spalten.joinToString { "$it = ?" }} WHERE $wo",
            spalten.map { werte.get(it) } + args,
        )
    }

    /** Löscht die Zeilen, auf die [wo] passt; Anzahl der Zeilen. */
    fun entferne(tabelle: String, wo: String, vararg args: Any?): Int =
        ausfuehren("DELETE FROM $tabelle WHERE $wo", args.toList())

    /**
     * Führt [block] als Transaktion aus und gibt dessen Wert zurück. Blöcke lassen sich
     * schachteln; wirft ein Block, wird alles zurückgerollt.
     */
    fun <T> imBlock(block: () -> T): T {
        roh.beginTransaction()
        try {
            return block().also { roh.setTransactionSuccessful() }
        } finally {
            roh.endTransaction()
        }
    }

    override fun close() = synchronized(offene) { roh.close() }

    private fun einfuegen(art: String, tabelle: String, werte: ContentValues): Int {
        val spalten = werte.keySet().toList()
        return ausfuehren(
            "$art INTO $tabelle (${spalten.joinToString()}) VALUES (${spalten.joinToString { "?" }})",
            spalten.map { werte.get(it) },
        )
    }

    private fun ausfuehren(befehl: String, args: List<Any?>): Int =
        roh.compileStatement(befehl).use { s ->
            args.forEachIndexed { i, wert -> binde(s, i + 1, wert) }
            s.executeUpdateDelete()
        }

    private fun binde(s: SQLiteStatement, i: Int, wert: Any?) = when (wert) {
        null -> s.bindNull(i)
        is ByteArray -> s.bindBlob(i, wert)
        is Boolean -> s.bindLong(i, if (wert) 1 else 0)
        is Float, is Double -> s.bindDouble(i, wert.toDouble())
        is Number -> s.bindLong(i, wert.toLong())
        else -> s.bindString(i, wert.toString())
    }

    companion object {
        /** Offene Dateien: wer dieselbe Datei öffnet, teilt die Verbindung (mit Referenzzählung). */
        private val offene = HashMap<String, SQLiteDatabase>()

        /**
         * Öffnet (oder legt an) die Datenbank [name] im Datenbankverzeichnis der App und legt
         * fehlende Tabellen aus [schema] an. [passwort] verschlüsselt hier nicht (siehe oben).
         */
        @Suppress("UNUSED_PARAMETER")
        fun oeffne(context: Context, name: String, passwort: ByteArray, schema: List<String>): Datenbank {
            val datei = context.getDatabasePath(name)
            synchronized(offene) {
                // One connection per file: several handles on one file would lock each other out.
                offene[datei.path]?.takeIf { it.isOpen }?.let {
                    it.acquireReference()
                    return Datenbank(it)
                }
                datei.parentFile?.mkdirs()
                val sql = SQLiteDatabase.openOrCreateDatabase(datei, null)
                sql.beginTransaction()
                try {
                    schema.forEach(sql::execSQL)
                    sql.setTransactionSuccessful()
                } finally {
                    sql.endTransaction()
                }
                offene[datei.path] = sql
                return Datenbank(sql)
            }
        }

        /** Löscht die Datenbank [name] samt Journal. */
        fun entferne(context: Context, name: String) {
            synchronized(offene) { offene.remove(context.getDatabasePath(name).path) }
            context.deleteDatabase(name)
        }
    }
}

/** Der rohe SQLite-Zugang, für die Ablagen, die mit SQL direkt arbeiten. */
val alsSql: Datenbank.() -> SQLiteDatabase = { roh }
