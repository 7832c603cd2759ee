/*
 * Stores and reads a child profile's persisted state through one `Datenbank`. Rules and the
 * reported version sit in single rows with id 1; guardian chats and child contacts have their own
 * tables. Messages, submissions, confirmations and groups go through top-level functions that
 * receive the same `db`. Reads of single rows fall back to defaults when nothing is stored. Writes
 * that touch several tables or rows run inside `db.imBlock`.
 */
package de.garvadex.core.db

import android.content.ContentValues

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupGuardian
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.daten.SendVoice
import de.garvadex.core.protokoll.Nutzlast

import org.json.JSONException

class ProfilAblage(private val db: Datenbank) {
    /**
     * Built on the same database; `kindkontakte` uses it to look up display names and the
     * separating person's name for each group.
     */
    val gespraeche = Kontaktgespraeche(db)

    /**
     * Integer columns count as true when non-zero. The enum columns go through `valueOf`, so a
     * stored text that is no constant name throws `IllegalArgumentException`. `Rules.startwert` is
     * returned when `liesEines` yields null.
     */
    fun rules(): Rules = db.liesEines(
        "SELECT read_along, media_control, send_media, send_voice, save_to_device FROM profile_state WHERE id = 1",
        emptyArray(),
    ) {
        Rules(
            readAlong = it.getInt(0) != 0,
            mediaControl = it.getInt(1) != 0,
            sendImagesAndVideos = SendMedia.valueOf(it.getString(2)),
            sendVoice = SendVoice.valueOf(it.getString(3)),
            saveToDevice = it.getInt(4) != 0,
        )
    } ?: Rules.startwert

    /** Revision des zuletzt gesicherten Zustands (0, bevor je einer gesichert wurde). */
    fun stateRevision(): Long =
        db.liesEines("SELECT state_revision FROM profile_state WHERE id = 1", emptyArray()) {
            it.getLong(0)
        } ?: 0L

    /**
     * The default argument is evaluated at call time from the stored row, so a call without a
     * revision keeps the current one. Booleans are written as 1 or 0 and enums by name, matching
     * what `rules()` reads back.
     */
    fun setzeRules(rules: Rules, stateRevision: Long = stateRevision()) {
        db.schreibe("profile_state", ContentValues().apply {
            put("id", 1)
            put("read_along", if (rules.readAlong) 1 else 0)
            put("media_control", if (rules.mediaControl) 1 else 0)
            put("send_media", rules.sendImagesAndVideos.name)
            put("send_voice", rules.sendVoice.name)
            put("save_to_device", if (rules.saveToDevice) 1 else 0)
            put("state_revision", stateRevision)
        })
    }

    /** Zuletzt gemeldete Version (null, solange keine gemeldet wurde). */
    fun gemeldeteVersion(): Int? = db.liesEines(
        "SELECT version_code FROM reported_version WHERE id = 1",
        emptyArray(),
    ) {
        it.getInt(0)
    }

    /**
     * Returns an empty string both when no row exists and when the column holds null.
     */
    fun gemeldeteInstallation(): String = db.liesEines(
        "SELECT installation_id FROM reported_version WHERE id = 1",
        emptyArray(),
    ) {
        it.getString(0)
    }.orEmpty()

    /**
     * Version and installation are always written together into row 1, so both describe the same
     * report.
     */
    fun setzeGemeldeteVersion(versionCode: Int, installationId: String) {
        db.schreibe("reported_version", ContentValues().apply {
            put("id", 1)
            put("version_code", versionCode)
            put("installation_id", installationId)
        })
    }

    /**
     * Ordering by `since`, then identity, then chat gives a stable order even when several chats
     * share a start time. The three end columns stay null for chats that have not ended.
     */
    fun guardians(): List<GuardianContact> = db.lies(
        """
        SELECT identity_id, display_name, chat_id, guardianship_id, identity_display_name,
               state, ended_at, ended_operation_id, ended_sequence
        FROM guardian_chat ORDER BY since, identity_id, chat_id
        """,
        emptyArray(),
    ) {
        GuardianContact(
            identityId = it.getString(0),
            displayName = it.getString(1),
            chatId = it.getString(2),
            guardianshipId = it.getString(3),
            identityDisplayName = it.getString(4),
            state = it.getString(5),
            endedAt = if (it.isNull(6)) null else it.getLong(6),
            endedOperationId = if (it.isNull(7)) null else it.getString(7),
            endedSequence = if (it.isNull(8)) null else it.getLong(8),
        )
    }

