/*
 * Lists the CREATE TABLE statements of three SQLite databases: the guard's, each child profile's,
 * and the profile directory on the child device. The guard and profile lists both start with
 * GEMEINSAM. The guard then adds GUARD_TEILE and its own tables, while the profile adds only its
 * own. Every statement uses IF NOT EXISTS, so running a list on an existing database creates only
 * the missing tables and leaves existing ones, and their columns, as they are. Composite primary
 * keys set what counts as the same row: pending_review_state, for example, holds one state per
 * chat_id and message_id.
 */
package de.garvadex.core.db

/**
 * Tabellen, die Guard und Kindprofil gleichermaßen führen: Gruppen, Nachrichten, ihre
 * Ausgänge, Löschvermerke und der Zustand der MLS-Sitzung.
 */
private val GEMEINSAM = listOf(
    """CREATE TABLE IF NOT EXISTS chat_group (id TEXT PRIMARY KEY, name TEXT, status TEXT NOT NULL,
        is_own_member INTEGER NOT NULL, is_own_group_guardian INTEGER NOT NULL, own_child_ids TEXT NOT NULL,
        creator_identity_id TEXT NOT NULL, created_at INTEGER NOT NULL, access_state TEXT NOT NULL,
        ended_event_id TEXT, details_revision INTEGER NOT NULL DEFAULT 0, role_visible_until_sequence INTEGER,
        server_details_revision INTEGER NOT NULL DEFAULT 0, open_appointment TEXT)""",
    """CREATE TABLE IF NOT EXISTS chat_group_member (group_id TEXT NOT NULL, member_kind TEXT NOT NULL,
        member_id TEXT NOT NULL, display_name TEXT NOT NULL, joined_at INTEGER NOT NULL, state TEXT NOT NULL,
        ended_at INTEGER, ended_event_id TEXT, PRIMARY KEY (group_id, member_kind, member_id))""",
    """CREATE TABLE IF NOT EXISTS group_guardian (group_id TEXT NOT NULL, identity_id TEXT NOT NULL,
        display_name TEXT NOT NULL, details_revision INTEGER NOT NULL, order_nr INTEGER NOT NULL,
        PRIMARY KEY (group_id, identity_id))""",
    """CREATE TABLE IF NOT EXISTS group_history_event (id TEXT PRIMARY KEY, group_id TEXT NOT NULL,
        kind TEXT NOT NULL, member_kind TEXT NOT NULL, member_id TEXT NOT NULL, display_name TEXT NOT NULL,
        occurred_at INTEGER NOT NULL, order_nr INTEGER NOT NULL, actor_identity_id TEXT, actor_display_name TEXT,
        operation_id TEXT, sequence INTEGER, item_index INTEGER, new_name TEXT)""",
    """CREATE TABLE IF NOT EXISTS group_sender (group_id TEXT NOT NULL, identity_id TEXT NOT NULL,
        display_name TEXT NOT NULL, PRIMARY KEY (group_id, identity_id))""",
    """CREATE TABLE IF NOT EXISTS deleted_group (group_id TEXT PRIMARY KEY, deleted_at INTEGER NOT NULL)""",
    """CREATE TABLE IF NOT EXISTS message (chat_id TEXT NOT NULL, id TEXT NOT NULL, chat_kind TEXT NOT NULL,
        sender_identity_id TEXT NOT NULL, sender_role TEXT NOT NULL, sent_at INTEGER NOT NULL, text TEXT NOT NULL,
        state TEXT NOT NULL, delivered_at INTEGER, kind TEXT NOT NULL, media TEXT, media_availability TEXT,
        created_at INTEGER NOT NULL, accepted_sequence INTEGER, in_chat_angelegt INTEGER NOT NULL DEFAULT 0,
        peer_review TEXT, PRIMARY KEY (chat_id, id))""",
    """CREATE TABLE IF NOT EXISTS outgoing_submission (chat_id TEXT NOT NULL, message_id TEXT NOT NULL,
        submission_id TEXT NOT NULL, PRIMARY KEY (chat_id, message_id))""",
    """CREATE TABLE IF NOT EXISTS pending_receipt (chat_id TEXT NOT NULL, message_id TEXT NOT NULL,
        group_id TEXT NOT NULL, bestaetigt_at INTEGER NOT NULL, PRIMARY KEY (chat_id, message_id))""",
    """CREATE TABLE IF NOT EXISTS pending_review_state (chat_id TEXT NOT NULL, message_id TEXT NOT NULL,
        group_id TEXT NOT NULL, state TEXT NOT NULL, PRIMARY KEY (chat_id, message_id))""",
    """CREATE TABLE IF NOT EXISTS kontaktgespraech (group_id TEXT PRIMARY KEY, child_a_id TEXT NOT NULL DEFAULT '',
        child_a_name TEXT NOT NULL DEFAULT '', child_b_id TEXT NOT NULL DEFAULT '', child_b_name TEXT NOT NULL DEFAULT '',
        separated_by_name TEXT NOT NULL DEFAULT '', nest_left_operation_id TEXT, nest_left_at INTEGER)""",
    """CREATE TABLE IF NOT EXISTS nest_ende (chat_id TEXT PRIMARY KEY, at INTEGER NOT NULL)""",
    // Media still to fetch from the server (Medientransfer), one row per content.
    """CREATE TABLE IF NOT EXISTS media_download (sha256 TEXT PRIMARY KEY, media TEXT NOT NULL)""",
    // Key/value store of the MLS session (MlsSpeicherDb).
    """CREATE TABLE IF NOT EXISTS mls_state (key TEXT PRIMARY KEY, value BLOB NOT NULL)""",
    // Fetch cursor and items already handled of the device mailbox (Postfach).
    """CREATE TABLE IF NOT EXISTS mailbox_cursor (id INTEGER PRIMARY KEY, cursor INTEGER NOT NULL)""",
    """CREATE TABLE IF NOT EXISTS mailbox_seen (group_id TEXT NOT NULL, sequence INTEGER NOT NULL,
        item_index INTEGER NOT NULL, PRIMARY KEY (group_id, sequence, item_index))""",
)

