package de.garvadex.core.db

import android.content.ContentValues
import android.database.Cursor

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupGuardian
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.OffeneErnennung

import org.json.JSONException
import org.json.JSONObject

/**
 * Ablage der Gruppenfunktion: Gruppen, Mitglieder, Kindvertretungen
 * (GroupGuardian), Gruppenhistorie und Absendernamen.
 */

/** Spalten von `chat_group` in der Reihenfolge, die [alsGruppe] erwartet. */
private const val GRUPPEN_SPALTEN = """
    id, name, status, is_own_member, is_own_group_guardian, own_child_ids,
    creator_identity_id, created_at, access_state, ended_event_id,
    details_revision, role_visible_until_sequence, server_details_revision, open_appointment
"""

/**
 * Liest sämtliche Gruppen samt Mitgliedern und Kindvertretungen.
 *
 * @return Alle bekannten Gruppen, inklusive Mitgliederliste und Kindvertretungen.
 * @see chatGruppe für das Lesen einer einzelnen Gruppe.
 * @see setzeChatGruppe für das Anlegen oder Ersetzen einer Gruppe.
 */
fun Datenbank.chatGruppen(): List<ChatGroup> =
    lies("SELECT $GRUPPEN_SPALTEN FROM chat_group ORDER BY created_at, id") { alsGruppe(it) }
        .map { g -> g.copy(members = gruppenMitglieder(g.id), guardians = gruppenGuardians(g.id)) }

/**
 * Liest eine einzelne Gruppe samt Mitgliedern und Kindvertretungen.
 *
 * @param id Identifier der Gruppe.
 * @return Die Gruppe oder `null`, wenn sie unbekannt ist.
 * @see chatGruppen für das Lesen aller Gruppen.
 * @see setzeChatGruppe für das Anlegen oder Ersetzen einer Gruppe.
 */
fun Datenbank.chatGruppe(id: String): ChatGroup? =
    liesEines("SELECT $GRUPPEN_SPALTEN FROM chat_group WHERE id = ?", id) { alsGruppe(it) }
        ?.copy(members = gruppenMitglieder(id), guardians = gruppenGuardians(id))

/**
 * Legt eine Gruppe an oder überschreibt sie samt Mitgliederliste.
 *
 * @param gruppe Die zu speichernde Gruppe.
 * @see chatGruppe für das Lesen einer einzelnen Gruppe.
 * @see setzeGruppenStand für das isolierte Fortschreiben von Name und Kindvertretungen.
 */
fun Datenbank.setzeChatGruppe(gruppe: ChatGroup) =
    imBlock {
        // The id goes only into the copy used for the insert, so the update never rewrites the
        // key. Booleans are stored as 1 or 0, and alsGruppe reads any non-zero value as true.
        val werte = ContentValues().apply {
            put("name", gruppe.name)
            put("status", gruppe.status)
            put("is_own_member", if (gruppe.isOwnMember) 1 else 0)
            put("is_own_group_guardian", if (gruppe.isOwnGroupGuardian) 1 else 0)
            // Die eigenen Kind-IDs werden als Komma-Liste gespeichert.
            put("own_child_ids", gruppe.ownChildIds.joinToString(","))
            put("creator_identity_id", gruppe.creatorIdentityId)
            put("created_at", gruppe.createdAt)
            put("access_state", gruppe.accessState)
            put("ended_event_id", gruppe.endedEventId)
        }
        // Neue Gruppen werden eingefügt, bestehende nur in den obigen Spalten aktualisiert.
        if (!ergaenze("chat_group", ContentValues(werte).apply { put("id", gruppe.id) }))
            // Runs only when the insert added nothing, so an existing row keeps its
            // details_revision, role_visible_until_sequence, server_details_revision and
            // open_appointment; those columns change only through their own setters.
            aendere("chat_group", werte, "id = ?", gruppe.id)
        // Members are written in the same imBlock as the group row, after the row exists.
        setzeGruppenMitglieder(gruppe.id, gruppe.members)
    }

/**
 * Ersetzt Gruppenname und Kindvertretungen atomar für eine bestehende Gruppe.
 *
 * @param gruppeId Gruppe, deren Name und Kindvertretungen ersetzt werden.
 * @param name Neuer Gruppenname.
 * @param guardians Neue Liste der Kindvertretungen.
 * @param detailsRevision Revision dieses Stands.
 * @see setzeChatGruppe für das vollständige Anlegen oder Ersetzen einer Gruppe.
 */
