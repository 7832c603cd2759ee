/*
 * Declares the closed set of payload kinds as one sealed hierarchy, so a `when` over Nutzlast
 * without an else branch must name every subclass. The three Angabe classes are nested value types
 * used inside payloads and do not extend Nutzlast. Kinds carrying actorSigningPublicKey and
 * signature are checked by rebuilding a length-prefixed text from their fields, as Mitgliedschaft
 * and GruppenStand do. Their ByteArray fields make the generated equals compare key and signature
 * by reference, unlike Medienverweis, which compares bytes.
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
import de.garvadex.core.daten.SenderRole

/**
 * Inhalt einer Anwendungsnachricht in einer MLS-Gruppe. [Nutzlasten] kodiert jede Art als JSON,
 * deren "type" der Klassenname ist.
 */
sealed class Nutzlast {
    /** Ein Mitglied, wie es in Gruppennachrichten steht. */
    data class MitgliedAngabe(val memberKind: GroupMemberKind, val memberId: String, val displayName: String)

    /** Ein Eintrag der Anfangshistorie einer Gruppe. */
    data class EreignisAngabe(
        val id: String,
        val kind: String,
        val memberKind: GroupMemberKind,
        val memberId: String,
        val displayName: String,
        val order: Int,
    )

    /** Eine Kindvertretung (Gruppen-Guardian) mit Anzeigenamen. */
    data class GruppenGuardianAngabe(val identityId: String, val displayName: String)

    /**
     * A chat text with no sender name; GroupTextMessage has the same fields plus
     * senderDisplayName.
     */
    data class TextMessage(
        val chatId: String,
        val messageId: String,
        val senderIdentityId: String,
        val senderRole: SenderRole,
        val sentAt: Long,
        val text: String,
    ) : Nutzlast()

    data class GroupTextMessage(
        val chatId: String,
        val messageId: String,
        val senderIdentityId: String,
        val senderRole: SenderRole,
        val senderDisplayName: String,
        val sentAt: Long,
        val text: String,
    ) : Nutzlast()

    /**
     * Points back to a message by chatId and messageId only; it has no sender field and no
     * signature.
     */
    data class DeliveryReceipt(val chatId: String, val messageId: String, val deliveredAt: Long) : Nutzlast()

    /**
     * Reports a versionCode and versionName together with both a deviceId and an installationId.
     */
    data class DeviceVersion(
        val deviceId: String,
        val installationId: String,
        val versionCode: Int,
        val versionName: String,
        val reportedAt: Long,
    ) : Nutzlast()

    /**
     * Here and in ChatGroupSnapshot groupGuardians is nullable, while GroupDetailsChanged always
     * carries a list, so readers must tell a missing list from an empty one.
     */
    data class ChatGroupInitialized(
        val operationId: String,
        val groupId: String,
        val name: String,
        val members: List<MitgliedAngabe>,
        val events: List<EreignisAngabe>,
        val detailsRevision: Long,
        val groupGuardians: List<GruppenGuardianAngabe>?,
    ) : Nutzlast()

    /**
     * Holds the same name, members, detailsRevision and guardians as ChatGroupInitialized, but no
     * operationId and no event history.
     */
    data class ChatGroupSnapshot(
        val groupId: String,
        val name: String,
        val members: List<MitgliedAngabe>,
        val detailsRevision: Long,
        val groupGuardians: List<GruppenGuardianAngabe>?,
    ) : Nutzlast()

    /** [change]: Renamed, GuardianResigned, GuardianAdded, GuardianDeposed oder Announced. */
    data class GroupDetailsChanged(
        val operationId: String,
        val groupId: String,
        val change: String,
        val detailsRevision: Long,
        val name: String,
        val groupGuardians: List<GruppenGuardianAngabe>,
        val subjectIdentityId: String?,
        val subjectDisplayName: String?,
        val actorIdentityId: String,
        val actorDisplayName: String,
        val actorSigningPublicKey: ByteArray,
        val signature: ByteArray,
    ) : Nutzlast()

    /**
     * Adds members without any actor or signature, unlike GroupMemberRemoved.
     */
    data class GroupMembersJoined(
        val operationId: String,
        val groupId: String,
        val members: List<MitgliedAngabe>,
        val joinedAt: Long,
    ) : Nutzlast()

    /**
     * Mitgliedschaft.echt signs every field except key and signature, memberKind by its enum name,
     * so renaming a GroupMemberKind constant changes the signed bytes.
     */
    data class GroupMemberRemoved(
        val operationId: String,
        val groupId: String,
        val memberKind: GroupMemberKind,
        val memberId: String,
        val memberDisplayName: String,
        val actorIdentityId: String,
        val actorDisplayName: String,
        val actorSigningPublicKey: ByteArray,
        val signature: ByteArray,
    ) : Nutzlast()

    /**
     * The unsigned form; ChildLeftNestNotice adds chatId, the actor's id, key and signature.
     */
    data class ChildLeftNest(val operationId: String, val childAccountId: String) : Nutzlast()

    data class ChildLeftNestNotice(
        val operationId: String,
        val childAccountId: String,
        val chatId: String,
        val actorIdentityId: String,
        val actorSigningPublicKey: ByteArray,
        val signature: ByteArray,
    ) : Nutzlast()

