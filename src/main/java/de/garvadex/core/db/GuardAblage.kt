/*
 * Stores and reads the guardian app's local state through one Datenbank connection. Most functions
 * map a table's columns by index into a data class, and the setze, ergaenze and merke functions
 * write an object's fields back as ContentValues. A Child is built from its child row plus its
 * rule log, device profiles and guardian chats, so kinder() and the lookups built on it run
 * several queries per child. Some areas go to helper objects that share the same db, and the
 * group, message and submission calls forward to package-level functions that take db. The
 * identity, group draft and redemption draft each live in a single row with id 1.
 */
package de.garvadex.core.db

import android.content.ContentValues
import android.database.Cursor

import de.garvadex.core.daten.AusstehendeAenderung
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.ChildDeviceInfo
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.EinloeseErgebnis
import de.garvadex.core.daten.EinloesePhase
import de.garvadex.core.daten.Einloesevorgang
import de.garvadex.core.daten.GroupGuardian
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GruppenEntwurf
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.Kontaktcode
import de.garvadex.core.daten.Kontaktvorgang
import de.garvadex.core.daten.LokalesLoesen
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.OffeneErnennung
import de.garvadex.core.daten.RuleChange
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.daten.SendVoice
import de.garvadex.core.daten.VorbereiteteAufnahmeLokal
import de.garvadex.core.protokoll.Einladungen
import de.garvadex.core.protokoll.Nutzlast

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistenz der Eltern-App.
 */
class GuardAblage(private val db: Datenbank) {

    // Abgespaltene Teilbereiche nutzen dieselbe Verbindung;
    // aussen bleibt eine einzige Ablage.
    val gespraeche = Kontaktgespraeche(db)
    /**
     * raeumeKindAb calls feed.vergiss with the child id and its time value, after the child's own
     * rows are deleted inside the same imBlock.
     */
    val feed = FeedAblage(db)
    val beitritt = BeitrittAblage(db)
    val stand = StandAblage(db)
    val pruefungen = Medienpruefungen(db)

    // --- Geräte-Identität ---

    fun self(): GuardianSelf? = db.liesEines("SELECT identity_id, device_id, display_name, recovery_acknowledged_at FROM guardian_self WHERE id = 1", emptyArray()) {
        // Reads the single row with id 1 that setzeSelf writes. The acknowledgement column is
        // checked with isNull first, so a missing acknowledgement stays null.
        GuardianSelf(it.getString(0), it.getString(1), it.getString(2), if (it.isNull(3)) null else it.getLong(3))
    }

    /**
     * Sets id to 1, the row that self() reads back.
     */
    fun setzeSelf(self: GuardianSelf) = db.schreibe("guardian_self", ContentValues().apply {
        put("id", 1); put("identity_id", self.identityId); put("device_id", self.deviceId)
        put("display_name", self.displayName); put("recovery_acknowledged_at", self.recoveryCodeAcknowledgedAt)
    })

    // --- Kinder ---

    fun kinder(): List<Child> = db.lies(
        """
        SELECT id, name, guardian_name_override, supervision_group_id, chat_id, state_revision,
               read_along, media_control, send_media, send_voice, created_at,
               guardian_feed_group_id, save_to_device
        FROM child ORDER BY created_at
        """,
        emptyArray(),
    ) { c ->
        Child(
            id = c.getString(0), name = c.getString(1),
            guardianDisplayNameOverride = if (c.isNull(2)) null else c.getString(2),
            supervisionGroupId = c.getString(3),
            guardianFeedGroupId = if (!c.isNull(11)) c.getString(11) else null,
            chatId = c.getString(4), stateRevision = c.getLong(5),
            rules = Rules(
                readAlong = c.getInt(6) != 0, mediaControl = c.getInt(7) != 0,
                sendImagesAndVideos = SendMedia.valueOf(c.getString(8)),
                sendVoice = SendVoice.valueOf(c.getString(9)),
                saveToDevice = c.getInt(12) != 0,
            ),
            ruleChanges = emptyList(), profiles = emptyList(), guardianContacts = emptyList(),
            createdAt = c.getLong(10),
        )
    }.map { it.copy(ruleChanges = protokoll(it.id), profiles = profile(it.id),
        guardianContacts = guardianKontakte(it.id)) }

    /**
     * Loads every child with its rule log, profiles and guardian contacts, then filters in memory.
     * Returns null when no id matches.
     */
    fun kind(id: String): Child? = kinder().firstOrNull { it.id == id }

    // --- Kinderkonten: Kontaktcodes und laufende Kontaktvorgänge ---