fun Datenbank.setzeGruppenStand(
    gruppeId: String,
    name: String,
    guardians: List<GroupGuardian>,
    detailsRevision: Long,
) = imBlock {
    aendere("chat_group", ContentValues().apply {
        put("name", name)
        put("details_revision", detailsRevision)
    }, "id = ?", gruppeId)
    // Old guardians are deleted before the new list is written, so dropped ones do not survive. An
    // empty list leaves the group with none.
    entferne("group_guardian", "group_id = ?", gruppeId)
    guardians.forEachIndexed { i, g ->
        schreibe("group_guardian", ContentValues().apply {
            put("group_id", gruppeId)
            put("identity_id", g.identityId)
            put("display_name", g.displayName)
            // Each guardian row carries the revision it was written with, matching the group's
            // details_revision.
            put("details_revision", detailsRevision)
            // The zero-based list position is stored, so gruppenGuardians returns the list in the
            // order it was passed; identity_id only breaks ties.
            put("order_nr", i)
        })
    }
}

/**
 * Setzt die eigene Rolle in einer Gruppe.
 *
 * @param gruppeId Gruppe, in der die Rolle geändert wird.
 * @param isOwnGroupGuardian `true`, wenn das eigene Kind Kindvertretung geworden ist.
 * @param roleVisibleUntilSequence letzte sichtbare Folge nach der Rollenänderung.
 * @see setzeChatGruppe für das vollständige Anlegen oder Ersetzen einer Gruppe.
 */
fun Datenbank.setzeGruppenRolle(
    gruppeId: String,
    isOwnGroupGuardian: Boolean,
    roleVisibleUntilSequence: Long?,
) {
    // A single update, not wrapped in imBlock. A null sequence is stored as NULL and reads back as
    // null.
    aendere("chat_group", ContentValues().apply {
        put("is_own_group_guardian", if (isOwnGroupGuardian) 1 else 0)
        put("role_visible_until_sequence", roleVisibleUntilSequence)
    }, "id = ?", gruppeId)
}

/**
 * Setzt den vom Server gemeldeten Stand: Detailrevision und offene Ernennung.
 *
 * @param gruppeId Gruppe, deren serverseitiger Stand geschrieben wird.
 * @param serverDetailsRevision vom Server gemeldete Detailrevision.
 * @param offen offene Ernennung oder `null`.
 * @see setzeChatGruppe für das vollständige Anlegen oder Ersetzen einer Gruppe.
 * @see setzeGruppenRolle für das Setzen der eigenen Rolle.
 */
@Throws(JSONException::class)
fun Datenbank.setzeServerStand(
    gruppeId: String,
    serverDetailsRevision: Long,
    offen: OffeneErnennung?,
) {
    aendere("chat_group", ContentValues().apply {
        put("server_details_revision", serverDetailsRevision)
        // Passing null stores NULL and clears any earlier open appointment.
        put("open_appointment", offen?.let {
            // These keys must match the ones alsGruppe reads back. A renamed key makes stored
            // appointments read as null.
            JSONObject().put("appointmentId", it.appointmentId)
                .put("appointedByIdentityId", it.appointedByIdentityId)
                .put("createdAt", it.createdAt).toString()
        })
    }, "id = ?", gruppeId)
}

/**
 * Kindvertretungen einer Gruppe, nach gespeicherter Reihenfolge (`order_nr`).
 *
 * @param gruppeId Identifier der betroffenen Gruppe.
 * @return Die Kindvertretungen in gespeicherter Reihenfolge.
 * @see setzeGruppenStand für das Ersetzen dieser Liste.
 */
fun Datenbank.gruppenGuardians(gruppeId: String): List<GroupGuardian> =
    lies("SELECT identity_id, display_name FROM group_guardian WHERE group_id = ? ORDER BY order_nr, identity_id",
        gruppeId) { GroupGuardian(it.getString(0), it.getString(1)) }

/**
 * Übernimmt einen Mitgliederstand und bewahrt bereits gespeichertes Wissen:
 *  - leere Anzeigenamen werden aus dem bisherigen Eintrag ergänzt,
 *  - Austrittszeit und Austrittsereignis inaktiver Mitglieder ebenso.
 * Bisher aktive Mitglieder, die im neuen Stand fehlen, werden als ausgetreten geschrieben.
 *
 * @param gruppeId Gruppe, deren Mitgliederstand gespiegelt wird.
 * @param mitglieder Neuer Mitgliederstand.
 * @see gruppenMitglieder für das Lesen des Mitgliederstands.
 * @see setzeGruppenStand für den begleitenden Gruppenstand ohne Mitgliederstand.
 */
