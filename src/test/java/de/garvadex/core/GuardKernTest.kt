/*
 * Robolectric tests that drive GuardKern against the in-process server from GuardTestbett,
 * covering identity setup, children and their rules, pairing codes, and chats among two guardians
 * and a paired child device. A guardian reaches Bereit only after kennungAnlegen and then
 * wiederherstellungscodeBestaetigen, which is what bett.bereit does. Results are unwrapped with
 * wert(), which throws an AssertionError for anything but Handlung.Erledigt. After each test, stop
 * closes every GuardKern the testbed opened, stops the server and deletes their temporary
 * directories.
 */
package de.garvadex.core

import de.garvadex.core.daten.Einstellungsfeld
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.Regelaenderung
import de.garvadex.core.net.ApiErgebnis
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GuardKernTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own server and its
     * own app directories.
     */
    private val bett = GuardTestbett()
    /**
     * Kept for reading server.bestand directly, for example which identity a device is registered
     * under.
     */
    private val server = bett.server

    @After
    fun stop() = bett.stop()

    @Test
    fun kennungAnlegenUndBestaetigen() {
        val kern = bett.kern()
        assertEquals(GuardZustand.KeineKennung, kern.zustand())
        // A name of only whitespace is refused rather than stored.
        assertTrue(kern.kennungAnlegen(" ") is Handlung.Abgelehnt)
        val self = kern.kennungAnlegen("Anna").wert()
        // The device is registered under the identity and has key packages to be admitted with.
        assertEquals(self.identityId, server.bestand.geraete.getValue(self.deviceId).identitaet)
        assertTrue(server.bestand.geraete.getValue(self.deviceId).keyPackages.isNotEmpty())
        // The open state carries the same recovery code that wiederherstellungscode() returns.
        assertEquals(GuardZustand.WiederherstellungscodeOffen(kern.wiederherstellungscode()), kern.zustand())
        kern.wiederherstellungscodeBestaetigen()
        assertTrue(kern.zustand() is GuardZustand.Bereit)
        // Renaming returns the updated self, and the state's self follows it without a further
        // call.
        assertEquals("Anna B.", kern.anzeigenameAendern("Anna B.").wert().displayName)
        assertEquals("Anna B.", (kern.zustand() as GuardZustand.Bereit).self.displayName)
    }

    @Test
    fun kinderUndRegeln() {
        val kern = bett.bereit("Anna")
        val kind = kern.kindAnlegen("Mia").wert()
        assertEquals(listOf(kind.id), kern.kinder().map { it.id })
        assertEquals("Mila", kern.kindUmbenennen(kind.id, "Mila").wert().name)
        // mitGuardian invites Ben for this one child, lets him redeem the invitation, and runs
        // Anna's durchlauf twice so both sides finish.
        val ben = bett.mitGuardian(kern, kind, "Ben")
        val vorher = kern.kind(kind.id)!!.rules.readAlong
        // The current value is flipped rather than assuming a default; the change carries the
        // field and its new value as a string.
        val aenderung = Regelaenderung(Einstellungsfeld.READ_ALONG, (!vorher).toString())
        assertEquals(!vorher, kern.freigabestufeAendern(kind.id, aenderung).wert().rules.readAlong)
        assertEquals(!vorher, kern.kinder().single().rules.readAlong)
        // The co-guardian's copy follows the change; the guardian who made it keeps it.
        ben.durchlauf()
        kern.durchlauf()
        assertEquals(!vorher to !vorher, ben.kind(kind.id)!!.rules.readAlong to kern.kind(kind.id)!!.rules.readAlong)
        // While the server holds the change back, it is pending; afterwards it is not.
        bett.beiAngehaltenemServer({ kern.freigabestufeAendern(kind.id, Regelaenderung(Einstellungsfeld.READ_ALONG, vorher.toString())).wert() },
            { kern.ausstehendeAenderungen(kind.id).isNotEmpty() }) {
            assertEquals(listOf(Einstellungsfeld.READ_ALONG), kern.ausstehendeAenderungen(kind.id).map { it.feld })
        }
        // Once the server lock is released and the call has joined, nothing is pending and the
        // value is back to its original.
        assertTrue(kern.ausstehendeAenderungen(kind.id).isEmpty())
        assertEquals(vorher, kern.kinder().single().rules.readAlong)
    }

    @Test
    fun kopplungscodeErzeugenEinloesenUndBeenden() {
        val kern = bett.bereit("Anna")
        val kind = kern.kindAnlegen("Mia").wert()
        val code = kern.kopplungscodeErzeugen(kind.id).wert().code
        // Before any device has redeemed the code, the check reports false.
        assertEquals(false, kern.kopplungPruefen(kind.id, code).wert())

        // The simulated child device redeems the code with four fresh key packages of its own.
        val geraet = bett.geraetLoestEin(code)
        assertEquals(true, kern.kopplungPruefen(kind.id, code).wert())
        assertEquals(listOf(geraet.deviceId), kern.kind(kind.id)!!.profiles.map { it.deviceId })
        // The device has been admitted to the supervision group.
        val beigetreten = mutableListOf<String>()
        // The callback collects the id of each group the device receives a welcome for.
        geraet.abholen(onWillkommen = { beigetreten += it }) {}
        assertEquals(listOf(kind.supervisionGroupId), beigetreten)

        val zweiter = kern.kopplungscodeErzeugen(kind.id).wert().code
        kern.kopplungscodeBeenden(kind.id, zweiter)
        // A code that has been ended is refused on a later check.
        assertTrue(kern.kopplungPruefen(kind.id, zweiter) is Handlung.Abgelehnt)
    }

    @Test
    fun chatsZweierGuardians() {
        val anna = bett.bereit("Anna")
        val geraet = KindKern.oeffne(RuntimeEnvironment.getApplication(), server.basisUrl, InstalledApp(1, "1.0"))
        // koppeln creates the child, redeems a code on this device, sets PIN 1-2-3-4 and has Anna
        // admit it.
        val (kind, sitzung) = koppeln(anna, geraet, "Mia")
        val ben = bett.mitGuardian(anna, kind, "Ben")

        // single() also asserts that pairing left Anna with exactly one own chat.
        val annasChat = anna.eigeneChats().single()
        assertEquals("Sent", anna.nachrichtSenden(annasChat.chatId, "Hallo Mia").wert().state.name)
        ben.durchlauf()
        // Ben reads Anna's chat mirrored, and writes in his own.
        assertEquals(listOf("Hallo Mia"), ben.chat(annasChat.chatId)!!.nachrichten.map { it.text })
        val bensChat = ben.eigeneChats().single()
        val hallo = ben.nachrichtSenden(bensChat.chatId, "Hallo").wert()
        assertEquals("Sent", hallo.state.name)
        // A message left waiting (say, sent offline) goes out with the next sendeWartende.
        ben.ablage.setzeNachricht(hallo.copy(id = Hex.neueKennzeichnung(), text = "Noch da?", sentAt = hallo.sentAt + 1, state = MessageState.Pending))
        ben.sendeWartende()
        assertTrue(ben.ablage.wartende().isEmpty())
        // Anna's fetch reports 2, and her copy of Ben's chat then holds both of his texts in send
        // order.
        assertEquals(ApiErgebnis.Erfolg(2), anna.abholen())
        assertEquals(listOf("Hallo", "Noch da?"), anna.chat(bensChat.chatId)!!.nachrichten.map { it.text })
        // The child's device knows Ben and reads his chat; its reply reaches him.
        sitzung.abholen()
        // Sorted so the check does not depend on the order in which the device lists guardians.
        assertEquals(listOf("Anna", "Ben"), sitzung.guardians().map { it.displayName }.sorted())
        assertEquals(listOf("Hallo", "Noch da?"), sitzung.nachrichten(bensChat.chatId).map { it.text })
        sitzung.nachrichtSenden(bensChat.chatId, "Hallo Ben").wert()
        ben.abholen()
        assertEquals("Hallo Ben", ben.chat(bensChat.chatId)!!.nachrichten.last().text)
        // The session is closed before the device core it was opened from.
        sitzung.close()
        geraet.close()
    }
}