/** Die Datenbank der Guard-Seite (`garvadex-guard.db`). */
object GuardSchema {
    // The list is built when GuardSchema is first used; GUARD_TEILE is declared further down but
    // is a top-level value of this file and exists by then. The guard's guardian_chat carries
    // child_id, unlike the profile's table, and kinderkontakt is keyed by child_id and contact_id.
    // child_profile keys on child_id and device_id, so one child has a row per paired device.
    // media_review and media_decision_outbox key on message_id and child_id, giving one review and
    // one decision per child for the same message. pending_child_change keeps one row per field of
    // a change.
    val SQL: List<String> = GEMEINSAM + GUARD_TEILE + listOf(
        """CREATE TABLE IF NOT EXISTS guardian_self (id INTEGER PRIMARY KEY, identity_id TEXT NOT NULL,
            device_id TEXT NOT NULL, display_name TEXT NOT NULL, recovery_acknowledged_at INTEGER)""",
        """CREATE TABLE IF NOT EXISTS child (id TEXT PRIMARY KEY, name TEXT NOT NULL, guardian_name_override TEXT,
            supervision_group_id TEXT NOT NULL, guardian_feed_group_id TEXT, chat_id TEXT NOT NULL,
            state_revision INTEGER NOT NULL, read_along INTEGER NOT NULL, media_control INTEGER NOT NULL,
            send_media TEXT NOT NULL, send_voice TEXT NOT NULL, save_to_device INTEGER NOT NULL,
            created_at INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS child_profile (child_id TEXT NOT NULL, identity_id TEXT NOT NULL,
            device_id TEXT NOT NULL, paired_at INTEGER NOT NULL, PRIMARY KEY (child_id, device_id))""",
        """CREATE TABLE IF NOT EXISTS child_device_info (device_id TEXT PRIMARY KEY, installation_id TEXT NOT NULL,
            version_code INTEGER NOT NULL, version_name TEXT NOT NULL, reported_at INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS guardian_chat (chat_id TEXT PRIMARY KEY, child_id TEXT NOT NULL,
            identity_id TEXT NOT NULL, display_name TEXT NOT NULL, identity_display_name TEXT NOT NULL,
            guardianship_id TEXT NOT NULL, state TEXT NOT NULL, ended_at INTEGER, ended_operation_id TEXT,
            ended_sequence INTEGER)""",
        """CREATE TABLE IF NOT EXISTS kontaktcode (code_hash TEXT PRIMARY KEY, child_id TEXT NOT NULL,
            code TEXT NOT NULL, created_at INTEGER NOT NULL, expires_at INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS kontaktvorgang (operation_id TEXT PRIMARY KEY, kind TEXT NOT NULL,
            child_id TEXT NOT NULL, code TEXT, created_at INTEGER NOT NULL, peer_name TEXT, peer_child_id TEXT,
            contact_id TEXT, reason TEXT, request TEXT, state TEXT)""",
        """CREATE TABLE IF NOT EXISTS kinderkontakt (contact_id TEXT NOT NULL, child_id TEXT NOT NULL,
            peer_child_id TEXT NOT NULL, chat_id TEXT NOT NULL, group_id TEXT NOT NULL, state TEXT NOT NULL,
            created_at INTEGER NOT NULL, separated_at INTEGER DEFAULT NULL, peer_profiles TEXT NOT NULL DEFAULT '',
            separation_kind TEXT, PRIMARY KEY (child_id, contact_id))""",
        """CREATE TABLE IF NOT EXISTS guardianship_ending (operation_id TEXT PRIMARY KEY, child_id TEXT NOT NULL,
            request TEXT NOT NULL, state TEXT NOT NULL, created_at INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS left_group (group_id TEXT PRIMARY KEY, child_id TEXT NOT NULL,
            left_at INTEGER NOT NULL, operation_id TEXT NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS rule_change (change_id TEXT PRIMARY KEY, child_id TEXT NOT NULL,
            rule TEXT NOT NULL, old_value TEXT NOT NULL, new_value TEXT NOT NULL, changed_by_identity_id TEXT NOT NULL,
            changed_by_display_name TEXT NOT NULL, changed_at INTEGER NOT NULL, state_revision INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS pending_child_change (change_id TEXT NOT NULL, child_id TEXT NOT NULL,
            feld TEXT NOT NULL, neuer_wert TEXT NOT NULL, PRIMARY KEY (change_id, feld))""",
        """CREATE TABLE IF NOT EXISTS group_draft (id INTEGER PRIMARY KEY, operation_id TEXT NOT NULL,
            group_id TEXT NOT NULL, name TEXT NOT NULL, selected_child_ids TEXT NOT NULL,
            leave_after_creation INTEGER NOT NULL, pending_submission BLOB, initial_payload BLOB)""",
        """CREATE TABLE IF NOT EXISTS pending_admission (group_id TEXT NOT NULL, device_id TEXT NOT NULL,
            PRIMARY KEY (group_id, device_id))""",
        """CREATE TABLE IF NOT EXISTS redemption_draft (id INTEGER PRIMARY KEY, operation_id TEXT NOT NULL,
            code TEXT NOT NULL, invitation TEXT, phase TEXT NOT NULL, result TEXT, rejection_reason TEXT)""",
        """CREATE TABLE IF NOT EXISTS prepared_admission (plan_id TEXT PRIMARY KEY, operation_id TEXT NOT NULL,
            group_id TEXT NOT NULL, basis_epoche INTEGER NOT NULL, zustand BLOB NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS nest_plan (plan_id TEXT PRIMARY KEY, job TEXT NOT NULL,
            created_at INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS media_review (message_id TEXT NOT NULL, child_id TEXT NOT NULL,
            chat_id TEXT NOT NULL, chat_kind TEXT NOT NULL, direction TEXT NOT NULL, state TEXT NOT NULL,
            opened_at INTEGER NOT NULL, decided_by_identity_id TEXT, decided_by_display_name TEXT, decided_at INTEGER,
            decision_count INTEGER NOT NULL, sender_identity_id TEXT NOT NULL, kind TEXT NOT NULL, media TEXT NOT NULL,
            media_availability TEXT NOT NULL, created_at INTEGER NOT NULL, guardian_operation_id TEXT,
            PRIMARY KEY (message_id, child_id))""",
        """CREATE TABLE IF NOT EXISTS media_decision_outbox (message_id TEXT NOT NULL, child_id TEXT NOT NULL,
            decision TEXT NOT NULL, decided_at INTEGER NOT NULL, submission_id TEXT, PRIMARY KEY (message_id, child_id))""",
    )
}

