package de.garvadex.core

import de.garvadex.core.daten.Child
import de.garvadex.core.daten.Hinweis
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.PinKind
import de.garvadex.core.daten.Regeln
import de.garvadex.server.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

internal fun code(guard: GuardKern, kind: Child) = guard.kopplungscodeErzeugen(kind.id).wert().code

/** Der Guardian legt ein Kind an, das Gerät koppelt es und öffnet die Sitzung. */
internal fun koppeln(guard: GuardKern, kern: KindKern, name: String): Pair<Child, KindSitzung> {
    val kind = guard.kindAnlegen(name).wert()
    val code = code(guard, kind)
    kern.codeEinloesen(code).wert()
    kern.pinFestlegen(listOf(1, 2, 3, 4), PinKind.Ziffern).wert()
    guard.kopplungPruefen(kind.id, code).wert()
    return kind to kern.beitrittPruefen().wert()!!
}

/** Die Jobs der Kind-App unter den Oberflächen, gegen stubs/server und einen GuardKern. */
@RunWith(RobolectricTestRunner::class)
class KindKernTest {
    private val server = Server.starte()
    private val context = RuntimeEnvironment.getApplication()
    private val guard = GuardKern.oeffne(context, server.basisUrl).apply {
        (kennungAnlegen("Mama") as Handlung.Erledigt).wert
    }
    private val kern = KindKern.oeffne(context, server.basisUrl, InstalledApp(1, "1.0"))
    private val pin = listOf(1, 2, 3, 4)

    @After
    fun stop() {
        kern.close()
        guard.close()
        server.stop()
    }

    private fun code(kind: Child) = code(guard, kind)

    private fun koppeln(name: String): Pair<Child, KindSitzung> = koppeln(guard, kern, name)

    @Test
    fun koppelnMitCodeUndQr() {
        assertEquals(KindZustand.KeinProfil, kern.zustand())
        val kind = guard.kindAnlegen("Mia").wert()
        val code = code(kind)
        assertTrue(kern.qrEinloesen("garvadex://pairing/ABC") is Handlung.Abgelehnt)
        kern.qrEinloesen(Regeln.KOPPLUNG_SCHEMA + code).wert()
        assertTrue(kern.zustand() is KindZustand.KopplungOffen)
        kern.pinFestlegen(pin, PinKind.Ziffern).wert()
        // Before the guardian admits the device, nothing of its state has arrived.
        assertNull(kern.beitrittPruefen().wert())
        guard.kopplungPruefen(kind.id, code).wert()
        val sitzung = kern.beitrittPruefen().wert()!!
        assertEquals("Mia", sitzung.profil.name)
        assertEquals(kind.chatId, sitzung.guardians().single().chatId)
        assertEquals(sitzung.profil.identityId, (kern.zustand() as KindZustand.EinProfil).profil.identityId)

        // A second pairing that is broken off leaves the existing profile alone.
        kern.codeEinloesen(code(guard.kindAnlegen("Ben").wert())).wert()
        kern.kopplungAbbrechen()
        assertTrue(kern.zustand() is KindZustand.EinProfil)
        sitzung.close()
    }

    @Test
    fun anmeldenUndZustand() {
        val (_, mia) = koppeln("Mia")
        mia.close()
        val (_, ben) = koppeln("Ben")
        ben.close()
        assertEquals(listOf("Mia", "Ben"), (kern.zustand() as KindZustand.MehrereProfile).profile.map { it.name })
        assertNull(kern.anmelden(mia.profil.identityId, listOf(4, 3, 2, 1)))
        kern.anmelden(mia.profil.identityId, pin)!!.use { assertEquals("Mia", it.profil.name) }
    }

    @Test
    fun textGuardianUndKindMitZustellung() {
        val (kind, sitzung) = koppeln("Mia")
        val hinweise = mutableListOf<List<Hinweis>>()
        kern.beiBenachrichtigung = { hinweise += it }

        guard.nachrichtSenden(kind.chatId, "Hallo Mia").wert()
        sitzung.abholen()
        assertEquals("Hallo Mia", sitzung.nachrichten(kind.chatId).single().text)
        assertEquals(mapOf(kind.chatId to 1), sitzung.neueJeChat())
        // The new message reached the notifications as a chat hint.
        val chat = hinweise.last().filterIsInstance<Hinweis.Chat>().single()
        assertEquals("Hallo Mia", chat.chat.nachrichten.single().text)
        sitzung.chatAngezeigt(kind.chatId)
        assertEquals(emptyMap<String, Int>(), sitzung.neueJeChat())

        val gesendet = sitzung.nachrichtSenden(kind.chatId, "Hallo Mama").wert()
        assertEquals(MessageState.Sent, gesendet.state)
        guard.durchlauf()
        assertEquals(
            listOf(MessageState.Delivered, MessageState.Sent),
            guard.chat(kind.chatId)!!.nachrichten.map { it.state },
        )
        sitzung.abholen()
        assertEquals(MessageState.Delivered, sitzung.nachrichten(kind.chatId).last().state)
        assertTrue(sitzung.nachrichtSenden("unbekannt", "Hallo") is Handlung.Abgelehnt)
        sitzung.close()
    }

    @Test
    fun textInDerGruppe() {
        val (kind, sitzung) = koppeln("Mia")
        val gruppe = guard.gruppeAnlegen("Klasse", listOf(kind.id), false).wert()
        guard.durchlauf()
        sitzung.abholen()
        assertEquals("Klasse", sitzung.gruppe(gruppe.id)!!.name)

        guard.nachrichtSenden(gruppe.id, "Wer kommt mit?").wert()
        sitzung.abholen()
        assertEquals(mapOf(gruppe.id to 1), sitzung.neueJeChat())
        assertEquals(MessageState.Sent, sitzung.nachrichtSenden(gruppe.id, "Ich!").wert().state)
        guard.durchlauf()
        assertEquals(listOf("Wer kommt mit?", "Ich!"), guard.chat(gruppe.id)!!.nachrichten.map { it.text })
        sitzung.close()
    }

    @Test
    fun nestVerlassenLoeschenUndEntfernen() {
        val (kind, sitzung) = koppeln("Mia")
        val gruppe = guard.gruppeAnlegen("Klasse", listOf(kind.id), false).wert()
        guard.durchlauf()
        sitzung.abholen()
        // Still in the nest: nothing is deleted or removed.
        assertTrue(sitzung.chatVomGeraetLoeschen(kind.chatId) is Handlung.Abgelehnt)
        assertTrue(sitzung.gruppeVomGeraetLoeschen(gruppe.id) is Handlung.Abgelehnt)
        assertTrue(kern.profilEntfernen(sitzung) is Handlung.Abgelehnt)

        guard.vonKindLoesen(kind.id, alsLetzter = true).wert()
        guard.durchlauf()
        sitzung.abholen()
        assertTrue(sitzung.nestVerlassen())
        sitzung.chatVomGeraetLoeschen(kind.chatId).wert()
        assertEquals(emptyList<Any>(), sitzung.guardians())
        sitzung.gruppeVomGeraetLoeschen(gruppe.id).wert()
        assertNull(sitzung.gruppe(gruppe.id))

        kern.abmelden(sitzung.profil.identityId, sitzung)
        assertTrue(kern.profile().single().signedOut)
        kern.profilEntfernen(sitzung).wert()
        assertFalse(sitzung.offen.get())
        assertEquals(KindZustand.KeinProfil, kern.zustand())
    }
}
