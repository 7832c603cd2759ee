/*
 * Robolectric tests of the Datenbank wrapper: imBlock nests and rolls back the whole outer block
 * when anything inside throws, schreibe replaces an existing row while ergaenze inserts only when
 * the row is missing, and two handles on the same file share one connection. Every test opens the
 * same file name, and the last one removes that file.
 */
package de.garvadex.core.db

import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatenbankTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun oeffne() = Datenbank.oeffne(context, "test.db", ByteArray(32), ProfilSchema.SQL)
    private fun absender(name: String) = ContentValues().apply {
        put("group_id", "g"); put("identity_id", "i"); put("display_name", name)
    }
    private fun name(db: Datenbank) = db.liesEines("SELECT display_name FROM group_sender WHERE group_id = ?", "g") {
        it.getString(0)
    }

    @Test
    fun imBlockRolltBeimWurfAllesZurueckAuchGeschachtelt() {
        val db = oeffne()
        val fehler = runCatching {
            db.imBlock {
                db.schreibe("group_sender", absender("Anna"))
                // A nested block returns its value and does not commit on its own.
                assertEquals(7, db.imBlock { 7 })
                error("Abbruch")
            }
        }
        assertTrue(fehler.isFailure)
        // The row written before the nested block is gone as well, so the throw undid the whole
        // outer block.
        assertNull(name(db))
        assertEquals(1, db.imBlock { db.imBlock { db.schreibe("group_sender", absender("Anna")) }; 1 })
        assertEquals("Anna", name(db))
        db.close()
    }

    @Test
    fun schreibeErsetztErgaenzeLaesstStehen() {
        val db = oeffne()
        assertTrue(db.ergaenze("group_sender", absender("Anna")))
        // A second row for the same group and identity is not inserted, and the first name stays.
        assertFalse(db.ergaenze("group_sender", absender("Berta")))
        assertEquals("Anna", name(db))
        // schreibe replaces the row instead of adding one, so exactly one name remains.
        db.schreibe("group_sender", absender("Carla"))
        assertEquals(listOf("Carla"), db.lies("SELECT display_name FROM group_sender", emptyArray()) { it.getString(0) })
        // A second handle on the same file shares the connection and outlives the first one's close.
        val zweite = oeffne()
        db.close()
        assertEquals("Carla", name(zweite))
        zweite.close()
        Datenbank.entferne(context, "test.db")
        // After entferne, a fresh open starts from an empty database.
        assertNull(name(oeffne()))
    }
}
