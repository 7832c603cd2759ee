/*
 * Applies received group events to the local group store. Each apply function runs as one
 * transaction and rereads the stored group before it compares anything. Details changes are
 * ordered by detailsRevision. Joins and departures are deduplicated by their history event IDs, so
 * replaying the same operation changes nothing. When a joining or departing member is this
 * device's guardian identity or one of its children, the device's own membership columns in
 * chat_group are updated as well. The first functions only forward to the Datenbank functions of
 * the same name.
 */
package de.garvadex.core.db

import android.content.ContentValues

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupGuardian
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.OffeneErnennung
import de.garvadex.core.protokoll.Nutzlast

/*
 * The group store called with the database as first argument (GuardAblage, ProfilAblage), and
 * what received group events change: details, joins and departures with their history.
 */

fun chatGruppen(db: Datenbank): List<ChatGroup> = db.chatGruppen()
/**
 * Each of these wrappers passes its arguments unchanged to the Datenbank receiver function of the
 * same name.
 */
fun chatGruppe(db: Datenbank, id: String): ChatGroup? = db.chatGruppe(id)
fun setzeChatGruppe(db: Datenbank, gruppe: ChatGroup) = db.setzeChatGruppe(gruppe)
fun gruppenEreignisse(db: Datenbank, gruppeId: String): List<GroupHistoryEvent> = db.gruppenEreignisse(gruppeId)
fun gruppenAbsenderNamen(db: Datenbank, gruppeId: String): Map<String, String> = db.gruppenAbsenderNamen(gruppeId)
fun merkeGruppenAbsender(db: Datenbank, gruppeId: String, identityId: String, displayName: String) =
    db.merkeGruppenAbsender(gruppeId, identityId, displayName)
fun ergaenzeGruppenEreignis(db: Datenbank, ereignis: GroupHistoryEvent): Boolean = db.ergaenzeGruppenEreignis(ereignis)
fun setzeServerStand(db: Datenbank, gruppeId: String, serverDetailsRevision: Long, offen: OffeneErnennung?) =
    db.setzeServerStand(gruppeId, serverDetailsRevision, offen)
fun setzeGruppenRolle(db: Datenbank, gruppeId: String, isOwnGroupGuardian: Boolean, roleVisibleUntilSequence: Long?) =
    db.setzeGruppenRolle(gruppeId, isOwnGroupGuardian, roleVisibleUntilSequence)

/**
 * Converts field by field (identityId, displayName) between stored guardians and the protocol's
 * guardian entries.
 */
fun alsAngaben(guardians: List<GroupGuardian>): List<Nutzlast.GruppenGuardianAngabe> =
    guardians.map { Nutzlast.GruppenGuardianAngabe(it.identityId, it.displayName) }

fun alsGruppenGuardians(angaben: List<Nutzlast.GruppenGuardianAngabe>): List<GroupGuardian> =
    angaben.map { GroupGuardian(it.identityId, it.displayName) }

/**
 * The JvmName is needed because on the JVM this extension would have the same signature as the
 * top-level alsGruppenGuardians(List).
 */
@JvmName("alsGruppenGuardiansVonListe")
fun List<Nutzlast.GruppenGuardianAngabe>.alsGruppenGuardians(): List<GroupGuardian> = alsGruppenGuardians(this)

/**
 * Übernimmt Name und Gruppen-Guardians aus Gruppendaten (Snapshot, Initialisierung), sofern
 * ihre Revision nicht älter ist als die gespeicherte. `true`, wenn sich etwas geändert hat.
 */
fun uebernimmStandAusDaten(
    db: Datenbank, gruppeId: String, name: String, guardians: List<GroupGuardian>, detailsRevision: Long,
    eigen: EigeneZugehoerigkeit,
): Boolean = db.imBlock {
    // An unknown group stores nothing.
    val gruppe = db.chatGruppe(gruppeId) ?: return@imBlock false
    // Equal revisions are allowed through. For example, with stored revision 5, a snapshot at
    // revision 5 with a new name is applied, while one at revision 4 returns false.
    if (detailsRevision < gruppe.detailsRevision) return@imBlock false
    // Same revision and same content means nothing is written.
    if (detailsRevision == gruppe.detailsRevision && name == gruppe.name && guardians == gruppe.guardians) {
        return@imBlock false
    }
    db.setzeGruppenStand(gruppeId, name, guardians, detailsRevision)
    // The sequence is null here, so losing the role keeps the earlier roleVisibleUntilSequence.
    uebernimmRolle(db, gruppe, guardians, eigen, null)
    true
}

/**
 * Übernimmt eine empfangene Detailänderung (Name, Gruppen-Guardians) mit ihrem Eintrag in der
 * Historie. Eine Änderung, deren Revision nicht neuer ist als die gespeicherte, bleibt ohne
 * Wirkung (`false`).
 */