fun Datenbank.setzeGruppenMitglieder(gruppeId: String, mitglieder: List<GroupMember>) =
    imBlock {
        // Members are keyed by kind and id together, so the same id under two kinds counts as two
        // members.
        val bisherige = gruppenMitglieder(gruppeId).associateBy { it.memberKind to it.memberId }
        // This set marks which stored members are still present. Stored active members outside it
        // are written as Left with the current time. Members already inactive are not rewritten,
        // so their first endedAt stays.
        val eingehende = mitglieder.map { it.memberKind to it.memberId }.toSet()
        // A blank incoming name keeps the stored one, or becomes "" if there is none. An active
        // member always gets endedAt and endedEventId cleared. For an inactive member, incoming
        // values win and stored ones fill the gaps. For example, incoming endedAt null over stored
        // 1700 gives 1700.
        mitglieder.forEach { m ->
            val alt = bisherige[m.memberKind to m.memberId]
            schreibeMitglied(
                gruppeId, m.copy(
                    displayName = m.displayName.ifBlank { alt?.displayName ?: "" },
                    endedAt = if (m.aktiv) null else m.endedAt ?: alt?.endedAt,
                    endedEventId = if (m.aktiv) null else m.endedEventId ?: alt?.endedEventId))
            }
        // Bisher aktive Mitglieder, die im neuen Stand fehlen, gelten als ausgetreten.
        bisherige.values.filter { it.aktiv && (it.memberKind to it.memberId) !in eingehende }
            .forEach { m ->
                schreibeMitglied(gruppeId, m.copy(state = "Left", endedAt = System.currentTimeMillis()))
            }
    }

/**
 * Schreibt einen einzelnen Mitgliedseintrag einer Gruppe.
 *
 * @param gruppeId Gruppe, zu der das Mitglied gehört.
 * @param mitglied Zu speichernder Mitgliedseintrag.
 * @see setzeGruppenMitglieder für das gespiegelte Ersetzen des gesamten Mitgliederstands.
 * @see gruppenMitglieder für das Lesen des Mitgliederstands.
 */
fun Datenbank.schreibeMitglied(gruppeId: String, mitglied: GroupMember) {
    val werte = ContentValues().apply {
        put("group_id", gruppeId)
        // The kind is stored by enum name and read back with valueOf, so renaming a constant makes
        // stored rows unreadable.
        put("member_kind", mitglied.memberKind.name)
        put("member_id", mitglied.memberId)
        put("display_name", mitglied.displayName)
        put("joined_at", mitglied.joinedAt)
        put("state", mitglied.state)
        put("ended_at", mitglied.endedAt)
        put("ended_event_id", mitglied.endedEventId)
    }
    schreibe("chat_group_member", werte)
}

/**
 * Liest sämtliche gespeicherten Mitglieder einer Gruppe, auch ausgetretene,
 * geordnet nach Art, Beitrittszeit und ID.
 *
 * @param gruppeId Identifier der Gruppe.
 * @return Alle bekannten Mitglieder der Gruppe.
 * @see setzeGruppenMitglieder für das Ersetzen des Mitgliederstands.
 */
fun Datenbank.gruppenMitglieder(gruppeId: String): List<GroupMember> =
    lies("""
    SELECT member_kind, member_id, display_name, joined_at, state, ended_at, ended_event_id
    FROM chat_group_member WHERE group_id = ? ORDER BY member_kind, joined_at, member_id
    """, gruppeId) {
            // The isNull check keeps a missing end time as null instead of a number.
            val endedAt = if (it.isNull(5)) null else it.getLong(5)
            GroupMember(
                memberKind = GroupMemberKind.valueOf(it.getString(0)),
                memberId = it.getString(1),
                displayName = it.getString(2),
                joinedAt = it.getLong(3),
                state = it.getString(4),
                endedAt = endedAt,
                endedEventId = if (it.isNull(6)) null else it.getString(6))
    }

/**
 * Liest die Historie einer Gruppe, sortiert nach Folge, Position innerhalb der
 * Folge, Reihenfolge und ID.
 *
 * @param gruppeId Identifier der Gruppe.
 * @return Ereignisse der Gruppe in stabiler Reihenfolge.
 * @see ergaenzeGruppenEreignis für das Ablegen eines neuen Historieneintrags.
 */