/** Die Datenbank eines Kindprofils (`garvadex-profil-<deviceId>.db`). */
object ProfilSchema {
    /**
     * Starts with the same GEMEINSAM tables as the guard but leaves out GUARD_TEILE, so the feed,
     * join-code and group-detail tables exist only on the guard side. Here guardian_chat has no
     * child_id but has a since column, and kindkontakt is keyed by contact_id alone, matching one
     * database per profile. media_hold allows one held entry per chat_id and message_id, with
     * requested starting at 0.
     */
    val SQL: List<String> = GEMEINSAM + listOf(
        """CREATE TABLE IF NOT EXISTS profile_state (id INTEGER PRIMARY KEY, read_along INTEGER NOT NULL,
            media_control INTEGER NOT NULL, send_media TEXT NOT NULL, send_voice TEXT NOT NULL,
            save_to_device INTEGER NOT NULL, state_revision INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS reported_version (id INTEGER PRIMARY KEY, version_code INTEGER NOT NULL,
            installation_id TEXT NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS guardian_chat (chat_id TEXT PRIMARY KEY, identity_id TEXT NOT NULL,
            display_name TEXT NOT NULL, identity_display_name TEXT NOT NULL, guardianship_id TEXT NOT NULL,
            since INTEGER NOT NULL, state TEXT NOT NULL, ended_at INTEGER, ended_operation_id TEXT,
            ended_sequence INTEGER)""",
        """CREATE TABLE IF NOT EXISTS kindkontakt (contact_id TEXT PRIMARY KEY, peer_child_id TEXT NOT NULL,
            chat_id TEXT NOT NULL, group_id TEXT NOT NULL, state TEXT NOT NULL, created_at INTEGER NOT NULL,
            separated_at INTEGER, peer_profiles TEXT NOT NULL DEFAULT '', separation_kind TEXT)""",
        """CREATE TABLE IF NOT EXISTS deleted_chat (chat_id TEXT PRIMARY KEY, deleted_at INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS nest_verlassen (id INTEGER PRIMARY KEY, operation_id TEXT NOT NULL,
            at INTEGER NOT NULL)""",
        // Media held back until a guardian decides (Medienkontrolle): own files before sending, received ones before showing.
        """CREATE TABLE IF NOT EXISTS media_hold (chat_id TEXT NOT NULL, message_id TEXT NOT NULL,
            direction TEXT NOT NULL, state TEXT NOT NULL, requested INTEGER NOT NULL DEFAULT 0,
            PRIMARY KEY (chat_id, message_id))""",
    )
}