fun uebernimmStand(
    db: Datenbank, gruppe: ChatGroup, ereignis: Nutzlast.GroupDetailsChanged, sequence: Long, itemIndex: Int,
    angenommenAt: Long, eigen: EigeneZugehoerigkeit,
): Boolean = db.imBlock {
    // Falls back to the group passed in only when the group is not stored.
    val aktuell = db.chatGruppe(gruppe.id) ?: gruppe
    // Unlike a snapshot, this needs a strictly newer revision. With stored revision 7, an event at
    // revision 7 returns false.
    if (ereignis.detailsRevision <= aktuell.detailsRevision) return@imBlock false
    val guardians = alsGruppenGuardians(ereignis.groupGuardians)
    db.setzeGruppenStand(gruppe.id, ereignis.name, guardians, ereignis.detailsRevision)
    // Any other change value, known or not, is recorded as GroupGuardianAdded.
    val art = when (ereignis.change) {
        "Renamed" -> "GroupRenamed"
        "GuardianResigned" -> "GroupGuardianResigned"
        "GuardianDeposed" -> "GroupGuardianDeposed"
        else -> "GroupGuardianAdded" // GuardianAdded, Announced
    }
    // The ID is operationId plus kind, and the subject falls back to the actor. This insert's
    // result is ignored because the revision check has already decided.
    db.ergaenzeGruppenEreignis(
        GroupHistoryEvent(
            id = "${ereignis.operationId}:$art", groupId = gruppe.id, kind = art,
            memberKind = GroupMemberKind.Guardian,
            memberId = ereignis.subjectIdentityId ?: ereignis.actorIdentityId,
            displayName = ereignis.subjectDisplayName ?: ereignis.actorDisplayName,
            occurredAt = angenommenAt, order = 0,
            actorIdentityId = ereignis.actorIdentityId, actorDisplayName = ereignis.actorDisplayName,
            operationId = ereignis.operationId, sequence = sequence, itemIndex = itemIndex,
            newName = ereignis.name.takeIf { art == "GroupRenamed" },
        ),
    )
    // Passes the event's sequence, so an own identity that loses the role is limited to this
    // point.
    uebernimmRolle(db, aktuell, guardians, eigen, sequence)
    true
}

/** Übernimmt den Beitritt von Mitgliedern; `true`, wenn er neu war. */
fun uebernimmBeitritt(
    db: Datenbank, gruppe: ChatGroup, ereignis: Nutzlast.GroupMembersJoined, sequence: Long, itemIndex: Int,
    angenommenAt: Long, eigen: EigeneZugehoerigkeit,
): Boolean = db.imBlock {
    val aktuell = db.chatGruppe(gruppe.id) ?: gruppe
    // Keeps only members whose history event was newly added. Each member gets its own ID, so a
    // replayed operation yields an empty list. Here order is the member's position in the event.
    val neue = ereignis.members.filterIndexed { i, a ->
        db.ergaenzeGruppenEreignis(
            GroupHistoryEvent(
                id = "${ereignis.operationId}:${a.memberKind.name}:${a.memberId}", groupId = gruppe.id,
                kind = "MemberJoined", memberKind = a.memberKind, memberId = a.memberId,
                displayName = a.displayName, occurredAt = angenommenAt, order = i,
                operationId = ereignis.operationId, sequence = sequence, itemIndex = itemIndex,
            ),
        )
    }
    // Only newly joined members get a member row, and joinedAt comes from the event.
    neue.forEach { db.schreibeMitglied(gruppe.id, GroupMember(it.memberKind, it.memberId, it.displayName, ereignis.joinedAt)) }
    val eigeneKinder = neue.filter { it.memberKind == GroupMemberKind.Child && it.memberId in eigen.eigeneKinderIds }
        .map { it.memberId }
    val selbst = neue.any { it.memberKind == GroupMemberKind.Guardian && it.memberId == eigen.identityId }
    if (selbst || eigeneKinder.isNotEmpty()) {
        // Marks access as Active and clears the end event. Child IDs are merged without
        // duplicates, for example [a] plus [a, b] gives [a, b].
        setzeZugehoerigkeit(
            db, gruppe.id, aktuell.isOwnMember || selbst, (aktuell.ownChildIds + eigeneKinder).distinct(),
            "Active", null, aktuell.roleVisibleUntilSequence,
        )
    }
    neue.isNotEmpty()
}

/**
 * Übernimmt das Ende einer Mitgliedschaft: Austritt, Entfernen (mit Handelndem) oder
 * Nestverlass. Endet damit jede Verbindung des Geräts zur Gruppe, gilt sie als beendet.
 * `true`, wenn der Austritt neu war.
 */
