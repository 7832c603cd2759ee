package de.garvadex.core.daten

import de.garvadex.core.protokoll.Medienverweis

enum class ChatKind { Direct, Group }

enum class SenderRole { Child, Guardian }

enum class MessageKind { Text, Image, Video, Voice }

enum class MessageState { Pending, Sent, Delivered, NotSent }

/** Ob die Bytes einer Mediennachricht auf dem Gerät liegen. */
enum class MediaAvailability { Available, Loading }

/** Stand einer Medienprüfung durch die Guardians. */
enum class ReviewState { Waiting, Approved, Rejected, Ended }

/** Eingehende (an das Kind) oder ausgehende (vom Kind) Medien. */
enum class ReviewDirection { Incoming, Outgoing }

/** Woher eine Mediendatei kommt: aus einer Aufnahme in der App oder aus der Galerie. */
enum class Medienquelle { Aufnahme, Galerie }

/**
 * Eine Nachricht in einem Chat. [acceptedSequence] ist die Folge, unter der der Betreiber sie
 * angenommen hat; [inChatAngelegt] markiert sie als neu (ungelesen) im Chat; [peerReview] ist der
 * Prüfstand auf der Gegenseite.
 */
data class Message(
    val id: String,
    val chatId: String,
    val chatKind: ChatKind,
    val senderIdentityId: String,
    val senderRole: SenderRole,
    val sentAt: Long,
    val text: String,
    val state: MessageState,
    val deliveredAt: Long?,
    val kind: MessageKind = MessageKind.Text,
    val media: Medienverweis? = null,
    val mediaAvailability: MediaAvailability? = null,
    val createdAt: Long = sentAt,
    val acceptedSequence: Long? = null,
    val inChatAngelegt: Boolean = false,
    val peerReview: ReviewState? = null,
) {
    val istMedien: Boolean get() = kind != MessageKind.Text
}

/** Eine Medienprüfung, die ein Guardian für ein Kind entscheidet. */
data class MediaReview(
    val messageId: String,
    val childAccountId: String,
    val chatId: String,
    val chatKind: ChatKind,
    val direction: ReviewDirection,
    val state: ReviewState,
    val openedAt: Long,
    val decidedByIdentityId: String?,
    val decidedByDisplayName: String?,
    val decidedAt: Long?,
    val decisionCount: Int,
    val senderIdentityId: String,
    val kind: MessageKind,
    val media: Medienverweis,
    val mediaAvailability: MediaAvailability,
    val createdAt: Long,
    val guardianOperationId: String? = null,
)

/** Ein Eintrag im Feed eines Kindes. */
data class FeedEntry(
    val eventId: String,
    val childAccountId: String,
    val eventKind: String,
    val occurredAt: Long,
    val sequence: Long,
    val actorIdentityId: String,
    val actorDisplayName: String?,
    val subjectId: String?,
    val details: Map<String, String>,
)
