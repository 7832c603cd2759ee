package de.garvadex.core.daten

enum class GroupMemberKind { Child, Guardian }

/** Eine Kindvertretung (Gruppen-Guardian) einer Gruppe. */
data class GroupGuardian(val identityId: String, val displayName: String)

/** Ein Mitglied einer Gruppe; [state] ist "Active" oder "Left". */
data class GroupMember(
    val memberKind: GroupMemberKind,
    val memberId: String,
    val displayName: String,
    val joinedAt: Long,
    val state: String = "Active",
    val endedAt: Long? = null,
    val endedEventId: String? = null,
) {
    val aktiv: Boolean get() = state == "Active"
}

/** Ein Eintrag der Gruppenhistorie. */
data class GroupHistoryEvent(
    val id: String,
    val groupId: String,
    val kind: String,
    val memberKind: GroupMemberKind,
    val memberId: String,
    val displayName: String,
    val occurredAt: Long,
    val order: Int,
    val actorIdentityId: String? = null,
    val actorDisplayName: String? = null,
    val operationId: String? = null,
    val sequence: Long? = null,
    val itemIndex: Int? = null,
    val newName: String? = null,
) {
    /** Stelle in der Historie, in derselben Ordnung wie die Ablage sie liest. */
    val reihenfolge: Reihenfolge get() = Reihenfolge(sequence ?: 0, itemIndex ?: 0, order)

    data class Reihenfolge(val sequence: Long, val itemIndex: Int, val order: Int) : Comparable<Reihenfolge> {
        override fun compareTo(other: Reihenfolge): Int =
            compareValuesBy(this, other, { it.sequence }, { it.itemIndex }, { it.order })
    }
}

/** Eine offene Ernennung zur Kindvertretung, wie der Betreiber sie meldet. */
data class OffeneErnennung(val appointmentId: String, val appointedByIdentityId: String, val createdAt: Long)

/** Eine Ernennung zur Kindvertretung mit ihrem Stand. */
data class Ernennung(
    val appointmentId: String,
    val appointeeIdentityId: String,
    val appointedByIdentityId: String,
    val createdAt: Long,
    val state: String,
    val closedAt: Long?,
    val closedByIdentityId: String?,
)

/**
 * Eine Chatgruppe. [accessState] ist "Active" oder "Ended" (der eigene Zugang); [status] der Stand
 * der Gruppe beim Betreiber ("Open" …). [name] ist `null`, bis die Gruppendaten angekommen sind.
 */
data class ChatGroup(
    val id: String,
    val name: String?,
    val status: String,
    val members: List<GroupMember>,
    val isOwnMember: Boolean,
    val isOwnGroupGuardian: Boolean,
    val ownChildIds: List<String>,
    val creatorIdentityId: String,
    val createdAt: Long,
    val accessState: String,
    val endedEventId: String?,
    val detailsRevision: Long = 0,
    val roleVisibleUntilSequence: Long? = null,
    val serverDetailsRevision: Long = 0,
    val openAppointment: OffeneErnennung? = null,
    val guardians: List<GroupGuardian> = emptyList(),
) {
    val beendet: Boolean get() = accessState == "Ended"

    val groupGuardians: List<GroupGuardian> get() = guardians

    val aktiveMitglieder: List<GroupMember> get() = members.filter { it.aktiv }

    /** Schreiben darf nur ein eigenes Mitglied einer nicht beendeten Gruppe mit Gruppendaten. */
    val darfSenden: Boolean get() = !beendet && isOwnMember && name != null

    /** Der Betreiber kennt einen neueren Gruppenstand, als hier angekommen ist. */
    val standAusstehend: Boolean get() = serverDetailsRevision > detailsRevision
}

/**
 * Eine lokal begonnene Änderung an den Gruppendaten. [kind]: Rename, Resign, Accept, Depose oder
 * Announce; [request] der JSON-Rumpf an den Betreiber, [payload] die Nutzlast als UTF-8-JSON;
 * [state] "New" oder "Sent".
 */
data class LocalGroupDetailChange(
    val operationId: String,
    val groupId: String,
    val kind: String,
    val subjectIdentityId: String?,
    val appointmentId: String?,
    val newName: String?,
    val request: String,
    val payload: String,
    val state: String,
    val createdAt: Long,
)

/** Der Beitrittscode einer Gruppe, solange er gilt. */
data class OffenerBeitrittscode(val groupId: String, val code: String, val expiresAt: Long)

/** Eine angefangene Gruppengründung. */
data class GruppenEntwurf(
    val operationId: String,
    val groupId: String,
    val name: String,
    val selectedChildIds: List<String>,
    val leaveAfterCreation: Boolean,
    val pendingSubmission: ByteArray?,
    val initialPayload: ByteArray?,
)