fun uebernimmAustritt(
    db: Datenbank, gruppe: ChatGroup, operationId: String, memberKind: GroupMemberKind, memberId: String,
    memberDisplayName: String, actorIdentityId: String?, actorDisplayName: String?, sequence: Long, itemIndex: Int,
    angenommenAt: Long, eigen: EigeneZugehoerigkeit, nestVerlassen: Boolean,
): Boolean = db.imBlock {
    val aktuell = db.chatGruppe(gruppe.id) ?: gruppe
    // Leaving the nest takes precedence over removal by an actor, and removal takes precedence
    // over a plain leave.
    val art = when {
        nestVerlassen -> "MemberLeftNest"
        actorIdentityId != null -> "MemberRemoved"
        else -> "MemberLeft"
    }
    val bisher = aktuell.members.firstOrNull { it.memberKind == memberKind && it.memberId == memberId }
    // A blank name falls back to the stored member name, or to an empty string.
    val name = memberDisplayName.ifBlank { bisher?.displayName.orEmpty() }
    // One event per operation and kind. A replay finds the event already stored and returns false
    // before anything else is written.
    val ereignisId = "$operationId:$art"
    val neu = db.ergaenzeGruppenEreignis(
        GroupHistoryEvent(
            id = ereignisId, groupId = gruppe.id, kind = art, memberKind = memberKind, memberId = memberId,
            displayName = name, occurredAt = angenommenAt, order = 0,
            actorIdentityId = actorIdentityId, actorDisplayName = actorDisplayName,
            operationId = operationId, sequence = sequence, itemIndex = itemIndex,
        ),
    )
    if (!neu) return@imBlock false
    // Keeps the original joinedAt where it is known, and records when the member left and through
    // which event.
    db.schreibeMitglied(
        gruppe.id,
        GroupMember(memberKind, memberId, name, bisher?.joinedAt ?: angenommenAt, "Left", angenommenAt, ereignisId),
    )
    val selbst = memberKind == GroupMemberKind.Guardian && memberId == eigen.identityId
    val eigenesKind = memberKind == GroupMemberKind.Child && memberId in eigen.eigeneKinderIds
    if (selbst || eigenesKind) {
        // The own children that remain after this member departs.
        val kinder = aktuell.ownChildIds - memberId
        // A child device is a member through its child; a guardian through its own member entry.
        val mitglied = aktuell.isOwnMember && !selbst && (kinder.isNotEmpty() || aktuell.members.any {
            it.aktiv && it.memberKind == GroupMemberKind.Guardian && it.memberId == eigen.identityId
        })
        // Access ends only when no membership, no group guardian role and no own child remain. In
        // that case this event becomes the end event.
        val endet = !mitglied && !aktuell.isOwnGroupGuardian && kinder.isEmpty()
        // If membership is lost, visibility is limited to this event's sequence; otherwise the
        // stored limit stays.
        setzeZugehoerigkeit(
            db, gruppe.id, mitglied, kinder, if (endet) "Ended" else aktuell.accessState,
            if (endet) ereignisId else aktuell.endedEventId,
            if (aktuell.isOwnMember && !mitglied) sequence else aktuell.roleVisibleUntilSequence,
        )
    }
    true
}

/** Die eigene Rolle als Gruppen-Guardian folgt der Liste; wer sie verliert, sieht bis [sequence]. */
private fun uebernimmRolle(
    db: Datenbank, gruppe: ChatGroup, guardians: List<GroupGuardian>, eigen: EigeneZugehoerigkeit, sequence: Long?,
) {
    // Without an own identity the role is always false.
    val rolle = eigen.identityId != null && guardians.any { it.identityId == eigen.identityId }
    // An unchanged role writes nothing.
    if (rolle == gruppe.isOwnGroupGuardian) return
    // Gaining the role clears the limit. Losing it sets the limit to sequence, or keeps the old
    // limit when sequence is null.
    db.setzeGruppenRolle(gruppe.id, rolle, if (rolle) null else sequence ?: gruppe.roleVisibleUntilSequence)
}

/**
 * Overwrites all five membership columns together, with child IDs stored comma-joined, and returns
 * the number of rows changed.
 */
private fun setzeZugehoerigkeit(
    db: Datenbank, gruppeId: String, isOwnMember: Boolean, ownChildIds: List<String>, accessState: String,
    endedEventId: String?, roleVisibleUntilSequence: Long?,
) = db.aendere("chat_group", ContentValues().apply {
    put("is_own_member", if (isOwnMember) 1 else 0)
    put("own_child_ids", ownChildIds.joinToString(","))
    put("access_state", accessState)
    put("ended_event_id", endedEventId)
    put("role_visible_until_sequence", roleVisibleUntilSequence)
}, "id = ?", gruppeId)