    /**
     * Loads every guardian chat and scans the list, so the cost grows with the number of stored
     * chats.
     */
    fun guardianZuChat(chatId: String): GuardianContact? =
        guardians().firstOrNull { it.chatId == chatId }

    fun setzeGuardian(kontakt: GuardianContact, since: Long = System.currentTimeMillis()) {
        // A chat marked as deleted is never written again, whatever the incoming data says.
        if (kontakt.chatId.isNotBlank() && Chatloeschung.istGeloescht(alsSql(db), kontakt.chatId)) {
            return
        }
        val aktuelle = guardians()
        // With a blank chat id the call can only fill in an existing open chat; with no such chat
        // nothing is written.
        val bestehender = if (kontakt.chatId.isBlank()) {
            // Ohne Chat-Kennung kommt nur ein nicht beendeter Chat derselben
            // Person in Frage.
            aktuelle.firstOrNull { it.identityId == kontakt.identityId && !it.beendet }
                ?: return
        } else {
            // Here `bestehender` may be null, which means a new guardian chat is created.
            aktuelle.firstOrNull { it.chatId == kontakt.chatId }
        }
        // A chat id already bound to a different identity is left untouched.
        if (bestehender != null && bestehender.identityId != kontakt.identityId) return
        // The stored start time wins over the argument. For example, a stored `since` of 1000
        // stays 1000 even if the call passes 5000.
        val sinceBewahrt = bestehender?.let {
            db.liesEines("SELECT since FROM guardian_chat WHERE chat_id = ?", arrayOf(it.chatId)) {
                it.getLong(0)
            }
        } ?: since
        db.schreibe("guardian_chat", ContentValues().apply {
            // Each blank field in `kontakt` keeps the stored value, or becomes empty text for a
            // new row.
            put("chat_id", kontakt.chatId.ifBlank { bestehender?.chatId.orEmpty() })
            put("identity_id", kontakt.identityId)
            put("display_name", kontakt.displayName.ifBlank { bestehender?.displayName.orEmpty() })
            put(
                "identity_display_name",
                kontakt.identityDisplayName.ifBlank {
                    bestehender?.identityDisplayName.orEmpty()
                },
            )
            put(
                "guardianship_id",
                kontakt.guardianshipId.ifBlank { bestehender?.guardianshipId.orEmpty() },
            )
            put("since", sinceBewahrt)
            // State and end fields always come from the stored row, never from `kontakt`. A new
            // chat starts as "Active" with null end fields, so this method cannot end or reopen a
            // chat.
            put("state", bestehender?.state ?: "Active")
            put("ended_at", bestehender?.endedAt)
            put("ended_operation_id", bestehender?.endedOperationId)
            put("ended_sequence", bestehender?.endedSequence)
        })
    }

    /** Markiert den Chat als beendet. */
    fun beendeGuardian(
        chatId: String,
        endetAt: Long,
        operationId: String,
        sequence: Long,
        anzeigename: String,
        eigeneKennung: String,
    ) {
        // Both updates run in one block, so the chat's end and the marking of its messages happen
        // together.
        db.imBlock {
            val kontakt = guardianZuChat(chatId) ?: return@imBlock
            // Ist der Hinweis schon empfangen, bleibt der Eintrag unverändert.
            if (kontakt.hinweisEmpfangen) return@imBlock
            // The chosen case: `state` becomes "Ended" and the end's time, operation and sequence
            // are recorded.
            db.aendere(
                "guardian_chat",
                ContentValues().apply {
                    put("state", "Ended")
                    put("ended_at", endetAt)
                    put("ended_operation_id", operationId)
                    put("ended_sequence", sequence)
                    // A blank name keeps the display name already stored.
                    if (anzeigename.isNotBlank()) put("display_name", anzeigename)
                },
                "chat_id = ?",
                chatId,
            )
            // Eigene Nachrichten, die noch nicht eingereicht sind oder erst nach
            // dem Ende angenommen wurden, gelten als nicht gesendet.
            db.aendere(
                "message",
                ContentValues().apply { put("state", "NotSent") },
                "chat_id = ? AND sender_identity_id = ? AND " +
                    "((state = 'Pending' AND NOT EXISTS" +
                    " (SELECT 1 FROM outgoing_submission o WHERE o.chat_id = message.chat_id AND o.message_id = message.id))" +
                    " OR (state <> 'Pending' AND accepted_sequence IS NOT NULL AND accepted_sequence > ?))",
                chatId,
                eigeneKennung,
                sequence,
            )
        }
    }

