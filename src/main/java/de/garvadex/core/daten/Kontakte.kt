package de.garvadex.core.daten

/**
 * Ein Kontakt zwischen zwei Kindern mit ihrem Zweiergespräch. [state] ist der Stand beim Betreiber
 * ("Active", solange verbunden); [separationKind] sagt, wie er getrennt wurde ("NestLeft", wenn
 * ein Kind das Nest verlassen hat).
 */
data class Kinderkontakt(
    val contactId: String,
    val eigenesKindId: String,
    val peerChildId: String,
    val peerDisplayName: String,
    val chatId: String,
    val groupId: String,
    val state: String,
    val createdAt: Long,
    val separatedAt: Long?,
    val separatedByName: String,
    val peerProfileIds: List<String>,
    val separationKind: String?,
) {
    val peerName: String get() = peerDisplayName
    val childAccountId: String get() = eigenesKindId
    val verbunden: Boolean get() = state == "Active" && separatedAt == null
    val nestVerlassen: Boolean get() = separationKind == "NestLeft"
}

/** Ein selbst ausgestellter Kontaktcode eines Kindes. */
data class Kontaktcode(
    val codeHash: String,
    val childAccountId: String,
    val code: String,
    val createdAt: Long,
    val expiresAt: Long,
)

/**
 * Ein laufender Kontaktvorgang (CreateCode, Redeem, Reject, Revoke, Connect, Separate). [request]
 * ist der gesendete JSON-Rumpf, [state] "New", "Preparing" oder ein Stand des Betreibers.
 */
data class Kontaktvorgang(
    val operationId: String,
    val kind: String,
    val childId: String,
    val code: String = "",
    val createdAt: Long,
    val peerName: String = "",
    val peerChildId: String = "",
    val contactId: String = "",
    val reason: String? = null,
    val request: String = "",
    val state: String = "New",
)

/** Ein offener Guardian-Code beim Betreiber. */
data class OffenerCode(
    val codeHash: String,
    val creatorIdentityId: String,
    val eigeneKinder: List<String>,
    val otherChildCount: Int,
    val createdAt: Long,
    val expiresAt: Long,
    val istEigener: Boolean,
)

/** Ein offener Kontaktcode eines Kindes, von einem selbst oder einem anderen Guardian. */
data class OffenerKontaktcode(
    val codeHash: String,
    val childAccountId: String,
    val creatorIdentityId: String,
    val creatorDisplayName: String,
    val createdAt: Long,
    val expiresAt: Long,
    val code: String?,
    val istEigener: Boolean,
)

/** Ein geprüftes Kontaktangebot hinter einem eingegebenen Code. */
data class GeprueftesKontaktangebot(
    val code: String,
    val codeHash: String,
    val childAccountId: String,
    val creatorIdentityId: String,
    val creatorDisplayName: String,
    val childName: String,
    val accompanyingText: String?,
    val expiresAt: Long,
    val vomEigenenKonto: Boolean,
)

/** Ein Kind in einer Guardian-Einladung. */
data class EingeladenesKind(val childAccountId: String, val name: String)

/** Eine signierte Einladung als weiterer Guardian. */
data class Einladung(
    val code: String,
    val creatorIdentityId: String,
    val creatorDisplayName: String,
    val children: List<EingeladenesKind>,
    val expiresAt: Long,
    val signature: ByteArray,
)

enum class EinloesePhase { Vorbereitung, Unklar, Abgewiesen, Abgeschlossen }

/** Ergebnis einer Einlösung: neue und schon bekannte Kinder, je Kind der Chat (Kind zu Chat). */
data class EinloeseErgebnis(
    val neueKinder: List<String>,
    val bestehendeKinder: List<String>,
    val chats: List<Pair<String, String>>,
)

/** Das laufende Einlösen eines Guardian-Codes. */
data class Einloesevorgang(
    val operationId: String,
    val code: String,
    val einladung: Einladung?,
    val phase: EinloesePhase,
    val ergebnis: EinloeseErgebnis?,
    val abweisungsgrund: String? = null,
)

/** Eine vorbereitete Aufnahme in eine MLS-Gruppe mit dem Gruppenstand vor dem Commit. */
data class VorbereiteteAufnahmeLokal(
    val planId: String,
    val operationId: String,
    val groupId: String,
    val basisEpoche: Long,
    val zustand: ByteArray,
)