fun Datenbank.gruppenEreignisse(gruppeId: String): List<GroupHistoryEvent> =
    lies("""
    SELECT id, group_id, kind, member_kind, member_id, display_name, occurred_at, order_nr,
           actor_identity_id, actor_display_name, operation_id, sequence, item_index, new_name
    FROM group_history_event WHERE group_id = ?
    ORDER BY COALESCE(sequence, 0), COALESCE(item_index, 0), order_nr, id
    """, gruppeId) {
        // In the query, events without a sequence or item index sort as 0, ahead of sequenced
        // ones; order_nr and id then break ties.
        GroupHistoryEvent(
            id = it.getString(0),
            groupId = it.getString(1),
            kind = it.getString(2),
            memberKind = GroupMemberKind.valueOf(it.getString(3)),
            memberId = it.getString(4),
            displayName = it.getString(5),
            occurredAt = it.getLong(6),
            order = it.getInt(7),
            actorIdentityId = if (it.isNull(8)) null else it.getString(8),
            actorDisplayName = if (it.isNull(9)) null else it.getString(9),
            operationId = if (it.isNull(10)) null else it.getString(10),
            sequence = if (it.isNull(11)) null else it.getLong(11),
            itemIndex = if (it.isNull(12)) null else it.getInt(12),
            newName = if (it.isNull(13)) null else it.getString(13))
    }

/**
 * Ergänzt ein Gruppenereignis in der Historie, sofern es noch nicht vorhanden ist.
 *
 * @param ereignis zu speichernder Eintrag.
 * @return `true`, wenn der Eintrag neu eingefügt wurde.
 */
fun Datenbank.ergaenzeGruppenEreignis(ereignis: GroupHistoryEvent): Boolean {
    val werte = ContentValues().apply {
        put("id", ereignis.id)
        put("group_id", ereignis.groupId)
        put("kind", ereignis.kind)
        // Stored by enum name, like member_kind in chat_group_member, and read back with valueOf.
        put("member_kind", ereignis.memberKind.name)
        put("member_id", ereignis.memberId)
        put("display_name", ereignis.displayName)
        put("occurred_at", ereignis.occurredAt)
        put("order_nr", ereignis.order)
        put("actor_identity_id", ereignis.actorIdentityId)
        put("actor_display_name", ereignis.actorDisplayName)
        put("operation_id", ereignis.operationId)
        put("sequence", ereignis.sequence)
        put("item_index", ereignis.itemIndex)
        put("new_name", ereignis.newName)
    }
    // Returns false when an event with this id is already stored, so a repeated delivery adds no
    // second entry.
    return ergaenze("group_history_event", werte)
}

/**
 * Liest eine Zeile mit den Spalten aus [GRUPPEN_SPALTEN] als Gruppe. Eine nicht
 * lesbare offene Ernennung ergibt `null`.
 */
fun alsGruppe(c: Cursor): ChatGroup = ChatGroup(
    id = c.getString(0),
    name = if (c.isNull(1)) null else c.getString(1),
    status = c.getString(2),
    members = emptyList(), // wird aus chat_group_member gefüttert
    isOwnMember = c.getInt(3) != 0,
    isOwnGroupGuardian = c.getInt(4) != 0,
    ownChildIds = c.getString(5).split(",").filter { it.isNotEmpty() },
    creatorIdentityId = c.getString(6),
    createdAt = c.getLong(7),
    accessState = c.getString(8),
    endedEventId = if (c.isNull(9)) null else c.getString(9),
    detailsRevision = c.getLong(10),
    roleVisibleUntilSequence = if (c.isNull(11)) null else c.getLong(11),
    serverDetailsRevision = c.getLong(12),
    openAppointment = if (c.isNull(13)) null else runCatching {
        // A malformed JSON string or a missing key yields a null appointment instead of failing
        // the read of the whole group.
        val o = JSONObject(c.getString(13))
        OffeneErnennung(
            o.getString("appointmentId"),
            o.getString("appointedByIdentityId"),
            o.getLong("createdAt"))
    }.getOrNull())

/**
 * Gemerkte Absendernamen einer Gruppe.
 *
 * @param gruppeId Identifier der Gruppe.
 * @return Anzeigenamen je Absender-Identität in dieser Gruppe.
 * @see merkeGruppenAbsender für das Merken eines Namens.
 */
fun Datenbank.gruppenAbsenderNamen(gruppeId: String): Map<String, String> =
    lies("SELECT identity_id, display_name FROM group_sender WHERE group_id = ?",
        gruppeId) { it.getString(0) to it.getString(1) }.toMap()

/**
 * Merkt sich den Anzeigenamen eines Absenders in einer Gruppe.
 *
 * @param gruppeId Identifier der Gruppe.
 * @param identityId Identifier des Absenders.
 * @param displayName Anzeigename des Absenders.
 * @see gruppenAbsenderNamen für das Lesen der gemerkten Namen.
 */
fun Datenbank.merkeGruppenAbsender(gruppeId: String, identityId: String, displayName: String) {
    Namensmeldungen.merkeAbsender(alsSql(), gruppeId, identityId, displayName)
}
