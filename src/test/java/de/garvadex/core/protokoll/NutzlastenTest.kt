/*
 * Round-trips Nutzlast variants through Nutzlasten.kodiere and Nutzlasten.lies, and checks how
 * partial or unreadable input is read. The list alle holds one sample per class, built from small
 * shared fixtures: a member list, rules, a contact, and a media reference with byte-array fields.
 * The second test decodes a ChildStateUpdate that carries only some rule fields and merges it onto
 * existing rules with regelnAuf.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.daten.SendVoice
import de.garvadex.core.daten.SenderRole
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NutzlastenTest {
    private val key = byteArrayOf(1, 2, 3)
    private val sig = byteArrayOf(9, 8)
    private val mitglieder = listOf(Nutzlast.MitgliedAngabe(GroupMemberKind.Guardian, "g1", "Anna"))
    private val guardians = listOf(Nutzlast.GruppenGuardianAngabe("g1", "Anna"))
    private val regeln = Rules(false, true, SendMedia.CameraAndGallery, SendVoice.Off, true)
    private val kontakt = GuardianContact("g1", "Mama", "c1", "gs1", "Anna")
    /**
     * Shared by the media message and the review request; its key and last field are byte arrays,
     * which matters for how the round trip compares results.
     */
    private val medien = Medienverweis("m1", "image/jpeg", 10, "ab", key, null, 4, 3, byteArrayOf(7))

    private val alle = listOf(
        Nutzlast.TextMessage("c1", "n1", "k1", SenderRole.Child, 5, "Hallo"),
        Nutzlast.GroupTextMessage("c1", "n1", "g1", SenderRole.Guardian, "Anna", 5, "Hi"),
        Nutzlast.DeliveryReceipt("c1", "n1", 6),
        Nutzlast.DeviceVersion("d1", "i1", 60, "0.18.1", 7),
        Nutzlast.ChatGroupInitialized("o1", "gr1", "Klasse", mitglieder,
            listOf(Nutzlast.EreignisAngabe("e1", "Joined", GroupMemberKind.Child, "k1", "Ben", 2)), 3, guardians),
        Nutzlast.ChatGroupSnapshot("gr1", "Klasse", mitglieder, 4, null),
        Nutzlast.GroupDetailsChanged("o1", "gr1", "Renamed", 5, "Neu", guardians, "g2", null, "g1", "Anna", key, sig),
        Nutzlast.GroupMembersJoined("o1", "gr1", mitglieder, 8),
        Nutzlast.GroupMemberRemoved("o1", "gr1", GroupMemberKind.Child, "k1", "Ben", "g1", "Anna", key, sig),
        Nutzlast.ChildLeftNest("o1", "k1"),
        Nutzlast.ChildLeftNestNotice("o1", "k1", "c1", "g1", key, sig),
        Nutzlast.GuardianLeft("e1", "o1", "k1", "c1", "g1", "Anna", key, sig),
        Nutzlast.GroupMemberLeft("o1", "gr1", GroupMemberKind.Guardian, "g1", "Anna"),
        Nutzlast.GroupMemberLeftNest("o1", "gr1", "k1"),
        Nutzlast.ChildContactSeparated("e1", "o1", "ct1", 9, "g1", "Anna", key, sig),
        Nutzlast.ContactInit("k1", "Ben", "k2", "Lea"),
        Nutzlast.FeedInit("k1"),
        Nutzlast.ChildStateSnapshot("k1", "Ben", regeln, 11, listOf(kontakt), listOf(ChildProfileRef("p1", "d1", 12))),
        Nutzlast.ChildStateUpdate("ch1", 10, "Benni", regeln, kontakt),
        Nutzlast.FeedEvent("e1", "ContactConnected", "k1", 13, "g1", "Anna", "k2", mapOf("peerChildId" to "k2")),
        Nutzlast.MediaMessage("c1", "n1", "k1", SenderRole.Child, 14, 15, MessageKind.Image, medien, "Ben"),
        Nutzlast.MediaReviewRequest("n1", "c1", ChatKind.Group, 16, MessageKind.Voice, medien, "d1"),
        Nutzlast.MediaDecision("n1", "c1", ReviewDirection.Incoming, ReviewState.Approved, 17),
        Nutzlast.MediaReviewState("c1", "n1", ReviewState.Waiting),
        Nutzlast.GuardianDisplayNameChanged("o1", "gr1", "g1", "Anna", "Anni", 18),
        Nutzlast.Unbekannt("Zukunft"),
    )

    @Test
    fun jedeArtKommtUnveraendertZurueck() {
        // Guards the list itself: 26 distinct classes, so a duplicate put in place of another
        // variant fails here.
        assertEquals(26, alle.map { it::class }.toSet().size)
        for (nutzlast in alle) {
            val bytes = Nutzlasten.kodiere(nutzlast)
            // The !! fails the test for any variant that lies cannot read back.
            val gelesen = Nutzlasten.lies(bytes)!!
            assertEquals(nutzlast::class, gelesen::class)
            // A data class holding ByteArray fields compares those arrays by reference, so two
            // decoded objects would not be equal; the test re-encodes the decoded value and
            // compares bytes instead, with toString naming the failing variant.
            assertArrayEquals(nutzlast.toString(), bytes, Nutzlasten.kodiere(gelesen))
        }
    }

    @Test
    fun fehlendesSaveToDeviceBleibtBeimEmpfaenger() {
        // JSON carrying only readAlong among the rules, with no saveToDevice and no other update
        // fields.
        val update = Nutzlasten.lies("""{"type":"ChildStateUpdate","changeId":"c","rules":{"readAlong":false}}""".toByteArray())
            as Nutzlast.ChildStateUpdate
        // The absent saveToDevice comes out true, as it is in regeln, so a rule the sender left
        // out keeps the receiver's value.
        assertEquals(true, update.regelnAuf(regeln)!!.saveToDevice)
        assertEquals(false, update.regelnAuf(regeln)!!.readAlong)
        // An update without rules gives null rather than an unchanged copy of the current rules.
        assertNull(Nutzlast.ChildStateUpdate("c", 1).regelnAuf(regeln))
        // Input that is not JSON gives null rather than an exception.
        assertNull(Nutzlasten.lies("kein json".toByteArray()))
    }
}