/** Das Verzeichnis der Profile auf dem Kindgerät (`garvadex-profile.db`). */
object ProfilverzeichnisSchema {
    /**
     * This list leaves out GEMEINSAM, so the directory database holds only profiles and the
     * pending pairing. profil is keyed by identity_id, the key setzeProfil replaces on, and
     * signed_out defaults to 0. In offene_kopplung the PIN columns and child_name are nullable,
     * matching the nullable fields of OffeneKopplung. profil requires them NOT NULL, so a profile
     * row needs a complete PIN. Both tables store the database password and identity secret as
     * BLOBs, the same byte arrays carried in ProfilEintrag and OffeneKopplung.
     */
    val SQL: List<String> = listOf(
        """CREATE TABLE IF NOT EXISTS profil (identity_id TEXT PRIMARY KEY, device_id TEXT NOT NULL,
            child_account_id TEXT NOT NULL, name TEXT NOT NULL, supervision_group_id TEXT NOT NULL,
            pin_kind TEXT NOT NULL, pin_hash BLOB NOT NULL, pin_salt BLOB NOT NULL, read_along INTEGER NOT NULL,
            media_control INTEGER NOT NULL, send_media TEXT NOT NULL, send_voice TEXT NOT NULL, save_to_device INTEGER NOT NULL,
            angelegt_am INTEGER NOT NULL, signed_out INTEGER NOT NULL DEFAULT 0, db_name TEXT NOT NULL,
            db_passwort BLOB NOT NULL, kennungsgeheimnis BLOB NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS offene_kopplung (id INTEGER PRIMARY KEY, identity_id TEXT NOT NULL,
            device_id TEXT NOT NULL, child_account_id TEXT NOT NULL, supervision_group_id TEXT NOT NULL,
            kennungsgeheimnis BLOB NOT NULL, db_name TEXT NOT NULL, db_passwort BLOB NOT NULL, pin_kind TEXT,
            pin_hash BLOB, pin_salt BLOB, child_name TEXT, rules_received INTEGER NOT NULL,
            beantragt_am INTEGER NOT NULL)""",
    )
}

