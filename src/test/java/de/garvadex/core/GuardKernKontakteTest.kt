/*
 * Runs contact, group and feed scenarios of GuardKern with several guardians against the stub
 * server, all built through one GuardTestbett per test. Many steps are first refused with the
 * `wartet` message and only take effect once the guardians involved run durchlauf. The tests
 * therefore interleave each side's passes in a fixed order before asserting. Results are either
 * unwrapped with wert() or checked to be Handlung.Abgelehnt.
 */
package de.garvadex.core

import de.garvadex.core.daten.LocalGroupDetailChange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Kontakte zwischen Kindern, Gruppen und der Feed, mit mehreren Guardians gegen stubs/server. */
@RunWith(RobolectricTestRunner::class)
class GuardKernKontakteTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own bed and no
     * kern or server is shared between tests.
     */
    private val bett = GuardTestbett()

    /**
     * Runs after every test, passed or failed, so the bed is stopped each time.
     */
    @After
    fun stop() = bett.stop()

    /**
     * assertEquals against this value expects a refusal with exactly this message, not just any
     * Abgelehnt.
     */
    private val wartet = Handlung.Abgelehnt("Die Vorbereitung läuft noch.")

    @Test
    fun kontakteZwischenKindern() {
        val anna = bett.bereit("Anna")
        val ben = bett.bereit("Ben")
        val (mia, miasGeraet) = bett.gekoppeltesKind(anna, "Mia")
        val (leo, leosGeraet) = bett.gekoppeltesKind(ben, "Leo")

        // A withdrawn and a rejected code can no longer be redeemed.
        val zurueck = anna.kontaktcodeAusstellen(mia.id, "").wert()
        // The single open code is the one just issued, so withdrawing it leaves none listed.
        anna.kontaktcodeZurueckziehen(anna.offeneKontaktcodes(mia.id).wert().single()).wert()
        assertTrue(ben.kontaktangebotPruefen(zurueck.code) is Handlung.Abgelehnt)
        val abgelehnt = anna.kontaktcodeAusstellen(mia.id, "").wert()
        // Ben rejects through the offer he just checked, and Anna's open list below shows that a
        // rejected code is gone too.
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
        // After both passes, each side lists the contact: Anna under Mia with Leo as peer, Ben
        // under Leo with Mia as peer.
        assertEquals(listOf(leo.id), anna.kontakteAktualisieren(mia.id).wert().map { it.peerChildId })
        val kontakt = ben.kontakteAktualisieren(leo.id).wert().single()
        assertEquals(mia.id to "Mia", kontakt.peerChildId to kontakt.peerName)
        // Seen from Ben, the chat title joins both children's names with his own Leo first.
        assertEquals("Leo und Mia", ben.kinderChats(leo.id).single().titel)
        // A redeemed code is used up and refused when checked again.
        assertTrue(ben.kontaktangebotPruefen(ausgestellt.code) is Handlung.Abgelehnt)
        // Both children's devices are welcomed into the contact group.
        for (geraet in listOf(miasGeraet, leosGeraet)) {
            val gruppen = mutableListOf<String>()
            // Only the welcome handler is given; the trailing lambda ignores everything else
            // fetched.
            geraet.abholen(onWillkommen = { gruppen += it }) {}
            assertTrue(kontakt.groupId in gruppen)
        }
        anna.durchlauf()
        // Anna's newest feed row records the redemption only after her next pass.
        assertEquals("ContactCodeRedeemed", anna.feed(10).zeilen.first().eintrag.eventKind)

        // Anna separates; Ben's feed entry needs the reason sealed to his device.
        assertEquals(wartet, anna.kontaktTrennen(anna.kinderkontakte(mia.id).single(), "Zu oft Streit"))
        // Passes run Ben, then Anna, then Ben again: Anna's side shows disconnected after her
        // pass, and Ben's side only after his second pass.
        ben.durchlauf()
        anna.durchlauf()
        assertFalse(anna.kontakteAktualisieren(mia.id).wert().single().verbunden)
        ben.durchlauf()
        assertFalse(ben.kontakteAktualisieren(leo.id).wert().single().verbunden)
        val trennung = ben.feed(10).zeilen.first().eintrag
        // The reason arrives in the entry's details under the key "reason".
        assertEquals("ContactSeparated" to "Zu oft Streit", trennung.eventKind to trennung.details["reason"])
        // Separating a contact that is already separated is refused.
        assertTrue(anna.kontaktTrennen(anna.kinderkontakte(mia.id).single(), "") is Handlung.Abgelehnt)
    }

    @Test
    fun kinderEinesGuardiansVerbinden() {
        val anna = bett.bereit("Anna")
        val (mia, _) = bett.gekoppeltesKind(anna, "Mia")
        val (ida, _) = bett.gekoppeltesKind(anna, "Ida")
        // A child cannot be connected with itself.
        assertTrue(anna.kinderVerbinden(mia.id, mia.id) is Handlung.Abgelehnt)
        anna.kinderVerbinden(mia.id, ida.id).wert()
        // Children of one guardian are connected at once and listed on both sides without any
        // durchlauf.
        assertEquals(listOf(ida.id), anna.kinderkontakte(mia.id).map { it.peerChildId })
        assertEquals(listOf(mia.id), anna.kinderkontakte(ida.id).map { it.peerChildId })
        anna.kontaktTrennen(anna.kinderkontakte(mia.id).single(), "").wert()
        // Separating from Mia's side also marks Ida's side as not connected.
        assertFalse(anna.kinderkontakte(ida.id).single().verbunden)
    }

    @Test
    fun gruppenUndGruppenGuardians() {
        val anna = bett.bereit("Anna")
        val ben = bett.bereit("Ben")
        val (mia, _) = bett.gekoppeltesKind(anna, "Mia")
        val gruppe = anna.gruppeAnlegen("Fußball", listOf(mia.id), false).wert()
        // A successful creation leaves no draft, so clearing has nothing to do and yields
        // Erledigt(null).
        assertEquals(null, anna.offeneGruppenAnlage())
        assertEquals(Handlung.Erledigt(null), anna.gruppenAnlageKlaeren())
        // A refused creation leaves its draft until it is cancelled.
        assertTrue(anna.gruppeAnlegen("Schach", listOf("unbekannt"), false) is Handlung.Abgelehnt)
        // The refused attempt stays as a draft under its name.
        assertEquals("Schach", anna.offeneGruppenAnlage()!!.name)
        assertEquals(Handlung.Erledigt(null), anna.gruppenAnlageAbbrechen())
        assertEquals(null, anna.offeneGruppenAnlage())
        assertEquals(listOf("Fußball"), anna.gruppen().map { it.name })
        // A change still buffered from before (sent, then unknown to the server) is finished first; the rename still follows.
        anna.ablage.stand.setzeAenderung(LocalGroupDetailChange("alt", gruppe.id, "Rename", null, null, "Alt", "{}", "", "Sent", 0))
        anna.gruppeUmbenennen(gruppe.id, "Fußball-AG").wert()
        val umbenannt = anna.gruppe(gruppe.id)!!
        assertEquals("Fußball-AG", umbenannt.name)
        // The last visible group event is the rename, attributed to Anna.
        assertEquals("Anna hat die Gruppe in „Fußball-AG“ umbenannt",
            anna.sichtbareGruppenEreignisse(umbenannt).mapNotNull { anna.ereignisText(it) }.last())

        // Ben joins; Anna appoints him, withdraws, appoints again; he declines, then accepts.
        bett.trittBei(gruppe.id, ben)
        anna.durchlauf()
        ben.durchlauf()
        anna.gruppenAktualisieren()
        val benId = ben.self().identityId
        assertEquals("Fußball-AG", ben.gruppe(gruppe.id)!!.name)
        anna.ernennen(gruppe.id, benId).wert()
        val ernennung = anna.ernennungen(gruppe.id).wert().single()
        assertEquals(benId to "Open", ernennung.appointeeIdentityId to ernennung.state)
        // A second appointment while one is still open is refused.
        assertTrue(anna.ernennen(gruppe.id, benId) is Handlung.Abgelehnt)
        anna.ernennungZurueckziehen(ernennung.appointmentId).wert()
        anna.ernennen(gruppe.id, benId).wert()
        ben.gruppenAktualisieren()
        ben.ernennungAblehnen(gruppe.id).wert()
        // After Ben declines, Anna can appoint him again.
        anna.ernennen(gruppe.id, benId).wert()
        ben.gruppenAktualisieren()
        ben.ernennungAnnehmen(gruppe.id).wert()
        anna.durchlauf()
        val namen = anna.gruppennamen(anna.gruppe(gruppe.id)!!)
        // Names are resolved through gruppennamen, so the set compares display names, not identity
        // ids.
        assertEquals(setOf("Anna", "Ben"), anna.gruppe(gruppe.id)!!.groupGuardians.map { namen.guardian(it.identityId) }.toSet())

        // Ben deposes Anna; then he is the last and cannot resign.
        ben.gruppenGuardianAbsetzen(gruppe.id, anna.self().identityId).wert()
        // With Anna deposed, Ben is the only group guardian left, so his resignation is refused.
        assertTrue(ben.rolleAbgeben(gruppe.id) is Handlung.Abgelehnt)
        anna.durchlauf()
        // Only after her pass does Anna's kern see that she is no group guardian, and from then on
        // her rename is refused.
        assertFalse(anna.gruppe(gruppe.id)!!.isOwnGroupGuardian)
        assertTrue(anna.gruppeUmbenennen(gruppe.id, "Anders") is Handlung.Abgelehnt)

        // A closed group takes no changes.
        synchronized(bett.server.bestand) { bett.server.bestand.chatgruppen.getValue(gruppe.id).status = "Closed" }
        // Ben refreshes first so that his kern sees the Closed status before he tries the rename.
        ben.gruppenAktualisieren()
        assertEquals(Handlung.Abgelehnt("Diese Gruppe ist geschlossen."), ben.gruppeUmbenennen(gruppe.id, "Anders"))
    }

    @Test
    fun feedEreignisse() {
        val anna = bett.bereit("Anna")
        val mia = anna.kindAnlegen("Mia").wert()
        // A child from before feed groups: its events wait until the group is made up for.
        synchronized(bett.server.bestand) { bett.server.bestand.kinder.getValue(mia.id).feed = null }
        // The kern's own copy is cleared as well, so server and kern agree that the child has no
        // feed group.
        anna.ablage.setzeKind(mia.copy(guardianFeedGroupId = null))
        val code = anna.kopplungscodeErzeugen(mia.id).wert().code
        // The CodeCreated event is not in the feed yet while no feed group exists.
        assertTrue(anna.feed(10).zeilen.isEmpty())
        // Makes up the missing group; afterwards kern and server hold the same group id.
        anna.feedGruppenNachziehen()
        val feedGruppe = anna.kind(mia.id)!!.guardianFeedGroupId!!
        assertEquals(feedGruppe, bett.server.bestand.kinder.getValue(mia.id).feed)
        // Sending the held-back entries is a separate step, and only after it does the feed list
        // CodeCreated.
        anna.sendeWartendeFeedEintraege()
        assertEquals(listOf("CodeCreated"), anna.feed(10).zeilen.map { it.eintrag.eventKind })

        // Ben becomes co-guardian; Anna's next event reaches his feed under her name.
        val ben = bett.mitGuardian(anna, mia, "Ben")
        anna.kopplungscodeBeenden(mia.id, code)
        ben.durchlauf()
        // single asserts that Ben's feed holds exactly one CodeRevoked row.
        val zeile = ben.feed(10).zeilen.single { it.eintrag.eventKind == "CodeRevoked" }
        assertEquals("Anna" to "Mia", zeile.handelnderName to zeile.kindName)
        // feed(1) returns one row, and weitere reports that more rows exist.
        assertTrue(anna.feed(1).weitere)
    }
}