    /**
     * The next methods hand `db` to top-level functions of the same names; this class adds nothing
     * to them.
     */
    fun offeneEinreichung(chatId: String, messageId: String): String? =
        offeneEinreichung(db, chatId, messageId)

    fun merkeEinreichung(chatId: String, messageId: String, submissionId: String) =
        merkeEinreichung(db, chatId, messageId, submissionId)

    fun erledigeEinreichung(chatId: String, messageId: String) =
        erledigeEinreichung(db, chatId, messageId)

    fun merkeBestaetigung(bestaetigung: OffeneBestaetigung) =
        merkeBestaetigung(db, bestaetigung)

    fun offeneBestaetigungen(): List<OffeneBestaetigung> =
        offeneBestaetigungen(db)

    fun erledigeBestaetigung(chatId: String, messageId: String) =
        erledigeBestaetigung(db, chatId, messageId)

    /**
     * Message and confirmation are written in one block; with a null confirmation only the message
     * is stored.
     */
    fun setzeNachrichtMitBestaetigung(nachricht: Message, bestaetigung: OffeneBestaetigung?) =
        db.imBlock {
            setzeNachricht(db, nachricht)
            bestaetigung?.let { merkeBestaetigung(db, it) }
        }

    fun nachrichten(chatId: String): List<Message> = nachrichten(db, chatId)

    fun setzeNachricht(nachricht: Message) = setzeNachricht(db, nachricht)

    fun nachricht(chatId: String, id: String): Message? = nachricht(db, chatId, id)

    fun wartende(): List<Message> = wartende(db)

    /** Alle Kindkontakte, ältester zuerst. */
    fun kindkontakte(eigenesKindId: String): List<Kinderkontakt> = db.lies(
        """
        SELECT contact_id, peer_child_id, chat_id, group_id, state, created_at, separated_at, peer_profiles, separation_kind
        FROM kindkontakt ORDER BY created_at
        """,
        emptyArray(),
    ) { c ->
        val gruppenId = c.getString(3)!!
        // Anzeigenamen kommen aus dem Gespräch der Gruppe.
        val gespraech = gespraeche.gespraech(gruppenId)
        // The peer name is looked up by peer child id in the group's conversation and is empty
        // when none exists. `peer_profiles` is split on commas with blanks dropped, so "a,,b"
        // gives [a, b] and an empty column gives an empty list.
        Kinderkontakt(
            contactId = c.getString(0),
            eigenesKindId = eigenesKindId,
            peerChildId = c.getString(1),
            peerDisplayName = gespraech?.name(c.getString(1)).orEmpty(),
            chatId = c.getString(2),
            groupId = gruppenId,
            state = c.getString(4),
            createdAt = c.getLong(5),
            separatedAt = if (c.isNull(6)) null else c.getLong(6),
            separatedByName = gespraech?.separatedByName.orEmpty(),
            peerProfileIds = c.getString(7).split(',').filter { it.isNotBlank() },
            separationKind = if (c.isNull(8)) null else c.getString(8),
        )
    }

    /** Ersetzt alle Kindkontakte durch [kontakte]; Kontakte gelöschter Chats werden übergangen. */
    fun setzeKindkontakte(kontakte: List<Kinderkontakt>) {
        // Everything runs in one block. The set of deleted chats is read once, then all rows are
        // removed with "1 = 1", and the kept contacts are inserted afresh.
        db.imBlock {
            val sql = alsSql(db)
            val geloeschte = Chatloeschung.geloeschte(sql)
            db.entferne("kindkontakt", "1 = 1")
            kontakte.forEach { kontakt ->
                // Gelöschte Chats bleiben gelöscht.
                if (kontakt.chatId in geloeschte) return@forEach
                // These side effects run only for contacts that are actually stored, since deleted
                // chats were skipped above.
                if (!kontakt.verbunden) Trennungsende.nichtGesendet(sql, kontakt.chatId)
                if (kontakt.nestVerlassen) Nestende.peerWartetNichtMehr(sql, kontakt.chatId)
                db.schreibe("kindkontakt", ContentValues().apply {
                    put("contact_id", kontakt.contactId)
                    put("peer_child_id", kontakt.peerChildId)
                    put("chat_id", kontakt.chatId)
                    put("group_id", kontakt.groupId)
                    put("state", kontakt.state)
                    put("created_at", kontakt.createdAt)
                    // `separated_at` is only put when set, while `separation_kind` is put even
                    // when null.
                    kontakt.separatedAt?.let { put("separated_at", it) }
                    // Joined with commas as the reverse of the split in `kindkontakte`; an id
                    // containing a comma would not read back as one id.
                    put("peer_profiles", kontakt.peerProfileIds.joinToString(","))
                    put("separation_kind", kontakt.separationKind)
                })
            }
        }
    }