    fun kontaktcodes(childId: String): List<Kontaktcode> = db.lies(
        "SELECT code_hash, child_id, code, created_at, expires_at FROM kontaktcode WHERE child_id = ? ORDER BY created_at DESC",
        arrayOf(childId),
    ) { c ->
        Kontaktcode(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4))
    }

    /**
     * codeHash is the key that verwirfKontaktcode deletes by. childAccountId is stored as
     * child_id, which raeumeKindAb uses to drop all codes of a child.
     */
    fun setzeKontaktcode(code: Kontaktcode) = db.schreibe("kontaktcode", ContentValues().apply {
        put("code_hash", code.codeHash); put("child_id", code.childAccountId)
        put("code", code.code); put("created_at", code.createdAt); put("expires_at", code.expiresAt)
    })

    fun verwirfKontaktcode(codeHash: String) {
        db.entferne("kontaktcode", "code_hash = ?", codeHash)
    }

    /**
     * operation_id breaks ties between rows with the same created_at, so operations created at the
     * same time come back in a stable order.
     */
    fun kontaktvorgaenge(): List<Kontaktvorgang> = db.lies(
        "SELECT operation_id, kind, child_id, code, created_at, peer_name, peer_child_id, contact_id, reason, request, state FROM kontaktvorgang ORDER BY created_at, operation_id",
        emptyArray(),
    ) { c ->
        Kontaktvorgang(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
            c.getLong(4), c.getString(5), c.getString(6), c.getString(7),
            c.getString(8), c.getString(9), c.getString(10))
    }

    /**
     * Scans the full list from kontaktvorgaenge. Returns null if no operation matches.
     */
    fun kontaktvorgang(operationId: String): Kontaktvorgang? =
        kontaktvorgaenge().firstOrNull { it.operationId == operationId }

    /**
     * All eleven columns are written from the object, including state. kontaktvorgangAngenommen
     * later changes only the state column.
     */
    fun setzeKontaktvorgang(vorgang: Kontaktvorgang) = db.schreibe("kontaktvorgang", ContentValues().apply {
        put("operation_id", vorgang.operationId); put("kind", vorgang.kind)
        put("child_id", vorgang.childId); put("code", vorgang.code)
        put("created_at", vorgang.createdAt); put("peer_name", vorgang.peerName)
        put("peer_child_id", vorgang.peerChildId); put("contact_id", vorgang.contactId)
        put("reason", vorgang.reason); put("request", vorgang.request)
        put("state", vorgang.state)
    })

    /** Setzt den Kontaktvorgang in den Zustand "Preparing". */
    fun kontaktvorgangAngenommen(operationId: String) = db.aendere(
        "kontaktvorgang",
        ContentValues().apply { put("state", "Preparing") },
        "operation_id = ?", operationId,
    )

    /**
     * Deletes by operation id only. raeumeKindAb instead removes a child's own operations and the
     * Connect requests aimed at that child.
     */
    fun verwirfKontaktvorgang(operationId: String) {
        db.entferne("kontaktvorgang", "operation_id = ?", operationId)
    }

    // --- Kinderkontakte und Kontaktgespräche ---

    fun kinderkontakte(kindId: String): List<Kinderkontakt> = db.lies(
        """
        SELECT k.contact_id, k.child_id, k.peer_child_id, k.chat_id, k.group_id, k.state, k.created_at,
               k.separated_at, g.child_a_id, g.child_a_name, g.child_b_id, g.child_b_name, g.separated_by_name,
               k.peer_profiles, k.separation_kind
        FROM kinderkontakt k LEFT JOIN kontaktgespraech g ON g.group_id = k.group_id
        WHERE k.child_id = ?
        ORDER BY k.created_at
        """,
        arrayOf(kindId),
    ) { c -> kinderkontaktAus(c) }

    /** Alle Kinderkontakte über alle Kinder. */
    fun alleKinderkontakte(): List<Kinderkontakt> =
        kinder().flatMap { kinderkontakte(it.id) }

    /**
     * Builds on alleKinderkontakte, so it reads every child and each child's contacts before
     * filtering. A contact held by two children appears once per child.
     */
    fun kinderkontakteZuChat(chatId: String): List<Kinderkontakt> =
        alleKinderkontakte().filter { it.chatId == chatId }

    /**
     * Same full scan as kinderkontakteZuChat, filtered by group id instead of chat id.
     */
    fun kinderkontakteZuGruppe(gruppeId: String): List<Kinderkontakt> =
        alleKinderkontakte().filter { it.groupId == gruppeId }

    /**
     * Maps one row of the join in kinderkontakte, so the column indexes here must follow that
     * SELECT's order.
     */
    private fun kinderkontaktAus(c: Cursor): Kinderkontakt {
        // text turns NULL into an empty string. The LEFT JOIN yields NULL when no kontaktgespraech
        // row exists for the group.
        fun text(i: Int): String = if (c.isNull(i)) "" else c.getString(i)
        val peer = c.getString(2)
        // Der Name des Gegenübers kommt aus dem Kontaktgespräch; fehlt er dort,
        // aus dem eigenen Kind, sonst bleibt er leer.
        val gespraechsname = when (peer) {
            // If the peer is child A of the conversation, child A's stored name is used.
            text(8) -> text(9)
            // Example: peer 'k2' with child_b_id 'k2' takes child_b_name. A peer matching neither
            // id gives "", which ifBlank turns into null.
            text(10) -> text(11)
            else -> ""
        }.ifBlank { null }
        // The name falls back from the conversation name, to the name of a local child with the
        // peer's id via kind(), to "". peer_profiles is split on commas with blanks dropped, so an
        // empty column gives an empty list. A blank separation_kind becomes null.
        return Kinderkontakt(
            c.getString(0), c.getString(1), peer,
            gespraechsname ?: kind(peer)?.name ?: "",
            c.getString(3), c.getString(4), c.getString(5), c.getLong(6),
            if (c.isNull(7)) null else c.getLong(7),
            text(12),
            text(13).split(',').filter { it.isNotBlank() },
            text(14).ifBlank { null },
        )
    }

    /** Setzt die Kontaktliste des Kindes vollständig durch. */
    fun setzeKinderkontakte(kindId: String, kontakte: List<Kinderkontakt>) = db.imBlock {
        // Every contact row of the child is deleted first, so contacts missing from the list are
        // gone afterwards. An empty list clears all of the child's contacts.
        db.entferne("kinderkontakt", "child_id = ?", kindId)
        kontakte.forEach { k ->
            db.schreibe("kinderkontakt", ContentValues().apply {
                // child_id comes from the kindId argument, not from k, so every row is stored
                // under this child.
                put("contact_id", k.contactId); put("child_id", kindId)
                put("peer_child_id", k.peerChildId); put("chat_id", k.chatId)
                put("group_id", k.groupId); put("state", k.state)
                put("created_at", k.createdAt)
                // separated_at is put only when present; otherwise the column is left out of the
                // ContentValues.
                k.separatedAt?.let { put("separated_at", it) }
                // Profile ids are joined with commas, and kinderkontaktAus splits on the same
                // character. An id must not contain a comma for the round trip to hold.
                put("peer_profiles", k.peerProfileIds.joinToString(","))
                put("separation_kind", k.separationKind)
            })
        }
    }

    /**
     * Forwards to Kontaktgespraeche and returns its Boolean unchanged.
     */
    fun setzeNestVerlassen(gruppeId: String, operationId: String, zeitpunkt: Long): Boolean =
        gespraeche.setzeNestVerlassen(gruppeId, operationId, zeitpunkt)

    /**
     * Forwards the names of both children in the conversation to Kontaktgespraeche.
     */
    fun setzeKontaktnamen(gruppeId: String, childAId: String, childAName: String, childBId: String, childBName: String) =
        gespraeche.setzeNamen(gruppeId, childAId, childAName, childBId, childBName)

    /**
     * Forwards the display name of whoever ended the contact to Kontaktgespraeche.
     */
    fun setzeGetrenntVon(gruppeId: String, anzeigename: String) =
        gespraeche.setzeGetrenntVon(gruppeId, anzeigename)

    /**
     * Both lookups load all children. The first child in created_at order whose group id matches
     * is returned; otherwise the result is null.
     */
    fun kindZuGruppe(gruppeId: String): Child? = kinder().firstOrNull { it.supervisionGroupId == gruppeId }
    fun kindZuFeedGruppe(gruppeId: String): Child? = kinder().firstOrNull { it.guardianFeedGroupId == gruppeId }

    /** Ordnet einen Chat der Elternkontakte seinem Kind zu. */
    fun kindZuChat(chatId: String): Child? =
        kinder().firstOrNull { kind -> kind.guardianContacts.any { it.chatId == chatId } }

    /**
     * Writes only the child row. Rule changes, profiles and guardian contacts are stored through
     * ergaenzeProtokoll, ergaenzeProfil and setzeGuardianKontakt.
     */
    fun setzeKind(kind: Child) = db.schreibe("child", ContentValues().apply {
        put("id", kind.id); put("name", kind.name)
        put("guardian_name_override", kind.guardianDisplayNameOverride)
        put("supervision_group_id", kind.supervisionGroupId)
        put("guardian_feed_group_id", kind.guardianFeedGroupId)
        put("chat_id", kind.chatId); put("state_revision", kind.stateRevision)
        // Booleans are stored as 1 or 0, and kinder() reads them back with != 0.
        put("read_along", if (kind.rules.readAlong) 1 else 0)
        put("media_control", if (kind.rules.mediaControl) 1 else 0)
        // Enums are stored by name and parsed with valueOf in kinder(). Renaming a SendMedia or
        // SendVoice constant makes rows that are already stored unreadable, because valueOf throws
        // on unknown names.
        put("send_media", kind.rules.sendImagesAndVideos.name)
        put("send_voice", kind.rules.sendVoice.name)
        put("save_to_device", if (kind.rules.saveToDevice) 1 else 0)
        put("created_at", kind.createdAt)
    })

    /**
     * Profiles come back in pairing order, oldest first.
     */
    private fun profile(kindId: String): List<ChildProfileRef> =
        db.lies(
            "SELECT identity_id, device_id, paired_at FROM child_profile WHERE child_id = ? ORDER BY paired_at",
            arrayOf(kindId),
        ) { c -> ChildProfileRef(c.getString(0), c.getString(1), c.getLong(2)) }

    /**
     * raeumeKindAb later reads the stored device ids from these rows to delete the matching
     * child_device_info rows.
     */
    fun ergaenzeProfil(kindId: String, profil: ChildProfileRef) =
        db.schreibe("child_profile", ContentValues().apply {
            put("child_id", kindId); put("identity_id", profil.identityId)
            put("device_id", profil.deviceId); put("paired_at", profil.pairedAt)
        })

    // --- Elternkommunikation ---

    private fun guardianKontakte(kindId: String): List<GuardianContact> = db.lies(
        """
        SELECT identity_id, display_name, chat_id, guardianship_id, identity_display_name,
               state, ended_at, ended_operation_id, ended_sequence
        FROM guardian_chat WHERE child_id = ? ORDER BY identity_id, chat_id
        """,
        arrayOf(kindId),
    ) { c -> kontaktAus(c) }

    /**
     * Merges the incoming contact with the stored row for the same chat. Blank text fields fall
     * back to the stored values. State and end fields always come from the stored row, or Active
     * for a new chat, so this method never ends or reopens a contact.
     */
    fun setzeGuardianKontakt(kindId: String, kontakt: GuardianContact) {
        // Ohne Chat-Kennung gilt der aktive Kontakt derselben Identität;
        // fehlt dieser, bleibt der Eintrag ohne Wirkung.
        val kontakte = guardianKontakte(kindId)
        // Example: chatId '' for identity 'g1' with an active chat 'c7' resolves to c7. If g1 has
        // only ended chats, the call returns without writing.
        val bestehend = if (kontakt.chatId.isBlank()) {
            kontakte.firstOrNull { it.identityId == kontakt.identityId && !it.beendet } ?: return
        } else kontakte.firstOrNull { it.chatId == kontakt.chatId }
        // Ein Chat gehört genau einer Elternidentität. Ein abweichender Eintrag
        // darf den bestehenden Kontakt nicht überschreiben.
        if (bestehend != null && bestehend.identityId != kontakt.identityId) return
        // A nonblank chatId without a stored row creates a new Active contact with no end data.
        db.schreibe("guardian_chat", ContentValues().apply {
            put("chat_id", kontakt.chatId.ifBlank { bestehend?.chatId ?: "" }); put("child_id", kindId)
            put("identity_id", kontakt.identityId)
            put("display_name", kontakt.displayName.ifBlank { bestehend?.displayName ?: "" })
            put("identity_display_name", kontakt.identityDisplayName.ifBlank { bestehend?.identityDisplayName ?: "" })
            put("guardianship_id", kontakt.guardianshipId.ifBlank { bestehend?.guardianshipId ?: "" })
            put("state", bestehend?.state ?: "Active")
            put("ended_at", bestehend?.endedAt)
            put("ended_operation_id", bestehend?.endedOperationId)
            put("ended_sequence", bestehend?.endedSequence)
        })
    }

    /** Beendet einen Elternkontakt, ohne den Chat zu löschen. */
    fun beendeGuardianKontakt(
        kindId: String,
        chatId: String,
        endetAt: Long,
        operationId: String? = null,
        sequence: Long? = null,
        anzeigename: String? = null,
    ) {
        // An unknown chat writes nothing.
        val kontakt = guardianKontakte(kindId).firstOrNull { it.chatId == chatId } ?: return
        // Ein Kontakt mit empfangenem Hinweis bleibt unverändert; ein bereits
        // beendeter wird nur mit Vorgangskennung erneut geschrieben.
        if (kontakt.hinweisEmpfangen || (kontakt.beendet && operationId == null)) return
        // Only the columns put here change. Optional arguments left null keep their stored values,
        // so a repeat call with an operation id but no sequence keeps the old ended_sequence.
        // Example: an Ended contact with operationId null returns early, while the same call with
        // 'op9' rewrites ended_at.
        db.aendere("guardian_chat", ContentValues().apply {
            put("state", "Ended")
            put("ended_at", endetAt)
            if (operationId != null) put("ended_operation_id", operationId)
            if (sequence != null) put("ended_sequence", sequence)
            // Ein nicht leerer Anzeigename wird im selben Schreibzugriff übernommen.
            anzeigename?.takeIf { it.isNotBlank() }?.let { put("display_name", it) }
        }, "chat_id = ?", chatId)
    }

    /**
     * Column order matches the SELECT in guardianKontakte. The three end fields stay null when
     * their columns are NULL.
     */
    private fun kontaktAus(c: Cursor) = GuardianContact(
        c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
        c.getString(5), if (c.isNull(6)) null else c.getLong(6),
        if (c.isNull(7)) null else c.getString(7),
        if (c.isNull(8)) null else c.getLong(8),
    )

    /**
     * Lists all guardianship endings, oldest first, across every child.
     */
    fun loesungen(): List<LokalesLoesen> = db.lies(
        "SELECT operation_id, child_id, request, state, created_at FROM guardianship_ending ORDER BY created_at",
        emptyArray(),
    ) { c -> LokalesLoesen(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4)) }

    fun loesen(operationId: String): LokalesLoesen? = loesungen().firstOrNull { it.operationId == operationId }

    /**
     * Skips rows in state Cleaned, which raeumeKindAb sets as its last step. After a finished
     * cleanup this returns null unless the child has another ending in a different state.
     */
    fun loesenFuer(kindId: String): LokalesLoesen? =
        loesungen().firstOrNull { it.childId == kindId && it.state != "Cleaned" }

    /**
     * The state is written as given; raeumeKindAb later moves it to Cleaned.
     */
    fun setzeLoesen(loesen: LokalesLoesen) = db.schreibe("guardianship_ending", ContentValues().apply {
        put("operation_id", loesen.operationId); put("child_id", loesen.childId)
        put("request", loesen.request); put("state", loesen.state); put("created_at", loesen.createdAt)
    })

    fun verwirfLoesen(operationId: String) {
        db.entferne("guardianship_ending", "operation_id = ?", operationId)
    }

    // --- Verlassene Gruppen ---

    fun hatVerlassen(gruppeId: String): Boolean = db.liesEines(
        "SELECT group_id FROM left_group WHERE group_id = ?", arrayOf(gruppeId),
    ) { it.getString(0) } != null

    /** Hebt die Verlassen-Einträge der angegebenen Kinder auf. */
    fun hebeVerlassenAuf(kindIds: Collection<String>) {
        // Runs one delete per child id; an empty collection deletes nothing.
        kindIds.forEach { db.entferne("left_group", "child_id = ?", it) }
    }

    fun hebeVerlassenAufGruppe(gruppeId: String) {
        // Clears the left_group entry for one group, whichever child recorded it.
        db.entferne("left_group", "group_id = ?", gruppeId)
    }

    // --- Kindloslösung ---
    // Ein Kind verschwindet mit allem, was aus seiner Beziehung stammt: Feed, Konto,
    // Geräte, Regelprotokoll, Kontaktcodes und als Kontakt geführte Gespräche.

    /**
     * Löscht ein Kind mit allen lokalen Daten. Die übergebenen Gruppen werden
     * gelöscht und als verlassen vermerkt. Ein Kontaktgespräch, das noch ein
     * anderes Kind trägt, bleibt unangetastet.
     */
    fun raeumeKindAb(
        kindId: String,
        verlassen: Collection<String>,
        operationId: String,
        jetzt: Long,
    ) = db.imBlock {
        // The child row may already be gone. In that case the chat and device lists are empty, and
        // only rows keyed by kindId or by freed contacts are removed.
        val kind = kind(kindId)
        val chatIds = kind?.guardianContacts?.map { it.chatId }.orEmpty()
        val geraetIds = kind?.profiles?.map { it.deviceId }.orEmpty()
        // Read before the kinderkontakt rows are deleted below, because their chat and group ids
        // are still needed.
        val kontakte = kinderkontakte(kindId)
        // Nur Kontakte, die kein anderes bestehendes Kind mehr trägt.
        val verbleibendeKontakte = db.lies(
            "SELECT DISTINCT contact_id FROM kinderkontakt WHERE child_id <> ?",
            arrayOf(kindId),
        ) { it.getString(0) }.toSet()
        // Example: a contact held by this child and by child 'k2' keeps its conversation and
        // messages, while a contact held only by this child is freed.
        val frei = kontakte.filter { it.contactId !in verbleibendeKontakte }
        (chatIds + frei.map { it.chatId }).forEach { chat ->
            db.entferne("message", "chat_id = ?", chat)
            // For each guardian chat and freed contact chat, messages and the related outgoing,
            // receipt and review rows are removed.
            db.entferne("outgoing_submission", "chat_id = ?", chat)
            db.entferne("pending_receipt", "chat_id = ?", chat)
            db.entferne("pending_review_state", "chat_id = ?", chat)
        }
        // Only freed contacts lose their kontaktgespraech row; shared ones keep it for the other
        // child.
        frei.forEach { db.entferne("kontaktgespraech", "group_id = ?", it.groupId) }
        db.entferne("kinderkontakt", "child_id = ?", kindId)
        // Each group passed in is removed through Gruppenloeschung for the Guard device. It is
        // then recorded in left_group with this child, the time and the operation, which
        // hebeVerlassenAuf can later clear by child id.
        verlassen.forEach { gruppeId ->
            Gruppenloeschung.entferne(db.alsSql(), gruppeId, Gruppenloeschung.Geraet.Guard)
            db.schreibe("left_group", ContentValues().apply {
                put("group_id", gruppeId); put("child_id", kindId)
                put("left_at", jetzt); put("operation_id", operationId)
            })
        }
        // Gemeinsame Gruppen bleiben für die übrigen Kinder erhalten; nur dieses
        // Kind wird ausgetragen.
        db.lies("SELECT id, own_child_ids FROM chat_group", emptyArray()) {
            // own_child_ids is a comma-joined list. Splitting it tests membership exactly, so 'k1'
            // does not match 'k10'.
            it.getString(0) to it.getString(1)
        }.filter { kindId in it.second.split(',') }.forEach { (gruppeId, vorher) ->
            db.aendere("chat_group", ContentValues().apply {
                // Rewrites the list without this child and without blank entries; e.g. 'k1,k2,k3'
                // minus k2 gives 'k1,k3'. The group row stays even when the list becomes empty.
                put("own_child_ids", vorher.split(',')
                    .filter { it.isNotBlank() && it != kindId }.joinToString(","))
            }, "id = ?", gruppeId)
        }
        db.entferne("kontaktcode", "child_id = ?", kindId)
        // Eigene Vorgänge des Kindes und an es gerichtete Verbindungsanfragen.
        db.entferne("kontaktvorgang", "child_id = ? OR (kind = 'Connect' AND peer_child_id = ?)",
            kindId, kindId)
        // The device ids were captured from the profiles before child_profile is deleted on the
        // next line.
        geraetIds.forEach { db.entferne("child_device_info", "device_id = ?", it) }
        db.entferne("child_profile", "child_id = ?", kindId)
        db.entferne("guardian_chat", "child_id = ?", kindId)
        db.entferne("rule_change", "child_id = ?", kindId)
        db.entferne("pending_child_change", "child_id = ?", kindId)
        db.entferne("media_review", "child_id = ?", kindId)
        db.entferne("media_decision_outbox", "child_id = ?", kindId)
        // From here on, kind(kindId) returns null.
        db.entferne("child", "id = ?", kindId)
        feed.vergiss(kindId, jetzt)
        // Der Vorgang gilt erst nach dem Löschen der Kinderdaten als erledigt.
        db.aendere("guardianship_ending", ContentValues().apply {
            // Only the ending with this operationId is updated; if no such row exists, nothing
            // changes.
            put("state", "Cleaned")
        }, "operation_id = ?", operationId)
    }




    // --- Profilversionen ---

    fun geraeteInfo(deviceId: String): ChildDeviceInfo? = db.liesEines(
        "SELECT device_id, installation_id, version_code, version_name, reported_at FROM child_device_info WHERE device_id = ?",
        arrayOf(deviceId),
    ) { c -> ChildDeviceInfo(c.getString(0), c.getString(1), c.getInt(2), c.getString(3), c.getLong(4)) }

    /**
     * Keyed by device_id, which geraeteInfo and entferneVerwaisteGeraeteInfos both use.
     */
    fun setzeGeraeteInfo(info: ChildDeviceInfo) = db.schreibe("child_device_info", ContentValues().apply {
        put("device_id", info.deviceId); put("installation_id", info.installationId)
        put("version_code", info.versionCode); put("version_name", info.versionName)
        put("reported_at", info.reportedAt)
    })

    /** Räumt Meldungen ab, deren Gerät kein bekanntes Kindprofil mehr trägt. */
    fun entferneVerwaisteGeraeteInfos() {
        // Keeps only rows whose device_id still appears in child_profile. For example, after
        // raeumeKindAb removes a child's profiles, any leftover reports for those devices go.
        db.entferne("child_device_info", "device_id NOT IN (SELECT device_id FROM child_profile)")
    }

    // --- Regelprotokoll ---

    private fun protokoll(kindId: String): List<RuleChange> = db.lies(
        """
        SELECT change_id, rule, old_value, new_value, changed_by_identity_id,
               changed_by_display_name, changed_at, state_revision
        FROM rule_change WHERE child_id = ? ORDER BY changed_at DESC, change_id DESC
        """,
        arrayOf(kindId),
    ) { c ->
        RuleChange(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
            c.getString(4), c.getString(5), c.getLong(6), c.getLong(7))
    }

    /**
     * Appends to the child's log, which protokoll reads newest first by changed_at, then by
     * change_id.
     */
    fun ergaenzeProtokoll(kindId: String, aenderung: RuleChange) =
        db.schreibe("rule_change", ContentValues().apply {
            put("change_id", aenderung.changeId); put("child_id", kindId)
            put("rule", aenderung.rule); put("old_value", aenderung.oldValue); put("new_value", aenderung.newValue)
            put("changed_by_identity_id", aenderung.changedByIdentityId)
            put("changed_by_display_name", aenderung.changedByDisplayName)
            put("changed_at", aenderung.changedAt); put("state_revision", aenderung.stateRevision)
        })

    /**
     * True when any row with this change_id exists, regardless of which child it belongs to.
     */
    fun kenntAenderung(changeId: String): Boolean = db.liesEines(
        "SELECT change_id FROM rule_change WHERE change_id = ?", arrayOf(changeId),
    ) { it.getString(0) } != null

    // --- Ausstehende Regeländerungen ---

    fun ausstehendeAenderungen(kindId: String): List<AusstehendeAenderung> = db.lies(
        "SELECT change_id, child_id, feld, neuer_wert FROM pending_child_change WHERE child_id = ?",
        arrayOf(kindId),
    ) { c -> AusstehendeAenderung(c.getString(0), c.getString(1), c.getString(2), c.getString(3)) }

    /**
     * Stored under childAccountId. raeumeKindAb removes a child's entries, and verwirfAusstehende
     * removes all of them.
     */
    fun merkeAusstehend(aenderung: AusstehendeAenderung) = db.schreibe("pending_child_change", ContentValues().apply {
        put("change_id", aenderung.changeId); put("child_id", aenderung.childAccountId)
        put("feld", aenderung.feld); put("neuer_wert", aenderung.neuerWert)
    })

    /**
     * Removes a single pending change by its id.
     */
    fun erledigeAusstehend(changeId: String) {
        db.entferne("pending_child_change", "change_id = ?", changeId)
    }

    /** Verwirft alle ausstehenden Regeländerungen. */
    fun verwirfAusstehende() {
        // The condition 1 = 1 matches every row, so the whole table is emptied.
        db.entferne("pending_child_change", "1 = 1")
    }

    // --- Gruppen ---

    fun gruppen(): List<ChatGroup> = chatGruppen(db)

    /**
     * The group methods below forward to package-level functions of the same name, passing the
     * shared db.
     */
    fun gruppe(id: String): ChatGroup? = chatGruppe(db, id)

    fun setzeGruppe(gruppe: ChatGroup) = setzeChatGruppe(db, gruppe)

    fun gruppenEreignisse(gruppeId: String): List<GroupHistoryEvent> = gruppenEreignisse(db, gruppeId)

    fun gruppenAbsenderNamen(gruppeId: String): Map<String, String> =
        gruppenAbsenderNamen(db, gruppeId)

    fun merkeGruppenAbsender(gruppeId: String, identityId: String, displayName: String) =
        merkeGruppenAbsender(db, gruppeId, identityId, displayName)

    /**
     * Returns the callee's Boolean unchanged, as the other uebernimm forwards also do.
     */
    fun ergaenzeGruppenEreignis(ereignis: GroupHistoryEvent): Boolean =
        ergaenzeGruppenEreignis(db, ereignis)

    fun uebernimmStand(gruppe: ChatGroup, ereignis: Nutzlast.GroupDetailsChanged, sequence: Long,
                       itemIndex: Int, angenommenAt: Long, eigen: EigeneZugehoerigkeit): Boolean =
        uebernimmStand(db, gruppe, ereignis, sequence, itemIndex, angenommenAt, eigen)

    fun uebernimmStandAusDaten(gruppeId: String, name: String, guardians: List<GroupGuardian>,
                               detailsRevision: Long, eigen: EigeneZugehoerigkeit): Boolean =
        uebernimmStandAusDaten(db, gruppeId, name, guardians, detailsRevision, eigen)

    fun setzeServerStand(gruppeId: String, serverDetailsRevision: Long, offen: OffeneErnennung?) =
        setzeServerStand(db, gruppeId, serverDetailsRevision, offen)

    fun setzeGruppenRolle(gruppeId: String, isOwnGroupGuardian: Boolean, roleVisibleUntilSequence: Long?) =
        setzeGruppenRolle(db, gruppeId, isOwnGroupGuardian, roleVisibleUntilSequence)

    fun uebernimmBeitritt(gruppe: ChatGroup, ereignis: Nutzlast.GroupMembersJoined, sequence: Long,
                          itemIndex: Int, angenommenAt: Long, eigen: EigeneZugehoerigkeit): Boolean =
        uebernimmBeitritt(db, gruppe, ereignis, sequence, itemIndex, angenommenAt, eigen)

    /**
     * nestVerlassen defaults to false and is passed through unchanged.
     */
    fun uebernimmAustritt(gruppe: ChatGroup, operationId: String, memberKind: GroupMemberKind,
                          memberId: String, memberDisplayName: String, actorIdentityId: String?,
                          actorDisplayName: String?, sequence: Long, itemIndex: Int,
                          angenommenAt: Long, eigen: EigeneZugehoerigkeit,
                          nestVerlassen: Boolean = false): Boolean =
        uebernimmAustritt(db, gruppe, operationId, memberKind, memberId,
            memberDisplayName, actorIdentityId, actorDisplayName, sequence, itemIndex, angenommenAt, eigen,
            nestVerlassen)

    /**
     * Reads the single draft row with id 1. selected_child_ids is split on commas with empties
     * removed, so an empty column gives an empty list. Both blobs stay null when NULL.
     */
    fun gruppenEntwurf(): GruppenEntwurf? = db.liesEines(
        """
        SELECT operation_id, group_id, name, selected_child_ids, leave_after_creation,
               pending_submission, initial_payload
        FROM group_draft WHERE id = 1
        """,
        emptyArray(),
    ) { c ->
            GruppenEntwurf(
                operationId = c.getString(0), groupId = c.getString(1),
                name = c.getString(2),
                selectedChildIds = c.getString(3).split(",").filter { it.isNotEmpty() },
                leaveAfterCreation = c.getInt(4) != 0,
                pendingSubmission = if (c.isNull(5)) null else c.getBlob(5),
                initialPayload = if (c.isNull(6)) null else c.getBlob(6),
            )
        }

    /**
     * Writes id 1, the row gruppenEntwurf reads. The child id list is joined with commas, the
     * inverse of the split on read.
     */
    fun setzeGruppenEntwurf(entwurf: GruppenEntwurf) = db.schreibe("group_draft", ContentValues().apply {
        put("id", 1); put("operation_id", entwurf.operationId); put("group_id", entwurf.groupId)
        put("name", entwurf.name); put("selected_child_ids", entwurf.selectedChildIds.joinToString(","))
        put("leave_after_creation", if (entwurf.leaveAfterCreation) 1 else 0)
        put("pending_submission", entwurf.pendingSubmission); put("initial_payload", entwurf.initialPayload)
    })

    fun verwirfGruppenEntwurf() {
        db.entferne("group_draft", "id = 1")
    }

    /**
     * Pairs of group id and device id, sorted by both. entferneAufnahme removes exactly one
     * matching pair.
     */
    fun ausstehendeAufnahmen(): List<Pair<String, String>> = db.lies(
        "SELECT group_id, device_id FROM pending_admission ORDER BY group_id, device_id",
        emptyArray(),
    ) { it.getString(0) to it.getString(1) }

    fun merkeAufnahme(gruppeId: String, deviceId: String) =
        db.schreibe("pending_admission", ContentValues().apply {
            put("group_id", gruppeId); put("device_id", deviceId)
        })

    fun entferneAufnahme(gruppeId: String, deviceId: String) {
        db.entferne("pending_admission", "group_id = ? AND device_id = ?", gruppeId, deviceId)
    }

    /**
     * An unknown phase name falls back to Vorbereitung instead of throwing, and a result that
     * fails to parse becomes null via liesErgebnis.
     */
    fun einloesevorgang(): Einloesevorgang? = db.liesEines(
        "SELECT operation_id, code, invitation, phase, result, rejection_reason FROM redemption_draft WHERE id = 1",
        emptyArray(),
    ) { c ->
            Einloesevorgang(
                operationId = c.getString(0), code = c.getString(1),
                einladung = if (c.isNull(2)) null else Einladungen.lies(c.getString(2)),
                phase = runCatching { EinloesePhase.valueOf(c.getString(3)) }
                    .getOrDefault(EinloesePhase.Vorbereitung),
                ergebnis = if (c.isNull(4)) null else liesErgebnis(c.getString(4)),
                abweisungsgrund = if (c.isNull(5)) null else c.getString(5),
            )
        }

    /**
     * Also id 1. The invitation is encoded with Einladungen.kodiere, the counterpart of
     * Einladungen.lies on read, and the phase is stored by enum name.
     */
    fun setzeEinloesevorgang(vorgang: Einloesevorgang) = db.schreibe("redemption_draft", ContentValues().apply {
        put("id", 1); put("operation_id", vorgang.operationId); put("code", vorgang.code)
        put("invitation", vorgang.einladung?.let { Einladungen.kodiere(it) })
        put("phase", vorgang.phase.name)
        put("result", vorgang.ergebnis?.let { schreibeErgebnis(it) })
        put("rejection_reason", vorgang.abweisungsgrund)
    })

    fun verwirfEinloesevorgang() {
        db.entferne("redemption_draft", "id = 1")
    }

    /**
     * Serialises the result as JSON with the keys added, existing and chats, the same keys
     * liesErgebnis reads. Each pair becomes an object; e.g. ("k1", "c1") gives
     * {"childAccountId":"k1","chatId":"c1"}.
     */
    private fun schreibeErgebnis(ergebnis: EinloeseErgebnis): String = JSONObject().apply {
        put("added", JSONArray(ergebnis.neueKinder))
        put("existing", JSONArray(ergebnis.bestehendeKinder))
        put("chats", JSONArray(ergebnis.chats.map { (child, chat) ->
            JSONObject().put("childAccountId", child).put("chatId", chat)
        }))
    }.toString()

    /**
     * Any parse error, such as a missing key inside a chats entry, makes the whole result null.
     * Missing top-level arrays give empty lists instead.
     */
    private fun liesErgebnis(roh: String): EinloeseErgebnis? = runCatching {
        val json = JSONObject(roh)
        val chats = json.optJSONArray("chats")
        EinloeseErgebnis(
            neueKinder = json.optJSONArray("added").kinderIds(),
            bestehendeKinder = json.optJSONArray("existing").kinderIds(),
            chats = buildList {
                // The !! holds because the loop runs zero times when chats is null.
                for (i in 0 until (chats?.length() ?: 0)) chats!!.getJSONObject(i).let {
                    add(it.getString("childAccountId") to it.getString("chatId"))
                }
            },
        )
    }.getOrNull()

    /**
     * Reads a possibly missing array as strings; null yields an empty list, and the !! is only
     * reached when the length came from a non-null array.
     */
    private fun JSONArray?.kinderIds(): List<String> = buildList {
        for (i in 0 until (this@kinderIds?.length() ?: 0)) add(this@kinderIds!!.getString(i))
    }

    /**
     * There is no ORDER BY, so callers must not rely on the order of the plans.
     */
    fun vorbereiteteAufnahmen(): List<VorbereiteteAufnahmeLokal> = db.lies(
        "SELECT plan_id, operation_id, group_id, basis_epoche, zustand FROM prepared_admission",
        emptyArray(),
    ) { c -> VorbereiteteAufnahmeLokal(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getBlob(4)) }

    fun vorbereiteteAufnahme(planId: String): VorbereiteteAufnahmeLokal? =
        vorbereiteteAufnahmen().firstOrNull { it.planId == planId }

    /**
     * True if any prepared plan exists for the group.
     */
    fun hatVorbereitungFuer(gruppeId: String): Boolean = vorbereiteteAufnahmen().any { it.groupId == gruppeId }

    /**
     * zustand is a blob and is written exactly as given.
     */
    fun setzeVorbereiteteAufnahme(aufnahme: VorbereiteteAufnahmeLokal) = db.schreibe("prepared_admission", ContentValues().apply {
        put("plan_id", aufnahme.planId); put("operation_id", aufnahme.operationId)
        put("group_id", aufnahme.groupId); put("basis_epoche", aufnahme.basisEpoche)
        put("zustand", aufnahme.zustand)
    })

    fun verwirfVorbereiteteAufnahme(planId: String) {
        db.entferne("prepared_admission", "plan_id = ?", planId)
    }

    /**
     * Submission and acknowledgement calls forward to package-level functions with the shared db.
     */
    fun offeneEinreichung(chatId: String, messageId: String): String? =
        offeneEinreichung(db, chatId, messageId)

    fun merkeEinreichung(chatId: String, messageId: String, submissionId: String) =
        merkeEinreichung(db, chatId, messageId, submissionId)

    fun erledigeEinreichung(chatId: String, messageId: String) =
        erledigeEinreichung(db, chatId, messageId)

    fun merkeBestaetigung(bestaetigung: OffeneBestaetigung) =
        merkeBestaetigung(db, bestaetigung)

    fun offeneBestaetigungen(): List<OffeneBestaetigung> = offeneBestaetigungen(db)

    fun erledigeBestaetigung(chatId: String, messageId: String) =
        erledigeBestaetigung(db, chatId, messageId)

    /** Schreibt Nachricht und die offene Bestätigung in einem gemeinsamen
     *  Datenbankblock. */
    fun setzeNachrichtMitBestaetigung(nachricht: Message, bestaetigung: OffeneBestaetigung?): Unit? =
        db.imBlock {
            // setzeNachricht and merkeBestaetigung are this class's own forwarding members; both
            // run inside one imBlock. A null bestaetigung writes only the message.
            setzeNachricht(nachricht)
            bestaetigung?.let { merkeBestaetigung(it) }
        }

    /**
     * Message reads and writes forward to package-level functions with the shared db.
     */
    fun nachrichten(chatId: String): List<Message> = nachrichten(db, chatId)

    fun setzeNachricht(nachricht: Message) = setzeNachricht(db, nachricht)

    fun nachricht(chatId: String, id: String): Message? = nachricht(db, chatId, id)

    fun wartende(): List<Message> = wartende(db)
}