/** Tabellen der Teilablagen des Guards (Feed, Beitritte, Gruppendaten). */
private val GUARD_TEILE = listOf(
    """CREATE TABLE IF NOT EXISTS feed_view (child_id TEXT PRIMARY KEY, group_id TEXT, opened_at INTEGER NOT NULL,
        ended_at INTEGER)""",
    """CREATE TABLE IF NOT EXISTS feed_outbox (event_id TEXT NOT NULL, child_id TEXT NOT NULL, nutzlast BLOB NOT NULL,
        created_at INTEGER NOT NULL, submission_id TEXT, PRIMARY KEY (event_id, child_id))""",
    """CREATE TABLE IF NOT EXISTS feed_prepared (plan_id TEXT PRIMARY KEY, child_id TEXT NOT NULL, nutzlast BLOB NOT NULL)""",
    """CREATE TABLE IF NOT EXISTS feed_entry (event_id TEXT NOT NULL, child_id TEXT NOT NULL, event_kind TEXT NOT NULL,
        occurred_at INTEGER NOT NULL, sequence INTEGER NOT NULL, actor_identity_id TEXT NOT NULL, actor_display_name TEXT,
        subject_id TEXT, details TEXT NOT NULL, neu INTEGER NOT NULL, PRIMARY KEY (event_id, child_id))""",
    """CREATE TABLE IF NOT EXISTS removal_proof (operation_id TEXT PRIMARY KEY, group_id TEXT NOT NULL, beleg BLOB NOT NULL)""",
    """CREATE TABLE IF NOT EXISTS join_code (group_id TEXT PRIMARY KEY, code TEXT NOT NULL)""",
    """CREATE TABLE IF NOT EXISTS group_detail_change (operation_id TEXT PRIMARY KEY, group_id TEXT NOT NULL,
        kind TEXT NOT NULL, subject_identity_id TEXT, appointment_id TEXT, new_name TEXT, request TEXT NOT NULL,
        payload TEXT NOT NULL, state TEXT NOT NULL, created_at INTEGER NOT NULL)""",
    """CREATE TABLE IF NOT EXISTS appointment_operation (group_id TEXT NOT NULL, identity_id TEXT NOT NULL,
        operation_id TEXT NOT NULL, PRIMARY KEY (group_id, identity_id))""",
    """CREATE TABLE IF NOT EXISTS name_report (operation_id TEXT NOT NULL, group_id TEXT NOT NULL, target TEXT NOT NULL,
        previous_display_name TEXT NOT NULL, display_name TEXT NOT NULL, created_at INTEGER NOT NULL,
        eingereicht INTEGER NOT NULL, submission_id TEXT NOT NULL, PRIMARY KEY (operation_id, group_id))""",
)
