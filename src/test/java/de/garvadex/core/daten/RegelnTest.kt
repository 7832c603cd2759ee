/*
 * Plain JUnit tests, without Android, of the pure rule functions: PIN checks and hashing, parsing
 * pairing and guardian codes from typed or scanned input, how Standsregel decides between dropping
 * and taking over an incoming state, and what Benachrichtigungsplan shows for a child's profiles.
 * Each case feeds fixed inputs and compares the exact result, so the expected values double as
 * worked examples of the rules.
 */
package de.garvadex.core.daten

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RegelnTest {
    @Test
    fun pinJeArt() {
        // The same four values can be valid for one PIN kind and invalid for the other, so
        // validity depends on the kind as well as the length.
        assertTrue(Regeln.pinGueltig(listOf(0, 9, 5, 1), PinKind.Ziffern))
        assertFalse(Regeln.pinGueltig(listOf(0, 9, 5, 1), PinKind.Bilder))
        assertTrue(Regeln.pinGueltig(listOf(8, 8, 0, 1), PinKind.Bilder))
        // Three and five digits are both refused; four is the length accepted for digits here.
        assertFalse(Regeln.pinGueltig(listOf(1, 2, 3), PinKind.Ziffern))
        assertFalse(Regeln.pinGueltig(listOf(1, 2, 3, 4, 5), PinKind.Ziffern))

        val salt = Regeln.neuesSalt()
        // The hash depends on the PIN, its kind and the salt: changing any one of them makes
        // pinPasst fail.
        val hash = Regeln.pinHash(listOf(1, 2, 3, 4), PinKind.Ziffern, salt)
        assertTrue(Regeln.pinPasst(listOf(1, 2, 3, 4), PinKind.Ziffern, salt, hash))
        assertFalse(Regeln.pinPasst(listOf(1, 2, 3, 5), PinKind.Ziffern, salt, hash))
        assertFalse(Regeln.pinPasst(listOf(1, 2, 3, 4), PinKind.Bilder, salt, hash))
        assertFalse(Regeln.pinPasst(listOf(1, 2, 3, 4), PinKind.Ziffern, Regeln.neuesSalt(), hash))
    }

    @Test
    fun kopplungscodeAusEingabeUndQr() {
        // Input is trimmed, upper-cased and stripped of the hyphen; seven characters or a
        // character such as '!' give null.
        assertEquals("AB12CD34", Regeln.kopplungscode(" ab12-cd34 "))
        assertNull(Regeln.kopplungscode("AB12CD3"))
        assertNull(Regeln.kopplungscode("AB12CD3!"))
        // From a QR code only text after the pairing scheme counts, and the code after it must
        // still be complete.
        assertEquals("AB12CD34", Regeln.kopplungscodeAusQr("garvadex://pairing/AB12CD34"))
        assertNull(Regeln.kopplungscodeAusQr("AB12CD34"))
        assertNull(Regeln.kopplungscodeAusQr("garvadex://pairing/AB12"))
    }

    @Test
    fun guardiancodeLiestSeineAnzeige() {
        val code = Regeln.neuerGuardiancode()
        // The display form of a guardian code parses back to the same code, even when typed in
        // lower case.
        assertEquals(code, Regeln.guardiancode(Regeln.guardiancodeAnzeige(code).lowercase()))
        assertNull(Regeln.guardiancode("ABCD-EFGH-IJK0"))
    }

    @Test
    fun standsregel() {
        // Already known or older: ignored.
        assertEquals(Standswirkung.Verwerfen, Standsregel.wirkung(5, 5, 4, true))
        // The next step: taken over with the server's revision.
        assertEquals(Standswirkung.Uebernehmen(6, true), Standsregel.wirkung(5, 6, 5, false))
        // Without a server revision the update counts one past its base.
        assertEquals(Standswirkung.Uebernehmen(6, true), Standsregel.wirkung(5, 0, 5, false))
        // Without a server revision, base 4 counts as 5, which equals the stored 5, so it is
        // dropped as already known.
        assertEquals(Standswirkung.Verwerfen, Standsregel.wirkung(5, 0, 4, true))
        // Based on an older state: its name would undo a later rename.
        assertEquals(Standswirkung.Uebernehmen(7, false), Standsregel.wirkung(6, 7, 4, true))
        // A gap is closed only by an update with all rules.
        assertEquals(Standswirkung.Uebernehmen(5, true), Standsregel.wirkung(5, 9, 8, false))
        // With the last argument true the same gap is taken at the server's 9; with false the
        // result stays at 5.
        assertEquals(Standswirkung.Uebernehmen(9, true), Standsregel.wirkung(5, 9, 8, true))
    }

    @Test
    fun benachrichtigungsplan() {
        // Three chats: c1 with two new messages and a preview, the group c2 with none, c3 with
        // three.
        val chats = listOf(
            ChatNeues("c1", "Mama", false, 2, listOf(NeueNachricht(MessageKind.Text, "Hi", "Mama"))),
            ChatNeues("c2", "Klasse", true, 0, emptyList()),
            ChatNeues("c3", "Lea", false, 3, emptyList()),
        )
        val an = ProfilNeues("p1", "Ben", false, chats, setOf("c1"))
        val ab = ProfilNeues("p2", "Lea", true, chats, setOf("c3"))

        // c2 with no new messages gives no hint; only c1, which is in p1's set, is flagged true.
        assertEquals(
            listOf(Hinweis.Chat("p1", chats[0], true, "p1/c1"), Hinweis.Chat("p1", chats[2], false, "p1/c3")),
            Benachrichtigungsplan.kind(listOf(an)),
        )
        // A signed-out profile shows only its count, with its name only beside other profiles.
        assertEquals(listOf(Hinweis.Profil("p2", null, 5, true, "p2")), Benachrichtigungsplan.kind(listOf(ab)))
        assertEquals(Hinweis.Profil("p2", "Lea", 5, true, "p2"), Benachrichtigungsplan.kind(listOf(an, ab)).last())
        // A signed-out profile whose chats have nothing new gives no hint at all.
        assertEquals(emptyList<Hinweis>(), Benachrichtigungsplan.kind(listOf(ab.copy(chats = listOf(chats[1])))))
    }
}
