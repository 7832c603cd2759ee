package de.garvadex.core.db

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.LokalesLoesen
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.PinKind
import de.garvadex.core.daten.Profile
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.daten.SendVoice
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.protokoll.Nutzlast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AblageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = Datenbank.oeffne(context, "profil.db", ByteArray(32), ProfilSchema.SQL)
    private val ablage = ProfilAblage(db)

    private fun nachricht(id: String, state: MessageState) = Message(
        id, "c1", ChatKind.Direct, "ich", SenderRole.Child, 10, "Hallo", state, null, acceptedSequence = 5,
    )

    @Test
    fun profilAblageBringtZurueckWasSieSchreibt() {
        assertEquals(Rules.startwert, ablage.rules())
        val regeln = Rules(false, true, SendMedia.CameraAndGallery, SendVoice.Off, true)
        ablage.setzeRules(regeln, 4)
        ablage.setzeRules(regeln.copy(readAlong = true))
        assertEquals(regeln.copy(readAlong = true) to 4L, ablage.rules() to ablage.stateRevision())

        val mama = GuardianContact("m", "Mama", "c1", "gs", "Maria")
        ablage.setzeGuardian(mama)
        // A blank name keeps the stored one.
        ablage.setzeGuardian(mama.copy(displayName = ""))
        assertEquals(listOf(mama), ablage.guardians())

        ablage.setzeNachrichtMitBestaetigung(nachricht("n1", MessageState.Pending), OffeneBestaetigung("c1", "n1", "g", 3))
        ablage.setzeNachricht(nachricht("n2", MessageState.Pending))
        ablage.merkeEinreichung("c1", "n2", "s2")
        assertEquals(listOf(OffeneBestaetigung("c1", "n1", "g", 3)), ablage.offeneBestaetigungen())
        assertEquals(nachricht("n1", MessageState.Pending), ablage.nachricht("c1", "n1"))
        assertEquals("s2", ablage.offeneEinreichung("c1", "n2"))

        // Ending the chat: an own message never submitted is not sent; the submitted one still waits.
        ablage.beendeGuardian("c1", 20, "op", 9, "", "ich")
        assertEquals(listOf(MessageState.NotSent, MessageState.Pending), ablage.nachrichten("c1").map { it.state })
        assertEquals(listOf("n2"), ablage.wartende().map { it.id })
        assertTrue(ablage.guardianZuChat("c1")!!.hinweisEmpfangen)
    }

    @Test
    fun kindkontakteLassenGeloeschteChatsWegUndLesenNamenAusDemGespraech() {
        val kontakt = Kinderkontakt("k1", "ich", "p", "", "c2", "g2", "Active", 1, null, "", listOf("a", "b"), null)
        ablage.gespraeche.setzeNamen("g2", "ich", "Ich", "p", "Paul")
        Chatloeschung.entferne(alsSql(db), "c3", 1)
        ablage.setzeKindkontakte(listOf(kontakt, kontakt.copy(contactId = "k2", chatId = "c3")))
        assertEquals(listOf(kontakt.copy(peerDisplayName = "Paul")), ablage.kindkontakte("ich"))
    }

    @Test
    fun gruppeFolgtBeitrittUndAustrittBisZumEnde() {
        val eigen = EigeneZugehoerigkeit("ich", setOf("k"))
        val gruppe = ChatGroup("g", "Klasse", "Open", listOf(GroupMember(GroupMemberKind.Child, "k", "Kim", 1)),
            true, false, listOf("k"), "x", 1, "Active", null)
        ablage.setzeGruppe(gruppe)
        val beitritt = Nutzlast.GroupMembersJoined("op1", "g", listOf(Nutzlast.MitgliedAngabe(GroupMemberKind.Child, "z", "Zoe")), 5)
        assertTrue(ablage.uebernimmBeitritt(gruppe, beitritt, 3, 0, 6, eigen))
        assertFalse(ablage.uebernimmBeitritt(gruppe, beitritt, 3, 0, 6, eigen))
        assertTrue(ablage.uebernimmAustritt(gruppe, "op2", GroupMemberKind.Child, "k", "", "m", "Mama", 4, 0, 7, eigen))
        val danach = ablage.gruppe("g")!!
        assertEquals(listOf("z"), danach.aktiveMitglieder.map { it.memberId })
        assertEquals(listOf(true, false, 4L), listOf(danach.beendet, danach.isOwnMember, danach.roleVisibleUntilSequence))
        assertEquals(listOf("MemberJoined", "MemberRemoved"), ablage.gruppenEreignisse("g").map { it.kind })
        assertEquals("Kim", ablage.gruppenEreignisse("g").last().displayName)
    }

    @Test
    fun verzeichnisHaeltErstDieKopplungUndDannDasProfil() {
        val verzeichnis = Profilverzeichnis(Datenbank.oeffne(context, "v.db", ByteArray(32), ProfilverzeichnisSchema.SQL))
        val offen = OffeneKopplung("i", "d", "k", "s", byteArrayOf(1), "p.db", byteArrayOf(2), null, null, null, null, false, 1)
        verzeichnis.setzeOffeneKopplung(offen)
        val mitPin = offen.copy(pinKind = PinKind.Bilder, pinHash = byteArrayOf(3), pinSalt = byteArrayOf(4))
        verzeichnis.setzeOffeneKopplung(mitPin.copy(childName = "Kim", rulesReceived = true))
        val gelesen = verzeichnis.offeneKopplung()!!
        assertEquals(listOf(true, true), listOf(gelesen.pinGesetzt, gelesen.vomGuardEmpfangen))
        assertEquals(listOf(3.toByte(), 4.toByte()), listOf(gelesen.pinHash!![0], gelesen.pinSalt!![0]))

        val profil = Profile("i", "d", "k", "Kim", "s", PinKind.Bilder, byteArrayOf(3), byteArrayOf(4), Rules.startwert, 2)
        verzeichnis.setzeProfil(ProfilEintrag(profil, "p.db", byteArrayOf(2), byteArrayOf(1)))
        verzeichnis.verwirfOffeneKopplung()
        verzeichnis.setzeAbgemeldet("i", true)
        assertNull(verzeichnis.offeneKopplung())
        val eintrag = verzeichnis.profile().single()
        assertEquals(profil.copy(signedOut = true, pinHash = eintrag.profil.pinHash, pinSalt = eintrag.profil.pinSalt), eintrag.profil)
        assertEquals("p.db", eintrag.dbName)
        verzeichnis.entferneProfil("i")
        assertTrue(verzeichnis.profile().isEmpty())
    }

    @Test
    fun guardAblageBringtKindZurueckUndRaeumtEsAb() {
        val guard = GuardAblage(Datenbank.oeffne(context, "guard.db", ByteArray(32), GuardSchema.SQL))
        val profil = ChildProfileRef("pi", "pd", 2)
        val mama = GuardianContact("m", "Mama", "c1", "gs", "Maria")
        val kind = Child("k", "Kim", null, "s", "f", "c1", 3, Rules.startwert, emptyList(), emptyList(), emptyList(), 1)
        guard.setzeKind(kind)
        guard.ergaenzeProfil("k", profil)
        guard.ergaenzeProfil("k", profil)
        guard.setzeGuardianKontakt("k", mama)
        assertEquals(kind.copy(profiles = listOf(profil), guardianContacts = listOf(mama)), guard.kind("k"))

        guard.setzeLoesen(LokalesLoesen("op", "k", "{}", "Sent", 4))
        guard.raeumeKindAb("k", listOf("g"), "op", 5)
        assertNull(guard.kind("k"))
        assertTrue(guard.hatVerlassen("g"))
        assertEquals("Cleaned", guard.loesen("op")!!.state)
        assertNull(guard.loesenFuer("k"))
    }
}
