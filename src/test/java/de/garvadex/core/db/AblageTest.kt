/*
 * Robolectric tests of ProfilAblage on a Datenbank built from ProfilSchema: how ending a guardian
 * chat treats waiting messages, how child contacts drop deleted chats and take names from
 * conversations, and how a group follows joins and removals until it ends. Each test writes state
 * through the storage methods and reads it back through the same object, so the checks cover both
 * the writes and the read queries.
 */
package de.garvadex.core.db

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.protokoll.Nutzlast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    /**
     * Builds a message from the own child "ich" in chat c1 with acceptedSequence 5; only id and
     * state vary between uses.
     */
    private fun nachricht(id: String, state: MessageState) = Message(
        id, "c1", ChatKind.Direct, "ich", SenderRole.Child, 10, "Hallo", state, null, acceptedSequence = 5,
    )

    @Test
    fun guardianEndeLaesstNurEingereichteWarten() {
        val mama = GuardianContact("m", "Mama", "c1", "gs", "Maria")
        ablage.setzeGuardian(mama)
        // A blank name keeps the stored one.
        ablage.setzeGuardian(mama.copy(displayName = ""))
        assertEquals(listOf(mama), ablage.guardians())

        ablage.setzeNachricht(nachricht("n1", MessageState.Pending))
        ablage.setzeNachricht(nachricht("n2", MessageState.Pending))
        // Only n2 is recorded as submitted, which is what sets it apart from n1 when the chat
        // ends.
        ablage.merkeEinreichung("c1", "n2", "s2")
        // Ending the chat: an own message never submitted is not sent; the submitted one still waits.
        ablage.beendeGuardian("c1", 20, "op", 9, "", "ich")
        assertEquals(listOf(MessageState.NotSent, MessageState.Pending), ablage.nachrichten("c1").map { it.state })
        assertEquals(listOf("n2"), ablage.wartende().map { it.id })
        // Ending the chat also leaves the guardian record marked as having received the notice.
        assertTrue(ablage.guardianZuChat("c1")!!.hinweisEmpfangen)
    }

    @Test
    fun kindkontakteLassenGeloeschteChatsWegUndLesenNamenAusDemGespraech() {
        // The contact's peer name is empty here, so the expected "Paul" can only come from the
        // conversation names.
        val kontakt = Kinderkontakt("k1", "ich", "p", "", "c2", "g2", "Active", 1, null, "", listOf("a", "b"), null)
        ablage.gespraeche.setzeNamen("g2", "ich", "Ich", "p", "Paul")
        // Recording c3 as deleted is what makes the second contact, on chat c3, disappear from the
        // result.
        Chatloeschung.entferne(alsSql(db), "c3", 1)
        ablage.setzeKindkontakte(listOf(kontakt, kontakt.copy(contactId = "k2", chatId = "c3")))
        assertEquals(listOf(kontakt.copy(peerDisplayName = "Paul")), ablage.kindkontakte("ich"))
    }

    @Test
    fun gruppeFolgtBeitrittUndAustrittBisZumEnde() {
        // The own identity is "ich" with child "k", so removing k also removes the own membership.
        val eigen = EigeneZugehoerigkeit("ich", setOf("k"))
        val gruppe = ChatGroup("g", "Klasse", "Open", listOf(GroupMember(GroupMemberKind.Child, "k", "Kim", 1)),
            true, false, listOf("k"), "x", 1, "Active", null)
        ablage.setzeGruppe(gruppe)
        val beitritt = Nutzlast.GroupMembersJoined("op1", "g", listOf(Nutzlast.MitgliedAngabe(GroupMemberKind.Child, "z", "Zoe")), 5)
        // The first join is taken over; repeating the same operation returns false and changes
        // nothing.
        assertTrue(ablage.uebernimmBeitritt(gruppe, beitritt, 3, 0, 6, eigen))
        assertFalse(ablage.uebernimmBeitritt(gruppe, beitritt, 3, 0, 6, eigen))
        // Kim, the own child, is removed, which ends the group for this profile and limits the
        // role's visibility to sequence 4.
        assertTrue(ablage.uebernimmAustritt(gruppe, "op2", GroupMemberKind.Child, "k", "", "m", "Mama", 4, 0, 7, eigen))
        val danach = ablage.gruppe("g")!!
        assertEquals(listOf("z"), danach.aktiveMitglieder.map { it.memberId })
        assertEquals(listOf(true, false, 4L), listOf(danach.beendet, danach.isOwnMember, danach.roleVisibleUntilSequence))
        assertEquals(listOf("MemberJoined", "MemberRemoved"), ablage.gruppenEreignisse("g").map { it.kind })
        // The removal event carries Kim's stored name even though the removal itself passed an
        // empty name.
        assertEquals("Kim", ablage.gruppenEreignisse("g").last().displayName)
    }
}