    /**
     * Signed like ChildLeftNestNotice, and also carries eventId and actorDisplayName.
     */
    data class GuardianLeft(
        val eventId: String,
        val operationId: String,
        val childAccountId: String,
        val chatId: String,
        val actorIdentityId: String,
        val actorDisplayName: String,
        val actorSigningPublicKey: ByteArray,
        val signature: ByteArray,
    ) : Nutzlast()

    /**
     * Has the member fields of GroupMemberRemoved but no actor and no signature.
     */
    data class GroupMemberLeft(
        val operationId: String,
        val groupId: String,
        val memberKind: GroupMemberKind,
        val memberId: String,
        val memberDisplayName: String,
    ) : Nutzlast()

    data class GroupMemberLeftNest(val operationId: String, val groupId: String, val childAccountId: String) : Nutzlast()

    /**
     * Its operationId, contactId, actor fields, key and signature match the parameters of
     * Trennungssiegel.hinweisEcht, whose signed text leaves out eventId and occurredAt.
     */
    data class ChildContactSeparated(
        val eventId: String,
        val operationId: String,
        val contactId: String,
        val occurredAt: Long,
        val actorIdentityId: String,
        val actorDisplayName: String,
        val actorSigningPublicKey: ByteArray,
        val signature: ByteArray,
    ) : Nutzlast()

    /**
     * A and B are just two positions; nothing here orders or checks the two children.
     */
    data class ContactInit(
        val childAId: String,
        val childAName: String,
        val childBId: String,
        val childBName: String,
    ) : Nutzlast()

    data class FeedInit(val childAccountId: String) : Nutzlast()

    /**
     * A full state with stateRevision; ChildStateUpdate names the revision it builds on in
     * baseStateRevision.
     */
    data class ChildStateSnapshot(
        val childAccountId: String,
        val childName: String,
        val rules: Rules,
        val stateRevision: Long,
        val guardianContacts: List<GuardianContact>,
        val profiles: List<ChildProfileRef>,
    ) : Nutzlast()

    /**
     * Teiländerung am Stand des Kindes; ein `null`-Feld bleibt unverändert.
     * [ruleSaveToDeviceWasPresent] setzt nur [Nutzlasten.lies]: `false`, wenn die empfangenen
     * Regeln kein saveToDevice trugen.
     */
    data class ChildStateUpdate(
        val changeId: String,
        val baseStateRevision: Long,
        val childName: String? = null,
        val rules: Rules? = null,
        val guardianContact: GuardianContact? = null,
        val ruleSaveToDeviceWasPresent: Boolean = true,
    ) : Nutzlast() {
        /** Die Regeln nach diesem Update; `null`, wenn es keine Regeln trägt. */
        fun regelnAuf(bisher: Rules): Rules? = rules?.let {
            // A sender that does not know saveToDevice must not reset it.
            if (ruleSaveToDeviceWasPresent) it else it.copy(saveToDevice = bisher.saveToDevice)
        }
    }

    /**
     * eventKind is a plain String and details maps String to String; nothing here restricts their
     * values.
     */
    data class FeedEvent(
        val eventId: String,
        val eventKind: String,
        val childAccountId: String,
        val occurredAt: Long,
        val actorIdentityId: String,
        val actorDisplayName: String,
        val subjectId: String?,
        val details: Map<String, String>,
    ) : Nutzlast()

    /**
     * The file itself is not embedded: media holds id, hash, size and key. senderDisplayName is
     * the only field with a default.
     */
    data class MediaMessage(
        val chatId: String,
        val messageId: String,
        val senderIdentityId: String,
        val senderRole: SenderRole,
        val sentAt: Long,
        val createdAt: Long,
        val kind: MessageKind,
        val media: Medienverweis,
        val senderDisplayName: String? = null,
    ) : Nutzlast()

    /**
     * Names the chat both by id and by ChatKind, and the device it came from by originDeviceId.
     */
    data class MediaReviewRequest(
        val messageId: String,
        val chatId: String,
        val chatKind: ChatKind,
        val createdAt: Long,
        val kind: MessageKind,
        val media: Medienverweis,
        val originDeviceId: String,
    ) : Nutzlast()

    /**
     * One ReviewState for one message in one ReviewDirection at decidedAt; MediaReviewState
     * carries a state without direction or time.
     */
    data class MediaDecision(
        val messageId: String,
        val chatId: String,
        val direction: ReviewDirection,
        val decision: ReviewState,
        val decidedAt: Long,
    ) : Nutzlast()

    data class MediaReviewState(val chatId: String, val messageId: String, val state: ReviewState) : Nutzlast()

    /**
     * Carries both the old and the new display name, and no signature.
     */
    data class GuardianDisplayNameChanged(
        val operationId: String,
        val groupId: String,
        val identityId: String,
        val previousDisplayName: String,
        val displayName: String,
        val changedAt: Long,
    ) : Nutzlast()

    /** Eine Art, die diese Version nicht kennt; sie wird übergangen. */
    data class Unbekannt(val typ: String) : Nutzlast()
}
