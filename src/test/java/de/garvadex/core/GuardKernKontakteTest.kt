package de.garvadex.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** G6 Kontakte zwischen Kindern, G8 Gruppen und G10 der Feed, mit mehreren Guardians gegen stubs/server. */
@RunWith(RobolectricTestRunner::class)
class GuardKernKontakteTest {
    private val bett = GuardTestbett()

    @After
    fun stop() = bett.stop()

    private val wartet = Handlung.Abgelehnt("Die Vorbereitung läuft noch.")

    @Test
    fun g6KontakteZwischenKindern() {
        val anna = bett.bereit("Anna")
        val ben = bett.bereit("Ben")
        val (mia, miasGeraet) = bett.gekoppeltesKind(anna, "Mia")
        val (leo, leosGeraet) = bett.gekoppeltesKind(ben, "Leo")

        // A withdrawn and a rejected code can no longer be redeemed.
        val zurueck = anna.kontaktcodeAusstellen(mia.id, "").wert()
        anna.kontaktcodeZurueckziehen(anna.offeneKontaktcodes(mia.id).wert().single()).wert()
        assertTrue(ben.kontaktangebotPruefen(zurueck.code) is Handlung.Abgelehnt)
        val abgelehnt = anna.kontaktcodeAusstellen(mia.id, "").wert()
        ben.kontaktcodeAblehnen(ben.kontaktangebotPruefen(abgelehnt.code).wert()).wert()
        assertTrue(anna.offeneKontaktcodes(mia.id).wert().isEmpty())

        val ausgestellt = anna.kontaktcodeAusstellen(mia.id, "Hallo Leo").wert()
        assertEquals(listOf(ausgestellt.code), anna.offeneKontaktcodes(mia.id).wert().map { it.code })
        val angebot = ben.kontaktangebotPruefen(ausgestellt.code).wert()
        assertEquals("Mia" to "Hallo Leo", angebot.childName to angebot.accompanyingText)
        // Mia's feed entry is Anna's to prepare; Ben's redemption completes on his next pass.
        assertEquals(wartet, ben.kontaktangebotEinloesen(angebot, listOf(leo.id)))
        anna.durchlauf()
        ben.durchlauf()
        assertEquals(listOf(leo.id), anna.kontakteAktualisieren(mia.id).wert().map { it.peerChildId })
        val kontakt = ben.kontakteAktualisieren(leo.id).wert().single()
        assertEquals(mia.id to "Mia", kontakt.peerChildId to kontakt.peerName)
        assertEquals("Leo und Mia", ben.kinderChats(leo.id).single().titel)
        assertTrue(ben.kontaktangebotPruefen(ausgestellt.code) is Handlung.Abgelehnt)
        // Both children's devices are welcomed into the contact group.
        for (geraet in listOf(miasGeraet, leosGeraet)) {
            val gruppen = mutableListOf<String>()
            geraet.abholen(onWillkommen = { gruppen += it }) {}
            assertTrue(kontakt.groupId in gruppen)
        }
        anna.durchlauf()
        assertEquals("ContactCodeRedeemed", anna.feed(10).zeilen.first().eintrag.eventKind)

        // Anna separates; Ben's feed entry needs the reason sealed to his device.
        assertEquals(wartet, anna.kontaktTrennen(anna.kinderkontakte(mia.id).single(), "Zu oft Streit"))
        ben.durchlauf()
        anna.durchlauf()
        assertFalse(anna.kontakteAktualisieren(mia.id).wert().single().verbunden)
        ben.durchlauf()
        assertFalse(ben.kontakteAktualisieren(leo.id).wert().single().verbunden)
        val trennung = ben.feed(10).zeilen.first().eintrag
        assertEquals("ContactSeparated" to "Zu oft Streit", trennung.eventKind to trennung.details["reason"])
        assertTrue(anna.kontaktTrennen(anna.kinderkontakte(mia.id).single(), "") is Handlung.Abgelehnt)
    }

    @Test
    fun g6KinderEinesGuardiansVerbinden() {
        val anna = bett.bereit("Anna")
        val (mia, _) = bett.gekoppeltesKind(anna, "Mia")
        val (ida, _) = bett.gekoppeltesKind(anna, "Ida")
        assertTrue(anna.kinderVerbinden(mia.id, mia.id) is Handlung.Abgelehnt)
        anna.kinderVerbinden(mia.id, ida.id).wert()
        assertEquals(listOf(ida.id), anna.kinderkontakte(mia.id).map { it.peerChildId })
        assertEquals(listOf(mia.id), anna.kinderkontakte(ida.id).map { it.peerChildId })
        anna.kontaktTrennen(anna.kinderkontakte(mia.id).single(), "").wert()
        assertFalse(anna.kinderkontakte(ida.id).single().verbunden)
    }
}
