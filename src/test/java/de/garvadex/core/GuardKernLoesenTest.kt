package de.garvadex.core

import de.garvadex.core.protokoll.Nutzlast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mitguardians: einladen, sich von einem Kind lösen, das Nest. */
@RunWith(RobolectricTestRunner::class)
class GuardKernLoesenTest {
    private val bett = GuardTestbett()
    private val server = bett.server

    @After
    fun stop() = bett.stop()

    @Test
    fun guardianEinladenUndEinloesen() {
        val anna = bett.bereit("Anna")
        val kind = anna.kindAnlegen("Mia").wert()
        // A withdrawn code is no longer listed and is refused.
        val zurueck = anna.guardianEinladen(listOf(kind.id)).wert()
        anna.guardiancodeZurueckziehen(anna.offeneGuardiancodes().wert().single()).wert()
        val ben = bett.bereit("Ben")
        assertEquals("Dieser Guardiancode gilt nicht mehr.", (ben.einladungPruefen(zurueck.code) as Handlung.Abgelehnt).meldung)

        val einladung = anna.guardianEinladen(listOf(kind.id)).wert()
        val code = anna.offeneGuardiancodes().wert().single()
        assertEquals(listOf(kind.id) to true, code.eigeneKinder to code.istEigener)
        val geprueft = ben.einladungPruefen(einladung.code).wert()
        assertEquals(listOf(kind.id), geprueft.kinder.map { it.childAccountId })
        ben.einladungAnnehmen(geprueft, einladung).wert()
        assertNotNull(ben.offeneEinloesung())
        // While it is being prepared, another code is refused.
        val zweite = anna.guardianEinladen(listOf(kind.id)).wert()
        assertTrue(ben.einladungAnnehmen(ben.einladungPruefen(zweite.code).wert(), zweite) is Handlung.Abgelehnt)
        anna.durchlauf()
        ben.einloesungFortsetzen().wert()
        ben.einloesungAbschliessen()
        assertNull(ben.offeneEinloesung())
        assertEquals(listOf(kind.id), ben.kinder().map { it.id })
        anna.durchlauf()
        assertFalse(anna.kind(kind.id)!!.einzigerGuardian(anna.self()))
        // The redeemed code is used up; the second one is left.
        assertEquals(1, anna.offeneGuardiancodes().wert().size)
    }

    @Test
    fun vonKindLoesen() {
        val anna = bett.bereit("Anna")
        val (kind, geraet) = bett.gekoppeltesKind(anna, "Mia")
        val ben = bett.mitGuardian(anna, kind, "Ben")
        val bensChat = ben.eigeneChats().single().chatId
        // Only the last guardian leaves as the last one, and only he may.
        assertTrue(ben.vonKindLoesen(kind.id, alsLetzter = true) is Handlung.Abgelehnt)
        // While the server holds the ending back, it runs; afterwards Ben is no guardian of Mia.
        bett.beiAngehaltenemServer({ ben.vonKindLoesen(kind.id).wert() }, { ben.loesenLaeuft(kind.id) })
        assertFalse(ben.loesenLaeuft(kind.id))
        assertTrue(ben.kinder().isEmpty())

        // Anna takes Ben out of the child's groups (removal plan) and sees his chat ended.
        anna.durchlauf()
        assertTrue(anna.kind(kind.id)!!.einzigerGuardian(anna.self()))
        assertEquals("Ben hat sich gelöst", anna.chat(bensChat)!!.endeHinweis)
        assertTrue(server.bestand.plaene.isEmpty())
        assertTrue(anna.vonKindLoesen(kind.id) is Handlung.Abgelehnt)
        anna.vonKindLoesen(kind.id, alsLetzter = true).wert()
        assertTrue(anna.kinder().isEmpty())
        // The child's device gets the nest notice.
        val empfangen = mutableListOf<Nutzlast>()
        geraet.abholen { empfangen += it.nutzlast }
        assertTrue(empfangen.last() is Nutzlast.ChildLeftNestNotice)
    }

    @Test
    fun kindVerlaesstDasNest() {
        // Anna's Mia and Leo are in contact and in a group; Ben, Leo's second guardian, is admitted to the contact too.
        val anna = bett.bereit("Anna")
        val (mia) = bett.gekoppeltesKind(anna, "Mia")
        val (leo) = bett.gekoppeltesKind(anna, "Leo")
        anna.kinderVerbinden(mia.id, leo.id).wert()
        val gruppe = anna.gruppeAnlegen("Klasse", listOf(mia.id, leo.id), false).wert()
        val ben = bett.mitGuardian(anna, leo, "Ben")

        // Mia leaves the nest: Anna reports it in the contact and the group (nest plans), Ben receives it.
        anna.vonKindLoesen(mia.id, alsLetzter = true).wert()
        anna.durchlauf()
        val hinweis = "Mia ist garvadex geworden und hat das Nest verlassen"
        assertEquals(hinweis, anna.kinderChats(leo.id).single().endeHinweis)
        assertTrue(anna.sichtbareGruppenEreignisse(anna.gruppe(gruppe.id)!!).any { it.kind == "MemberLeftNest" && it.memberId == mia.id })
        assertTrue(server.bestand.plaene.isEmpty())
        ben.durchlauf()
        assertEquals(hinweis, ben.kinderChats(leo.id).single().endeHinweis)
        assertTrue(ben.kinderkontakte(leo.id).single().nestVerlassen)
        assertTrue(ben.feed(20).zeilen.any { it.eintrag.eventKind == "ChildLeftNest" })
    }
}