    /** Stand aus [Nestende]. */
    fun nestStand(): Nestende.Stand = Nestende.stand(alsSql(db))

    /** Ereignisse je Chat-Kennung aus [Nestende]. */
    fun nestEreignisse(): Map<String, Long> = Nestende.chatEreignisse(alsSql(db))

    /**
     * The group methods below forward to top-level functions with this class's `db`, and their
     * Boolean results are returned unchanged.
     */
    fun gruppen(): List<ChatGroup> = chatGruppen(db)

    fun gruppe(id: String): ChatGroup? = chatGruppe(db, id)

    fun setzeGruppe(gruppe: ChatGroup) = setzeChatGruppe(db, gruppe)

    fun gruppenEreignisse(gruppeId: String): List<GroupHistoryEvent> =
        gruppenEreignisse(db, gruppeId)

    fun gruppenAbsenderNamen(gruppeId: String): Map<String, String> =
        gruppenAbsenderNamen(db, gruppeId)

    fun merkeGruppenAbsender(gruppeId: String, identityId: String, displayName: String) =
        merkeGruppenAbsender(db, gruppeId, identityId, displayName)

    fun ergaenzeGruppenEreignis(ereignis: GroupHistoryEvent): Boolean =
        ergaenzeGruppenEreignis(db, ereignis)

    /**
     * Passes the group-details change together with its sequence, item index and acceptance time;
     * the result is whatever the top-level function returns.
     */
    fun uebernimmStand(
        gruppe: ChatGroup,
        ereignis: Nutzlast.GroupDetailsChanged,
        sequence: Long,
        itemIndex: Int,
        angenommenAt: Long,
        eigen: EigeneZugehoerigkeit,
    ): Boolean = uebernimmStand(db, gruppe, ereignis, sequence, itemIndex, angenommenAt, eigen)

    fun uebernimmStandAusDaten(
        gruppeId: String,
        name: String,
        guardians: List<GroupGuardian>,
        detailsRevision: Long,
        eigen: EigeneZugehoerigkeit,
    ): Boolean = uebernimmStandAusDaten(db, gruppeId, name, guardians, detailsRevision, eigen)

    /**
     * Passes null as the fourth argument and lets the declared `JSONException` propagate to the
     * caller.
     */
    @Throws(JSONException::class)
    fun setzeServerStand(gruppeId: String, serverDetailsRevision: Long) {
        setzeServerStand(db, gruppeId, serverDetailsRevision, null)
    }

    fun uebernimmBeitritt(
        gruppe: ChatGroup,
        ereignis: Nutzlast.GroupMembersJoined,
        sequence: Long,
        itemIndex: Int,
        angenommenAt: Long,
        eigen: EigeneZugehoerigkeit,
    ): Boolean = uebernimmBeitritt(db, gruppe, ereignis, sequence, itemIndex, angenommenAt, eigen)

    /**
     * `nestVerlassen` defaults to false, so callers only set it when the departure also leaves the
     * nest.
     */
    fun uebernimmAustritt(
        gruppe: ChatGroup,
        operationId: String,
        memberKind: GroupMemberKind,
        memberId: String,
        memberDisplayName: String,
        actorIdentityId: String?,
        actorDisplayName: String?,
        sequence: Long,
        itemIndex: Int,
        angenommenAt: Long,
        eigen: EigeneZugehoerigkeit,
        nestVerlassen: Boolean = false,
    ): Boolean = uebernimmAustritt(
        db, gruppe, operationId, memberKind, memberId, memberDisplayName, actorIdentityId,
        actorDisplayName, sequence, itemIndex, angenommenAt, eigen, nestVerlassen,
    )
}
