/*
 * Runs the guardian side of the client. One instance owns the vault, the encrypted database with
 * its GuardAblage store, the API client, the MLS session and the mailbox, and user actions and
 * background steps go through it. Most operations first record their intent locally (pending
 * changes, submission ids, prepared admissions, operation requests) and only then call the server,
 * so a later durchlauf can clarify or resend after a crash or a lost connection. abholen fetches
 * the mailbox and routes each received payload by group type to the feed, child chat, child
 * contact chat or chat group handlers. durchlauf chains refreshes, fetching, every send queue and
 * the plan loops for admissions, removals and contacts. The offen flag gates most public entry
 * points and self caches the identity, so oeffne comes first and zustand or kennungAnlegen must
 * establish an identity before self() stops throwing.
 */
package de.garvadex.core

import android.content.Context
import android.util.Base64
import androidx.work.ListenableWorker
import de.garvadex.core.daten.AusstehendeAenderung
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.ChildDeviceInfo
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.EingeladenesKind
import de.garvadex.core.daten.Einladung
import de.garvadex.core.daten.EinloeseErgebnis
import de.garvadex.core.daten.EinloesePhase
import de.garvadex.core.daten.Einloesevorgang
import de.garvadex.core.daten.Einstellungsfeld
import de.garvadex.core.daten.FeedEntry
import de.garvadex.core.daten.Feedregeln
import de.garvadex.core.daten.Feldaenderung
import de.garvadex.core.daten.GeprueftesKontaktangebot
import de.garvadex.core.daten.GroupGuardian
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GruppenEntwurf
import de.garvadex.core.daten.Gruppennamen
import de.garvadex.core.daten.Gruppenstandsregel
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.Kontaktcode
import de.garvadex.core.daten.Kontaktvorgang
import de.garvadex.core.daten.LokalesLoesen
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.Namensmeldung
import de.garvadex.core.daten.OffeneErnennung
import de.garvadex.core.daten.OffenerCode
import de.garvadex.core.daten.OffenerKontaktcode
import de.garvadex.core.daten.Regelaenderung
import de.garvadex.core.daten.Regeln
import de.garvadex.core.daten.RuleChange
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.daten.Standsregel
import de.garvadex.core.daten.Standswirkung
import de.garvadex.core.daten.VorbereiteteAufnahmeLokal
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.EigeneZugehoerigkeit
import de.garvadex.core.db.Gruppenloeschung
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.db.GuardSchema
import de.garvadex.core.db.MlsSpeicherDb
import de.garvadex.core.db.Namensauftrag
import de.garvadex.core.db.Namensmeldungen
import de.garvadex.core.db.OffeneBestaetigung
import de.garvadex.core.db.alsAngaben
import de.garvadex.core.db.alsGruppenGuardians
import de.garvadex.core.db.alsSql
import de.garvadex.core.medien.Medienarbeit
import de.garvadex.core.medien.Medienspeicher
import de.garvadex.core.mls.Kennungsschluessel
import de.garvadex.core.mls.MlsFehler
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.mls.garvadexGeheimnisErzeugen
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.core.net.Abgebrochen
import de.garvadex.core.net.Abgleiche
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Auftragsausgang
import de.garvadex.core.net.Einreichung
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.NachAbgleichErneut
import de.garvadex.core.net.Postfach
import de.garvadex.core.net.auftragsausgang
import de.garvadex.core.protokoll.Einladungen
import de.garvadex.core.protokoll.GruppenStand
import de.garvadex.core.protokoll.Kontaktcodes
import de.garvadex.core.protokoll.Loesehinweis
import de.garvadex.core.protokoll.Mitgliedschaft
import de.garvadex.core.protokoll.Nesthinweis
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import de.garvadex.core.protokoll.Trennungssiegel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/** Der Kern des Guard-Clients. */
@Suppress("TooManyFunctions")
class GuardKern private constructor(
    private val tresor: Tresor,
    internal val db: Datenbank,
    val ablage: GuardAblage,
    internal val api: ApiClient,
    internal var mls: MlsSitzung,
    internal var postfach: Postfach,
    /** Die eigenen Zugangsdaten; null, solange sie nicht bekannt sind. */
    internal var self: GuardianSelf?,
    private val kennungsgeheimnis: ByteArray,
    internal val geheimerSchluessel: ByteArray,
    /** Speicher entschlüsselter Medien; liegt im nicht gesicherten Bereich des Geräts. */
    val speicher: Medienspeicher,
    internal val medienPlanen: () -> Unit,
) : AutoCloseable {
    /**
     * Volatile, so a listener assigned from the UI thread is seen by whichever thread later reads
     * this field after a fetch cycle.
     */
    @Volatile
    var beiBenachrichtigung: ((GuardBenachrichtigungen) -> Unit)? = null

    internal var zuletztGemeldet: GuardBenachrichtigungen? = null

    /**
     * AtomicBoolean, so the flag can be set and read from different threads without a lock.
     */
    internal val neueFreigabe = AtomicBoolean(false)

    /**
     * Wrapped with Collections.synchronizedSet, so single add, remove and contains calls are
     * thread-safe; iterating over it still needs a manual synchronized block on the set itself.
     */
    internal val neuSeither: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Set to true when uebernimmEigenenFeedEintrag or feedEmpfang stores a feed entry that
     * neuImFeed reports as new; it stays set until someone resets it.
     */
    internal val feedNeuSeither = AtomicBoolean(false)

    internal val hinweisSperre = Any()

    internal val medienSperre = Any()

    /**
     * Contact operation ids that kontaktvorgangFortsetzen has already acknowledged and discarded
     * in this process. A repeated call for the same id returns Erledigt at once instead of running
     * the server calls again. The set lives only in memory and starts empty after a restart.
     */
    private val abgeschlosseneVorgaenge: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    /** Der öffentliche Schlüssel der eigenen Kennung, aus dem Kennungsgeheimnis abgeleitet. */
    internal val oeffentlicherSchluessel: ByteArray by lazy {
        // Derived lazily on first access and then cached for the life of this instance.
        // Trennungshinweise, Loesehinweise and Nesthinweise send it alongside their signatures.
        garvadexKennungAusGeheimnis(kennungsgeheimnis).oeffentlicherSchluessel
    }

    /** Solange gesetzt, wird gesendet und abgeholt. */
    internal val offen = AtomicBoolean(true)

    /**
     * Der eine Abgleich pro Abholung. Die Phasen geben ihre Verlangen hinein, statt je einen eigenen
     * Abgleich loszuschicken.
     */
    internal val abgleiche: Abgleiche<GuardAbgleich> = Abgleiche {
        // Maps each requested kind of refresh to the method that serves it. Each branch returns
        // that method's Boolean success flag to the Abgleiche runner.
        when (it) {
            GuardAbgleich.Kinder -> kinderAktualisieren()
            GuardAbgleich.Gruppen -> gruppenAktualisieren()
            GuardAbgleich.Kontakte -> kontakteAktualisierenAlle()
        }
    }

    /** Ein Tag in Millisekunden. */
    private val KONTAKTCODE_DAUER = 1_000L * 60 * 60 * 24

    /**
     * Extra details attached to the CodeCreated, CodeRevoked and CodeRedeemed feed entries of
     * pairing codes. On the receiving side, feedEmpfang passes details["codeKind"] to
     * Feedregeln.annehmbar, which is how pairing codes are told apart from guardian codes.
     */
    private val kopplungsdetails: Map<String, String> = mapOf("codeKind" to "Pairing")

    /** Zusatzfelder eines CodeCreated, das eine Guardian-Einladung erzeugt. */
    private val guardiancodedetails: Map<String, String> = mapOf("codeKind" to "Guardian")

    /**
     * Reads the stored profile on every call and refreshes the cached self, so self() works after
     * this returns anything but KeineKennung.
     */
    fun zustand(): GuardZustand {
        val gespeichert = ablage.self()
            ?: return GuardZustand.KeineKennung
        // Caches the stored profile, so later self() calls succeed without reading the store
        // again.
        self = gespeichert
        // Until wiederherstellungscodeBestaetigen stores a timestamp, the recovery code derived
        // from the current identity secret is handed back for display.
        if (gespeichert.recoveryCodeAcknowledgedAt == null) {
            return GuardZustand.WiederherstellungscodeOffen(Wiederherstellungscode.ausGeheimnis(kennungsgeheimnis))
        }
        return GuardZustand.Bereit(gespeichert)
    }

    /** Das eigene Profil. Wirft, solange keine Kennung besteht. */
    fun self(): GuardianSelf = self ?: error("Es besteht noch keine Kennung.")

    /**
     * compareAndSet closes the database at most once, even if close runs twice or concurrently.
     * Once offen is false, most public methods return empty results or reject.
     */
    override fun close() {
        if (offen.compareAndSet(true, false)) db.close()
    }

    /** Legt die Kennung an und registriert dieses Gerät. */
    fun kennungAnlegen(anzeigename: String): Handlung<GuardianSelf> {
        // Regeln.name normalizes the input and returns null when it is not acceptable, in which
        // case nothing is written.
        val name = Regeln.name(anzeigename)
            ?: return Handlung.Abgelehnt("Ein Anzeigename ist nötig.")
        // The device id comes from the vault or is generated once and written back, so a retry of
        // this method registers under the same device id.
        val geraet = tresor.lies(GERAET)?.toString(Charsets.UTF_8)
            ?: Hex.neueKennzeichnung().also {
                tresor.schreibe(GERAET, it.toByteArray(Charsets.UTF_8))
            }
        // Der Server lehnt eine Kennung ab, die es schon gibt. Dann hilft nur ein neues Geheimnis.
        var schluessel = garvadexKennungAusGeheimnis(kennungsgeheimnis)
        // First attempt with the identity derived from the current secret.
        var erstellt = registriere(schluessel.kennung, geraet, schluessel.oeffentlicherSchluessel, schluessel.geheimerSchluessel)
        // A 409 means the server already has this identity. A fresh secret replaces the old one
        // both in the vault and, via copyInto, in the kennungsgeheimnis array, so the recovery
        // code and later derivations use the new identity.
        if (erstellt is ApiErgebnis.Abgelehnt && erstellt.status == 409) {
            val geheimnis = garvadexGeheimnisErzeugen().also {
                tresor.schreibe("kennung.geheimnis", it)
                it.copyInto(kennungsgeheimnis)
            }
            // Keys are derived again from the replacement secret for the second registration.
            schluessel = garvadexKennungAusGeheimnis(geheimnis)
            // Session and mailbox take on the new identity, so key packages are published under it.
            mls = MlsSitzung.neu(schluessel.kennung, schluessel.geheimerSchluessel, schluessel.oeffentlicherSchluessel, MlsSpeicherDb(db))
            // The mailbox is rebuilt on top of the new session; without this it would keep sending
            // with the old session.
            postfach = Postfach(api, mls, geraet, db)
            // Second and last attempt; its result decides the outcome, so another 409 comes back
            // as Abgelehnt.
            erstellt = registriere(schluessel.kennung, geraet, schluessel.oeffentlicherSchluessel, schluessel.geheimerSchluessel)
        }
        // Only a successful registration writes a profile; on failure nothing new is stored apart
        // from a replaced secret.
        return when (erstellt) {
            is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> Handlung.Abgelehnt(erstellt.meldung)
            is ApiErgebnis.Erfolg -> {
                // recoveryCodeAcknowledgedAt starts as null, so zustand reports
                // WiederherstellungscodeOffen until the user confirms the code.
                val eintrag = GuardianSelf(schluessel.kennung, geraet, name, recoveryCodeAcknowledgedAt = null)
                ablage.setzeSelf(eintrag)
                self = eintrag
                api.mitKennung(eintrag.identityId, eintrag.deviceId, schluessel.geheimerSchluessel)
                // Copies the registered private key into the shared array that invitations, seals
                // and leave notices sign with.
                schluessel.geheimerSchluessel.copyInto(geheimerSchluessel)
                // Key packages are published only after the identity exists on the server.
                postfach.fuelleKeyPackages()
                Handlung.Erledigt(eintrag)
            }
        }
    }

    /**
     * Posts the identity with an empty key package list and a null push token. Key packages follow
     * through fuelleKeyPackages once registration succeeds, and the wake-up address through
     * weckrufAdresse.
     */
    private fun registriere(kennung: String, geraet: String, oeffentlich: ByteArray, geheim: ByteArray): ApiErgebnis<JSONObject> =
        api.mitKennung(kennung, geraet, geheim).post(
            "/identities",
            JSONObject().apply {
                put("appKind", "Guard")
                // NO_WRAP keeps the Base64 text on one line without line breaks, as JSON string
                // values need; every Base64 field in this class uses the same flag.
                put("signingPublicKey", Base64.encodeToString(oeffentlich, Base64.NO_WRAP))
                put(
                    "device",
                    JSONObject().apply {
                        put("id", geraet)
                        put("pushToken", JSONObject.NULL)
                        put("keyPackages", JSONArray())
                    },
                )
            },
        )

    /**
     * Derived from the current secret on each call, so after a 409 in kennungAnlegen it reflects
     * the replacement secret.
     */
    fun wiederherstellungscode(): String = Wiederherstellungscode.ausGeheimnis(kennungsgeheimnis)

    /**
     * self() throws when no identity exists yet. The confirmation time is taken from this device's
     * clock.
     */
    fun wiederherstellungscodeBestaetigen() {
        val eintrag = self().copy(recoveryCodeAcknowledgedAt = System.currentTimeMillis())
        ablage.setzeSelf(eintrag)
        self = eintrag
    }

    /**
     * Stores the new name, rewrites this guardian's contact entry in every child and queues name
     * notifications for groups and supervision chats, then sends what it can right away.
     */
    fun anzeigenameAendern(anzeigename: String): Handlung<GuardianSelf> {
        val name = Regeln.name(anzeigename)
            ?: return Handlung.Abgelehnt("Ein Anzeigename ist nötig.")
        val altes = self()
        // An unchanged name is a no-op and queues nothing.
        if (name == altes.displayName) return Handlung.Erledigt(altes)
        val neu = altes.copy(displayName = name)
        // The child list is read once before the block; the same list drives the contact rewrite,
        // the notification targets and the follow-up sends.
        val kinder = ablage.kinder()
        // Profil, Kontakte und vorgemerkte Namensmeldungen werden in einem Block geschrieben.
        db.imBlock {
            ablage.setzeSelf(neu)
            for (kind in kinder) {
                // Each child gets an own contact built from the new profile, so a per-child
                // display name override stays in effect.
                ablage.setzeGuardianKontakt(kind.id, eigenerKontakt(kind, neu, kind.chatId))
            }
            val sql = db.alsSql()
            // Targets come from all groups and children; groups that Gruppenloeschung marks as
            // deleted are filtered out by the predicate.
            Namensmeldungen.vormerken(
                sql,
                Namensmeldung.ziele(ablage.gruppen(), kinder) { Gruppenloeschung.istGeloescht(sql, it) },
                altes.displayName,
                name,
                System.currentTimeMillis(),
                Hex::neueKennzeichnung,
            )
        }
        // The in-memory profile changes only after the block, so self still holds the old name
        // while the block runs.
        self = neu
        // Supervision targets of children without a profile are settled by namensmeldung without
        // sending anything, so these children get their contact update here as a direct
        // ChildStateUpdate instead.
        for (kind in kinder.filterNot { it.hatProfil }) meldeEigenenKontakt(kind)
        // Sends the notifications queued above; any that cannot go out now stay queued for the
        // next call.
        sendeNamensmeldungen()
        return Handlung.Erledigt(neu)
    }

    /** Ob für die Gruppe noch eine Namensmeldung aussteht. */
    internal fun namensmeldungOffen(gruppe: String): Boolean =
        Namensmeldungen.offen(db.alsSql(), gruppe)

    /**
     * Holds the instance monitor for the whole loop, so two callers cannot send the same job at
     * once.
     */
    @Synchronized
    internal fun sendeNamensmeldungen() {
        // Without an open core or an identity nothing is sent, and the queue stays as it is.
        if (!offen.get() || self == null) return
        val sql = db.alsSql()
        // Each job carries its own submission id, which is reused across attempts so the mailbox
        // can tell a repeat from a new message.
        for (auftrag in Namensmeldungen.auftraege(sql)) {
            // namensmeldung decides from the current local state whether this job still has
            // anything to announce.
            val meldung = namensmeldung(auftrag)
            if (meldung == null) {
                // Es gibt nichts mehr zu melden.
                Namensmeldungen.erledige(sql, auftrag)
                continue
            }
            // Erst senden, wenn das Postfach die Gruppe kennt und keine Vorbereitung für sie aussteht.
            if (!postfach.kenntGruppe(auftrag.groupId) || ablage.hatVorbereitungFuer(auftrag.groupId)) continue
            // Eine frühere Einreichung zuerst klären.
            if (auftrag.eingereicht) {
                // A job marked as submitted may have reached the server before a crash; the
                // mailbox is asked about that submission id first.
                val geklaert = postfach.einreichungGeklaert(auftrag.submissionId)
                // Any failure of the query leaves the job for a later pass.
                if (geklaert !is ApiErgebnis.Erfolg) continue
                // A non-null answer means the server accepted the earlier submission: it is
                // recorded with the server's sequence and time, acknowledged, and not sent again.
                // A null answer falls through to a fresh send under the same submission id.
                geklaert.wert?.let {
                    namensmeldungAngenommen(auftrag, meldung, it.sequence, it.angenommenAt)
                    postfach.einreichungBestaetigen(auftrag.submissionId)
                    continue
                }
            }
            // Erst als eingereicht notieren, dann senden.
            Namensmeldungen.merkeEingereicht(sql, auftrag, true)
            // The job is marked as submitted before this call, so a crash during the send is
            // followed by a clarification rather than a blind resend.
            when (val ergebnis = postfach.sende(auftrag.groupId, meldung, auftrag.submissionId)) {
                is ApiErgebnis.Erfolg -> {
                    namensmeldungAngenommen(auftrag, meldung, ergebnis.wert.sequence, ergebnis.wert.angenommenAt)
                    postfach.einreichungBestaetigen(auftrag.submissionId)
                }
                is ApiErgebnis.Abgelehnt -> if (auftragsausgang(ergebnis) == Auftragsausgang.Erledigt) {
                    // A final rejection removes the job; the name change is not retried for this
                    // target.
                    Namensmeldungen.erledige(sql, auftrag)
                } else if (ergebnis.status == 409 || ergebnis.status == 0) {
                    // Die Einreichung gilt als nicht erfolgt; bei 409 vorher neu abholen.
                    Namensmeldungen.merkeEingereicht(sql, auftrag, false)
                    // For 409 and 0 the submitted mark is cleared so the next pass sends again;
                    // after a 409 the mailbox is fetched first so the local group state can catch
                    // up.
                    if (ergebnis.status == 409) abholen()
                }
                is ApiErgebnis.NichtErreichbar -> {}
            }
        }
    }

    /** Die zu sendende Meldung eines Auftrags oder `null`, wenn es nichts mehr zu melden gibt. */
    private fun namensmeldung(auftrag: Namensauftrag): Nutzlast? {
        // self() throws without an identity; sendeNamensmeldungen checks for one before it gets
        // here.
        val self = self()
        // The target string chooses the payload: ChatGroup builds a group notification,
        // Supervision a state update for the child; any other target yields null and the job is
        // dropped.
        return when (auftrag.target) {
            "ChatGroup" -> {
                // A group that is no longer stored has nothing left to notify.
                val gruppe = ablage.gruppe(auftrag.groupId) ?: return null
                // Reads as (not own member and not group guardian) or ended. Example: own member
                // true, guardian false, ended false gives false, so the notification is sent; an
                // ended group yields null whatever the roles are.
                if (!gruppe.isOwnMember && !gruppe.isOwnGroupGuardian || gruppe.beendet) return null
                // The job's creation time is used as changedAt, so a late send still reports when
                // the change was made.
                Nutzlast.GuardianDisplayNameChanged(
                    operationId = auftrag.operationId,
                    groupId = auftrag.groupId,
                    identityId = self.identityId,
                    previousDisplayName = auftrag.previousDisplayName,
                    displayName = auftrag.displayName,
                    changedAt = auftrag.createdAt,
                )
            }
            "Supervision" -> {
                // The supervision group is resolved back to its child; an unknown group yields
                // null.
                val kind = ablage.kindZuGruppe(auftrag.groupId) ?: return null
                // Without a paired profile there is no one in the supervision group to notify.
                if (!kind.hatProfil) return null
                // Only the contact changes; null name and rules leave those fields untouched for
                // the receivers, and baseStateRevision is the child's current revision.
                Nutzlast.ChildStateUpdate(
                    changeId = auftrag.operationId,
                    baseStateRevision = kind.stateRevision,
                    childName = null,
                    rules = null,
                    guardianContact = eigenerKontakt(kind, self, kind.chatId),
                )
            }
            else -> null
        }
    }

    /** Hält einen zugestellten Namenswechsel fest und zeichnet das Ereignis auf. */
    private fun namensmeldungAngenommen(
        auftrag: Namensauftrag,
        meldung: Nutzlast,
        sequence: Long,
        angenommenAt: Long,
    ) {
        // Only group notifications produce a history event; itemIndex is 0 because the own message
        // is a single item. An angenommenAt of 0 or less falls back to this device's clock.
        val ereignis = (meldung as? Nutzlast.GuardianDisplayNameChanged)?.let {
            Namensmeldung.ereignis(it, sequence, 0, angenommenAt.takeIf { t -> t > 0 } ?: System.currentTimeMillis())
        }
        // For supervision jobs ereignis is null and only the job itself is settled.
        Namensmeldungen.angenommen(db.alsSql(), auftrag, ereignis)
    }

    /** Übernimmt eine Namensmeldung aus einer Gruppe. Ungültige Meldungen werden verworfen. */
    private fun empfangeNamensmeldung(gruppe: ChatGroup, empfang: Empfang, meldung: Nutzlast.GuardianDisplayNameChanged) {
        // Namensmeldung.gueltig checks the payload against the group, the receiving group id and
        // the proven sender; anything that fails is dropped silently.
        if (!Namensmeldung.gueltig(gruppe, empfang.gruppe, empfang.absenderKennung, meldung)) return
        // The new name is stored per group and sender, and the history event is placed by the
        // server's sequence, item index and acceptance time.
        Namensmeldungen.uebernimm(
            db.alsSql(),
            chatGroupId = gruppe.id,
            identityId = meldung.identityId,
            displayName = meldung.displayName,
            ereignis = Namensmeldung.ereignis(meldung, empfang.sequence, empfang.itemIndex, empfang.angenommenAt),
        )
    }

    /** Die Namen der Absender in einer Gruppe, von denen das Gerät in ihr weiß. */
    fun gruppennamen(gruppe: ChatGroup): Gruppennamen = Gruppennamen.fuer(
        gruppe,
        self?.let { mapOf(it.identityId to it.displayName) } ?: emptyMap(),
        if (offen.get()) ablage.gruppenAbsenderNamen(gruppe.id) else emptyMap(),
    )


    /** Der Eintrag „du selbst” in der Kontaktliste eines Kindes. */
    private fun eigenerKontakt(
        kind: Child,
        self: GuardianSelf,
        chatId: String,
    ) = GuardianContact(
        identityId = self.identityId,
        displayName = kind.guardianDisplayName(self),
        chatId = chatId,
        identityDisplayName = self.displayName,
    )

    /** Die lokal gespeicherten Kinder. Ist der Kern geschlossen: leer. */
    fun kinder(): List<Child> = if (offen.get()) ablage.kinder() else emptyList()

    /** Das Kind mit dieser Kennung, sofern bekannt. Ist der Kern geschlossen: nichts. */
    fun kind(id: String): Child? = if (offen.get()) ablage.kind(id) else null

    /** Legt ein Kind an: erst die beiden Gruppen lokal, dann das Kind beim Server. */
    fun kindAnlegen(kindname: String): Handlung<Child> {
        // Regeln.name returns null for an unacceptable name; nothing is created in that case.
        val name = Regeln.name(kindname) ?: return Handlung.Abgelehnt("Ein Name ist nötig.")

        // Both MLS groups are created locally before the server is asked, so the ids sent to the
        // server belong to groups that already exist on this device.
        val supervisionGroupId = Hex.neueKennzeichnung()
        try {
            // The hex id is turned into raw bytes, which is the form the MLS session takes as a
            // group id.
            mls.gruppeAnlegen(Hex.zuBytes(supervisionGroupId))
        } catch (e: Exception) {
            // An MLS failure stops the flow before any server call.
            return Handlung.Abgelehnt("Die Aufsichtsgruppe ließ sich nicht anlegen: ${e.message}")
        }
        // The feed group gets its own random id, separate from the supervision group.
        val feedGroupId = Hex.neueKennzeichnung()
        try {
            mls.gruppeAnlegen(Hex.zuBytes(feedGroupId))
        } catch (e: Exception) {
            // If the feed group fails, the supervision group created just before stays in the MLS
            // session.
            return Handlung.Abgelehnt("Die Feed-Gruppe ließ sich nicht anlegen: ${e.message}")
        }

        // The server receives both group ids and assigns the child account id and the chat id.
        val erzeugt = api.post(
            "/children",
            JSONObject()
                .put("supervisionGroupId", supervisionGroupId)
                .put("guardianFeedGroupId", feedGroupId),
        )
        // Nothing is stored locally unless the server accepted the child.
        when (erzeugt) {
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(erzeugt.meldung)
            is ApiErgebnis.Erfolg -> Unit
        }
        val self = self()
        // getString throws JSONException if the server answer lacks the field.
        val childAccountId = erzeugt.wert.getString("childAccountId")
        val chatId = erzeugt.wert.getString("chatId")

        // A new child starts at state revision 0 with the default rules, no per-child display name
        // override and the local creation time.
        val child = Child(
            childAccountId,
            name,
            null,
            supervisionGroupId,
            feedGroupId,
            chatId,
            0L,
            Rules.startwert,
            emptyList(),
            emptyList(),
            emptyList(),
            System.currentTimeMillis(),
        )
        // The child is stored first; the guardian contact below refers to it.
        ablage.setzeKind(child)
        // The creating guardian becomes the child's first contact, using the chat id from the
        // server.
        ablage.setzeGuardianKontakt(child.id, eigenerKontakt(child, self, chatId))
        // Der Feed des neuen Kindes wird hier geöffnet.
        ablage.feed.sichtOeffnen(child.id, feedGroupId, System.currentTimeMillis())
        // Read back so the returned child carries what the store added, such as the contact; the
        // built object is the fallback if the read fails.
        return Handlung.Erledigt(ablage.kind(child.id) ?: child)
    }

    /**
     * Gleicht die Kinder, Gruppen und Kontakte mit dem Server ab.
     * Spricht der Server nicht, bleibt der Zwischenstand unverändert.
     */
    fun kinderAktualisieren(): Boolean {
        // Returns false without touching anything when closed, without identity or when the list
        // cannot be fetched, so the stored state stays as it was.
        if (!offen.get() || self == null) return false
        // getListe expects a JSON array with one entry per child the server lists for this
        // guardian.
        val ergebnis = api.getListe("/children")
        if (ergebnis !is ApiErgebnis.Erfolg) return false

        val server = ergebnis.wert
        // self() is safe here because the null check above has already passed.
        val self = self()
        for (i in 0 until server.length()) {
            val eintrag = server.getJSONObject(i)
            val childAccountId = eintrag.getString("childAccountId")
            // The locally known child supplies the name, override, rules and creation time the
            // server does not send.
            val bisher = ablage.kind(childAccountId)

            // Listing a child makes the feed responsible for it again, which undoes an earlier
            // vergiss.
            ablage.feed.wiederZustaendig(childAccountId)
            // Fehlt die Feed-Gruppe oder ist sie leer, bleibt die lokal bekannte.
            val neueGruppe = (if (eintrag.isNull("guardianFeedGroupId")) null else eintrag.getString("guardianFeedGroupId"))
                ?.takeIf { it.isNotBlank() }
                ?: bisher?.guardianFeedGroupId

            // A known child's revision is merged through Standsregel.nachAbgleich; a missing
            // server revision defaults to the local one. A child not yet known starts at 0.
            val nachAbgleich = if (bisher != null) {
                Standsregel.nachAbgleich(
                    bisher.stateRevision,
                    eintrag.optLong("stateRevision", bisher.stateRevision),
                )
            } else {
                0L
            }
            // The record is rebuilt from server ids and local fields; a child new to this device
            // gets an empty name until a snapshot or update supplies one. The list fields are
            // passed empty here; profiles and contacts are written back below.
            ablage.setzeKind(
                Child(
                    childAccountId,
                    bisher?.name ?: "",
                    bisher?.guardianDisplayNameOverride,
                    eintrag.getString("supervisionGroupId"),
                    neueGruppe,
                    eintrag.getString("ownChatId"),
                    nachAbgleich,
                    bisher?.rules ?: Rules.startwert,
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    bisher?.createdAt ?: System.currentTimeMillis(),
                ),
            )

            // Nur Profile, die lokal schon bekannt sind, werden wieder eingetragen.
            val profile = bisher?.profiles ?: emptyList()
            // Only profiles whose device id the server lists and that this device already knows
            // are written back; an unknown device id is skipped because no local profile data
            // exists for it.
            val profilIds = eintrag.optJSONArray("profileDeviceIds")
            if (profilIds != null) for (j in 0 until profilIds.length()) {
                val deviceId = profilIds.getString(j)
                val lokal = profile.firstOrNull { it.deviceId == deviceId } ?: continue
                ablage.ergaenzeProfil(childAccountId, lokal)
            }

            // Die Server-Liste erneuert den eigenen Kontakt und trägt die übrigen ein.
            val bekannteChats = mutableSetOf<String>()
            // A missing guardianships array counts as empty; every contact of the child then ends
            // in the step below.
            val guardianships = eintrag.optJSONArray("guardianships") ?: JSONArray()
            for (k in 0 until guardianships.length()) {
                val guardianship = guardianships.getJSONObject(k)
                val user = guardianship.getString("guardianIdentityId")
                val chatId = guardianship.getString("chatId")
                // Every listed chat id is remembered for the ending step below.
                bekannteChats += chatId
                // The own entry is built from the freshly stored child so it carries the current
                // per-child name; entries of other guardians start with an empty display name
                // until a snapshot or update fills it.
                val kontakt = if (user == self.identityId) {
                    // If the child cannot be read back, the own entry is skipped for this pass.
                    val gefunden = ablage.kind(childAccountId) ?: continue
                    eigenerKontakt(gefunden, self, chatId).copy(
                        guardianshipId = guardianship.getString("guardianshipId"),
                    )
                } else {
                    GuardianContact(
                        identityId = user, displayName = "", chatId = chatId, guardianshipId = guardianship.getString("guardianshipId"),
                    )
                }
                // Written per chat id, so a guardianship listed again replaces its earlier entry.
                ablage.setzeGuardianKontakt(childAccountId, kontakt)
            }
            // Kontakte, die der Server nicht mehr führt, enden.
            for (kontakt in ablage.kind(childAccountId)?.guardianContacts.orEmpty()) {
                // Only active contacts whose chat id the server no longer lists are ended; already
                // ended ones keep their original end time.
                if (!kontakt.beendet && kontakt.chatId !in bekannteChats) {
                    ablage.beendeGuardianKontakt(childAccountId, kontakt.chatId, System.currentTimeMillis())
                }
            }
        }
        // Kinder, die der Server nicht mehr führt, vergisst der Feed.
        val aktuell = (0 until server.length()).map { server.getJSONObject(it).getString("childAccountId") }.toSet()
        // Children missing from the server list are only dropped from the feed here; their local
        // records remain.
        for (verloren in ablage.kinder().filter { it.id !in aktuell }) {
            ablage.feed.vergiss(verloren.id, System.currentTimeMillis())
        }
        // True only when the server list was fetched and applied.
        return true
    }

    /**
     * Benennt ein Kind um oder ändert den eigenen Anzeigenamen je Kind.
     * Beides geht als neuer Stand an die Aufsichtsgruppe.
     */
    fun kindUmbenennen(
        kindId: String,
        kindname: String? = null,
        nameJeKind: String? = null,
    ): Handlung<Child> {
        // An unknown child is rejected before any pending field is recorded.
        val bisher = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        // A given name must normalize or the call is rejected; a null argument keeps the current
        // name.
        val neuerName = kindname?.let { Regeln.name(it) ?: return Handlung.Abgelehnt("Ein Name ist nötig.") }
            ?: bisher.name
        // A given per-child name is normalized and its result replaces the override; a null
        // argument keeps the current override.
        val neuerNameJeKind = if (nameJeKind != null) Regeln.nameJeKind(nameJeKind) else bisher.guardianDisplayNameOverride
        // Only a change of the child name goes into the state update; the per-child guardian name
        // travels in the guardian contact.
        val nameGeaendert = neuerName != bisher.name

        // Nothing to do when both values are unchanged; no pending entry is recorded.
        if (neuerName == bisher.name && neuerNameJeKind == bisher.guardianDisplayNameOverride) return Handlung.Erledigt(bisher)

        // Only the child name is shown as pending while the update is in flight.
        val standsfelder = if (nameGeaendert) listOf("Name" to neuerName) else emptyList()
        // The builder receives the child as freshly read on each attempt, so after a 409 it
        // compares against the refreshed state.
        return standAendern(kindId, standsfelder) { kind ->
            val self = self()
            val neu = kind.copy(
                name = if (nameGeaendert) neuerName else kind.name,
                guardianDisplayNameOverride = neuerNameJeKind,
            )
            // The field changes cover the child name and this guardian's name for the child, each
            // compared before and after the change.
            StandAenderung(
                kind = neu,
                childName = if (nameGeaendert) neuerName else null,
                rules = null,
                eigenerName = neuerNameJeKind ?: self.displayName,
                feldaenderungen = Feedregeln.aenderungen(
                    mapOf("ChildName" to kind.name, "GuardianDisplayName" to kind.guardianDisplayName(self)),
                    mapOf("ChildName" to neu.name, "GuardianDisplayName" to neu.guardianDisplayName(self)),
                ),
            )
        }
    }

    /**
     * Ändert eine einzelne Freigabestufe. Meldet der Server einen Konflikt (409),
     * holt der Kern den neuen Stand und versucht es erneut.
     */
    fun freigabestufeAendern(kindId: String, aenderung: Regelaenderung): Handlung<Child> {
        // An unknown child is rejected before anything is recorded.
        val bisher = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        // A change that leaves the rules equal returns the child unchanged without sending.
        if (aenderung.anwenden(bisher.rules) == bisher.rules) return Handlung.Erledigt(bisher)

        // The changed field and its new value are shown as pending until the submission ends.
        return standAendern(kindId, listOf(aenderung.feld to aenderung.wert)) { kind ->
            val neueRegeln = aenderung.anwenden(kind.rules)
            // The full new rule set is sent, and this guardian's contact name is its per-child
            // override or else its own display name.
            StandAenderung(
                kind = kind.copy(rules = neueRegeln),
                childName = null,
                rules = neueRegeln,
                eigenerName = kind.guardianDisplayNameOverride ?: self().displayName,
                feldaenderungen = Feedregeln.aenderungen(Feedregeln.felder(kind.rules), Feedregeln.felder(neueRegeln)),
            )
        }
    }

    /**
     * Merkt die Felder als ausstehend vor, reicht den Stand ein und erledigt die
     * Vormerkung danach, gleich mit welchem Ergebnis.
     */
    private fun standAendern(
        kindId: String,
        felder: List<Pair<String, String>>,
        bauen: (Child) -> StandAenderung,
    ): Handlung<Child> {
        // One change id ties the pending entries, the state update, the protocol entries and the
        // feed events together.
        val changeId = Hex.neueKennzeichnung()
        // Each field is recorded before sending, so the UI can show it while the network call
        // runs.
        for ((feld, wert) in felder) {
            ablage.merkeAusstehend(AusstehendeAenderung(changeId, kindId, feld, wert))
        }
        // The submission, including its retries, runs while the pending entries exist.
        val ergebnis = standEinreichen(kindId, changeId, bauen)
        ablage.erledigeAusstehend(changeId)
        return ergebnis
    }

    /**
     * At most three attempts. Each rereads the child and rebuilds the update, so a retry after a
     * conflict starts from the refreshed revision.
     */
    private fun standEinreichen(
        kindId: String,
        changeId: String,
        bauen: (Child) -> StandAenderung,
    ): Handlung<Child> {
        repeat(3) {
            // The child may vanish between attempts, for example when a refresh removes it.
            val kind = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
            val aenderung = bauen(kind)
            val self = self()
            // baseStateRevision carries the revision the change was built on; the changeId is the
            // same across all attempts.
            val update = Nutzlast.ChildStateUpdate(
                changeId = changeId,
                baseStateRevision = kind.stateRevision,
                childName = aenderung.childName,
                rules = aenderung.rules,
                guardianContact = GuardianContact(
                    identityId = self.identityId,
                    displayName = aenderung.eigenerName,
                    chatId = kind.chatId,
                    identityDisplayName = self.displayName,
                ),
            )
            // expectedStateRevision lets the server refuse the update with 409 when another
            // guardian changed the state first.
            when (val ergebnis = postfach.sende(kind.supervisionGroupId, update, expectedStateRevision = kind.stateRevision)) {
                is ApiErgebnis.Erfolg -> {
                    // The revision assigned by the server becomes the local revision.
                    val neu = aenderung.kind.copy(stateRevision = ergebnis.wert.stateRevision)
                    ablage.setzeKind(neu)
                    // This guardian's contact is rewritten with the name just announced.
                    ablage.setzeGuardianKontakt(
                        kindId,
                        GuardianContact(
                            identityId = self.identityId,
                            displayName = aenderung.eigenerName,
                            chatId = kind.chatId,
                            identityDisplayName = self.displayName,
                        ),
                    )
                    // Protocol and feed entries carry the server's new revision.
                    dokumentiereEinstellungen(neu, changeId, ergebnis.wert.stateRevision, aenderung.feldaenderungen)
                    // The feed events recorded by dokumentiereEinstellungen are sent at once where
                    // possible.
                    sendeWartendeFeedEintraege()
                    // The child was stored a few lines above, so the read is expected to find it.
                    return Handlung.Erledigt(ablage.kind(kindId)!!)
                }
                is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
                is ApiErgebnis.Abgelehnt -> if (ergebnis.status == 409) {
                    // On a conflict the mailbox is fetched and the children refreshed, so the next
                    // attempt builds on the newer revision.
                    abholen()
                    kinderAktualisieren()
                } else {
                    // Rejections other than 409 end the attempts at once.
                    return Handlung.Abgelehnt(ergebnis.meldung)
                }
            }
        }
        // Reached only after three conflicts in a row.
        return Handlung.Abgelehnt("Der Stand hat sich mehrfach geändert. Bitte erneut versuchen.")
    }

    /**
     * Trägt geänderte Freigabestufen ins Protokoll ein und merkt jede Feldänderung
     * für den Feed vor.
     */
    private fun dokumentiereEinstellungen(
        kind: Child,
        changeId: String,
        standsRevision: Long,
        aenderungen: List<Feldaenderung>,
    ) {
        // The actor in protocol and feed entries is this guardian.
        val self = self()
        // One local timestamp is shared by all field changes of this update.
        val zeit = System.currentTimeMillis()
        for (aenderung in aenderungen) {
            // The event id joins the change id and the field name, so each field change of one
            // update gets its own id; example: change id c7 and field ChildName give c7:ChildName.
            val eventId = "$changeId:${aenderung.feld}"
            // Only fields listed in Einstellungsfeld.freigabestufen go into the rule protocol; the
            // feed gets an event for every field change.
            if (aenderung.feld in Einstellungsfeld.freigabestufen) {
                ablage.ergaenzeProtokoll(
                    kind.id, RuleChange(
                        changeId = eventId,
                        rule = aenderung.feld,
                        oldValue = aenderung.alt,
                        newValue = aenderung.neu,
                        changedByIdentityId = self.identityId,
                        changedByDisplayName = kind.guardianDisplayName(self),
                        changedAt = zeit,
                        stateRevision = standsRevision,
                    ),
                )
            }
            // Queued only; the caller sends the queue. The revision travels as a string because
            // feed details are a string map.
            feedVormerken(
                kind, eventId, "ChildSettingChanged", null, mapOf(
                    "field" to aenderung.feld,
                    "oldValue" to aenderung.alt,
                    "newValue" to aenderung.neu,
                    "stateRevision" to standsRevision.toString(),
                ),
            )
        }
    }

    /** Meldet den eigenen Kontakt mit frischer changeId an die Aufsichtsgruppe. */
    private fun meldeEigenenKontakt(kind: Child) {
        // A fresh change id every time, so the update is never taken for a repeat of an earlier
        // one.
        val self = self()
        val update = Nutzlast.ChildStateUpdate(
            changeId = Hex.neueKennzeichnung(),
            baseStateRevision = kind.stateRevision,
            childName = null,
            rules = null,
            guardianContact = eigenerKontakt(kind, self, kind.chatId),
        )
        // Sent once; the result is not checked and nothing is retried here.
        postfach.sende(kind.supervisionGroupId, update)
    }

    /** Noch nicht bestätigte Änderungen, damit die Oberfläche ihren Status anzeigen kann. */
    fun ausstehendeAenderungen(kindId: String): List<AusstehendeAenderung> =
        if (offen.get()) ablage.ausstehendeAenderungen(kindId) else emptyList()

    // ---------- Kopplung ----------

    @Throws(JSONException::class)
    fun kopplungscodeErzeugen(kindId: String): Handlung<Kopplungscode> =
        api.post("/children/$kindId/pairing-codes", null).let { erg ->
            when (erg) {
                is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
                is ApiErgebnis.Abgelehnt -> Handlung.Abgelehnt(erg.meldung)
                is ApiErgebnis.Erfolg -> {
                    // The feed entry is recorded only if the child is known locally; the code is
                    // returned either way.
                    ablage.kind(kindId)?.let {
                        // Each created pairing code gets a fresh event id.
                        feedVormerken(it, Hex.neueKennzeichnung(), "CodeCreated", null, details = kopplungsdetails)
                        sendeWartendeFeedEintraege()
                    }
                    // Der Code gilt fuenf Minuten.
                    Handlung.Erledigt(
                        Kopplungscode(
                            erg.wert.getString("code"),
                            System.currentTimeMillis() + 5 * 60_000L,
                        ),
                    )
                }
            }
        }

    /**
     * Beendet einen Kopplungscode. Dokumentiert wird nur, wenn der Code vorher noch bestand,
     * nicht eingeloest war und sich loeschen liess.
     */
    @Throws(JSONException::class)
    fun kopplungscodeBeenden(kindId: String, code: String) {
        // The redemption state is read before deleting, because after the delete the server cannot
        // report it any more.
        val antwort = api.get("/pairing-codes/$code")
        // A failed query or a redeemed code counts as not lying open; a missing redeemed flag
        // reads as false.
        val lag = antwort is ApiErgebnis.Erfolg && !antwort.wert.optBoolean("redeemed")
        // The delete is attempted whatever the query returned; only both conditions together write
        // the feed entry.
        if (api.delete("/pairing-codes/$code") is ApiErgebnis.Erfolg && lag) {
            ablage.kind(kindId)?.let {
                feedVormerken(it, Hex.neueKennzeichnung(), "CodeRevoked", null, details = kopplungsdetails)
                sendeWartendeFeedEintraege()
            }
        }
    }

    /**
     * Prueft, ob ein Kopplungscode eingeloest wurde, und nimmt das eingeloeste Geraet dann
     * in die Aufsichtsgruppe des Kindes auf.
     */
    @Throws(JSONException::class)
    fun kopplungPruefen(kindId: String, code: String): Handlung<Boolean> {
        // Meant to be called repeatedly until the code is redeemed.
        val antwort = api.get("/pairing-codes/$code")
        when (antwort) {
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(
                if (antwort.status == 404) "Der Kopplungscode gilt nicht mehr." else antwort.meldung,
            )
            is ApiErgebnis.Erfolg -> Unit
        }
        val wert = antwort.wert
        // Not yet redeemed: Erledigt(false), so the caller keeps polling.
        if (!wert.optBoolean("redeemed")) return Handlung.Erledigt(false)
        val kind = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        val geraet = wert.getJSONObject("device")
        val geraeteId = geraet.getString("id")
        // The redeemed device's key package, which the admission into the supervision group needs.
        val keyPackage = Base64.decode(geraet.getString("keyPackage"), Base64.NO_WRAP)
        // The profile records the identity the device registered under, its device id and the
        // local time of this check.
        val profil = ChildProfileRef(kennungDesProfils(wert), geraeteId, System.currentTimeMillis())
        // A deterministic plan id, for example pairing:<child>:<device>, so every check for the
        // same redemption maps to the same prepared admission and idempotency key.
        val planId = "pairing:$kindId:$geraeteId"

        // An admission left over from an earlier run is clarified with the server before anything
        // new is prepared.
        return when (klaereVorbereitung(planId)) {
            // The earlier commit was accepted and adopted; only profile, group admissions and
            // documentation remain.
            Vorbereitungsausgang.Angenommen -> {
                ergaenzeProfilUndMelde(kind.id, profil)
                nimmKindInGruppenAuf(kind.id, geraeteId)
                dokumentiereKopplung(kind, planId)
                Handlung.Erledigt(true)
            }
            // The server could not say; reported as no connection so the caller checks again
            // later.
            Vorbereitungsausgang.Unklar -> Handlung.KeineVerbindung
            // Nothing prepared or the old preparation was discarded, so the admission is prepared
            // from the start.
            Vorbereitungsausgang.Offen -> {
                // The snapshot already lists the new profile, so the admitted device starts with a
                // state that includes itself.
                val paket = Nutzlasten.kodiere(kindStandSnapshot(kind.copy(profiles = kind.profiles + profil)))
                val vorbereitet = try {
                    // The snapshot bytes become the initial data that the new device receives
                    // together with the Welcome.
                    mls.aufnahmeVorbereiten(Hex.zuBytes(kind.supervisionGroupId), listOf(keyPackage), paket)
                } catch (e: Exception) {
                    return Handlung.Abgelehnt("Das Gerät ließ sich nicht aufnehmen: ${e.message}")
                }
                // aufnahmeVorbereiten hat den eigenen Epochen-Zaehler bereits hochgezaehlt.
                val vorausgesetzt = (vorbereitet.epoche - 1uL).toLong()
                // Stored before submission, so after a crash klaereVorbereitung can find the
                // prepared state under the plan id.
                ablage.setzeVorbereiteteAufnahme(
                    VorbereiteteAufnahmeLokal(planId, KOPPLUNG, kind.supervisionGroupId, vorausgesetzt, vorbereitet.zustand),
                )
                // Commit for the existing members, Welcomes and initial data for the new device;
                // the plan id doubles as idempotency key, so a repeated submission does not create
                // a second admission.
                val eingereicht = postfach.einreichen(
                    gruppe = kind.supervisionGroupId,
                    expectedEpoch = vorausgesetzt,
                    einreichungen = buildList {
                        add(Einreichung("Commit", vorbereitet.commit))
                        vorbereitet.welcomes.forEach { add(Einreichung("Welcome", it, geraeteId)) }
                        add(Einreichung("Application", vorbereitet.initialdaten, geraeteId))
                    },
                    admittedDeviceIds = listOf(geraeteId),
                    idempotencyKey = planId,
                )
                // On no connection the prepared state is kept; the next check clarifies it through
                // klaereVorbereitung.
                when (eingereicht) {
                    is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
                    is ApiErgebnis.Abgelehnt -> { ablage.verwirfVorbereiteteAufnahme(planId); Handlung.Abgelehnt(eingereicht.meldung) }
                    is ApiErgebnis.Erfolg -> {
                        // The prepared MLS state is adopted before the follow-up steps.
                        uebernimmVorbereitung(planId)
                        // The profile is added, then a fresh snapshot goes to the supervision
                        // group.
                        ergaenzeProfilUndMelde(kind.id, profil)
                        // The device is then queued for the chat groups the child belongs to.
                        nimmKindInGruppenAuf(kind.id, geraeteId)
                        dokumentiereKopplung(kind, planId)
                        Handlung.Erledigt(true)
                    }
                }
            }
        }
    }

    /**
     * The plan id serves as event id, so both paths of kopplungPruefen document one pairing under
     * the same id.
     */
    @Throws(JSONException::class)
    private fun dokumentiereKopplung(kind: Child, planId: String) {
        feedVormerken(kind, planId, "CodeRedeemed", null, details = kopplungsdetails)
        sendeWartendeFeedEintraege()
    }

    /** Klaert alle eigenen vorbereiteten Aufnahmen aus Kopplung und Gruppenaufnahme. */
    private fun klaereEigeneVorbereitungen() {
        // Only pairing and group admission preparations are clarified here; contact, removal and
        // other plans are handled by their own plan loops.
        ablage.vorbereiteteAufnahmen()
            .filter { it.operationId == KOPPLUNG || it.operationId == GRUPPENAUFNAHME }
            .forEach { klaereVorbereitung(it.planId) }
    }

    /**
     * Outcome Offen covers both "nothing stored" and "stored but the server has no record".
     */
    private fun klaereVorbereitung(planId: String): Vorbereitungsausgang {
        // No local preparation means there is nothing to clarify.
        if (ablage.vorbereiteteAufnahme(planId) == null) return Vorbereitungsausgang.Offen
        // The plan id was used as submission id, so the mailbox can report whether that submission
        // arrived.
        return when (val ergebnis = postfach.einreichungGeklaert(planId)) {
            is ApiErgebnis.Erfolg -> {
                if (ergebnis.wert != null) {
                    // Accepted by the server: the prepared state is adopted.
                    uebernimmVorbereitung(planId)
                    Vorbereitungsausgang.Angenommen
                } else {
                    // The server has no record, so the stored state is discarded and the caller
                    // may prepare again.
                    ablage.verwirfVorbereiteteAufnahme(planId)
                    Vorbereitungsausgang.Offen
                }
            }
            is ApiErgebnis.NichtErreichbar -> Vorbereitungsausgang.Unklar
            is ApiErgebnis.Abgelehnt -> Vorbereitungsausgang.Unklar
        }
    }

    /**
     * Adopts the stored MLS state; confirmation and discard happen only if adoption succeeds.
     */
    private fun uebernimmVorbereitung(planId: String) {
        val lokal = ablage.vorbereiteteAufnahme(planId) ?: return
        // On failure the submission and the stored state remain, so a later clarification can try
        // again.
        if (runCatching { mls.aufnahmeUebernehmen(lokal.zustand) }.isSuccess) {
            postfach.einreichungBestaetigen(planId)
            ablage.verwirfVorbereiteteAufnahme(planId)
        }
    }

    /**
     * The profile is stored first, so the snapshot sent below already contains it.
     */
    private fun ergaenzeProfilUndMelde(kindId: String, profil: ChildProfileRef) {
        ablage.ergaenzeProfil(kindId, profil)
        val kind = ablage.kind(kindId) ?: return
        // The snapshot goes to the supervision group; the result is not checked.
        postfach.sende(kind.supervisionGroupId, kindStandSnapshot(kind))
    }

    @Throws(JSONException::class)
    private fun nimmKindInGruppenAuf(kindId: String, kindGeraet: String) {
        // Group membership is refreshed first, so groups the child joined recently get the new
        // device too.
        gruppenAktualisieren()
        ablage.gruppen()
            .filter { gruppe -> gruppe.members.any { it.memberKind == GroupMemberKind.Child && it.memberId == kindId } }
            .forEach { ablage.merkeAufnahme(it.id, kindGeraet) }
        // The pending admissions are processed at once; those that cannot be handled now stay for
        // durchlauf.
        verarbeiteAusstehendeAufnahmen()
    }

    /**
     * Builds the full state of a child as others in the supervision group should see it.
     */
    private fun kindStandSnapshot(kind: Child): Nutzlast.ChildStateSnapshot {
        val self = self()
        // Only active guardians are listed; ended contacts are left out.
        return Nutzlast.ChildStateSnapshot(
            kind.id,
            kind.name,
            kind.rules,
            kind.stateRevision,
            kind.aktiveGuardians.map { contact ->
                // Der eigene Eintrag traegt die aktuellen Anzeigenamen.
                if (contact.identityId == self.identityId) {
                    // The own entry carries the current per-child and global names instead of
                    // whatever the store held.
                    contact.copy(displayName = kind.guardianDisplayName(self), identityDisplayName = self.displayName)
                } else {
                    contact
                }
            },
            kind.profiles,
        )
    }

    @Throws(JSONException::class)
    private fun kennungDesProfils(antwort: JSONObject): String {
        // getJSONObject and getString throw JSONException when the answer lacks these fields.
        return antwort.getJSONObject("device").getString("identityId")
    }

    // ---------- Guardian-Einladung ----------

    @Throws(MlsFehler::class, JSONException::class)
    fun guardianEinladen(kinderIds: List<String>): Handlung<Einladung> {
        // self() throws without an identity.
        val self = self()
        // Duplicate child ids are removed; an empty selection is rejected before any server call.
        val ids = kinderIds.distinct()
        if (ids.isEmpty()) return Handlung.Abgelehnt("Ohne ausgewähltes Kind gibt es keine Einladung.")
        // Every child must be known locally; the first unknown id rejects the whole invitation.
        val kinder = ids.map { id ->
            val kind = ablage.kind(id) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
            EingeladenesKind(kind.id, kind.name)
        }
        // The code is generated on this device and registered with the server together with the
        // child ids.
        val code = Regeln.neuerGuardiancode()
        val ergebnis = api.post(
            "/guardian-codes",
            JSONObject().apply {
                put("code", code)
                put("childAccountIds", JSONArray(ids))
            },
        )
        // Only a server that accepted the code yields an invitation.
        val wert = when (ergebnis) {
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(ergebnis.meldung)
            is ApiErgebnis.Erfolg -> ergebnis.wert
        }
        // One event id for all children of this invitation.
        val eventId = Hex.neueKennzeichnung()
        ids.mapNotNull { ablage.kind(it) }
            .forEach { feedVormerken(it, eventId, "CodeCreated", null, details = guardiancodedetails) }
        sendeWartendeFeedEintraege()
        // The invitation is signed with this guardian's private key; its expiry comes from the
        // server and is 0 if the timestamp cannot be parsed.
        val einladung = Einladungen.erzeuge(
            code,
            self.identityId,
            self.displayName,
            kinder,
            zeitpunkt(wert.getString("expiresAt")),
            geheimerSchluessel,
        )
        return Handlung.Erledigt(einladung)
    }

    /**
     * Legt fuer jedes Kind ohne Guardian-Feed-Gruppe eine an. Liefert der Server eine schon
     * vorhandene Gruppe zurueck, wird diese uebernommen.
     */
    @Throws(JSONException::class)
    fun feedGruppenNachziehen() {
        // Repairs children that have no feed group yet; without an open core or identity it
        // returns at once.
        if (!offen.get() || self == null) return
        // Only children whose feed group id is null.
        for (kind in ablage.kinder().filter { it.guardianFeedGroupId == null }) {
            // A fresh id is created for each attempt.
            val gruppenId = Hex.neueKennzeichnung()
            try {
                // An MLS failure skips this child; the next call tries again with a new id.
                mls.gruppeAnlegen(Hex.zuBytes(gruppenId))
            } catch (e: Exception) {
                continue
            }
            // The server may already hold a feed group for the child and answers with its id.
            when (val ergebnis = api.put("/children/${kind.id}/guardian-feed-group", JSONObject().put("groupId", gruppenId))) {
                is ApiErgebnis.Erfolg -> {
                    // A missing groupId in the answer keeps the proposed one.
                    val vergeben = ergebnis.wert.optString("groupId", gruppenId)
                    ablage.setzeKind(kind.copy(guardianFeedGroupId = vergeben))
                    // The feed view is opened only when the own proposal won; a group the server
                    // already held is not opened here.
                    if (vergeben == gruppenId) {
                        ablage.feed.sichtOeffnen(kind.id, gruppenId, System.currentTimeMillis())
                    }
                }
                is ApiErgebnis.Abgelehnt -> Unit
                is ApiErgebnis.NichtErreichbar -> return
            }
        }
    }

    // Contact-code members of GuardKern: issuing, listing, checking, redeeming,
    // revoking and rejecting codes, and starting the matching contact operations.

    fun kontaktcodeAusstellen(
        kindId: String,
        begleittextEingabe: String,
    ): Handlung<Kontaktcodes.Ausgestellt> {
        // The open check comes before self(), so a closed core rejects instead of throwing.
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        val self = self()
        val child = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        // Contact codes need a paired device on the child's side.
        if (!child.hatProfil) return Handlung.Abgelehnt("Dieses Kind hat noch kein gekoppeltes Gerät.")
        // Regeln.begleittextZulaessig checks the length before Regeln.begleittext normalizes the
        // text.
        if (!Regeln.begleittextZulaessig(begleittextEingabe)) return Handlung.Abgelehnt("Der Begleittext ist zu lang.")
        // The preview (child, creator, display names, text and an expiry one day from now,
        // 86,400,000 ms) is sealed with the code and signed with the private key; only the code
        // hash and the sealed preview go to the server.
        val ausgestellt =
            Kontaktcodes.stelleAus(
                Kontaktcodes.neuerCode(),
                Kontaktcodes.Vorschau(
                    kindId,
                    self.identityId,
                    child.guardianDisplayName(self),
                    child.name,
                    Regeln.begleittext(begleittextEingabe),
                    System.currentTimeMillis() + KONTAKTCODE_DAUER,
                ),
                geheimerSchluessel,
            )
        // A fresh operation id keys the request on the server and the local record.
        val operationId = Hex.neueKennzeichnung()
        // The plain code is not in the request body, only its hash.
        val rumpf =
            JSONObject()
                .put("kind", "CreateCode")
                .put("codeHash", ausgestellt.codeHash)
                .put("childIds", JSONArray().put(kindId))
                .put(
                    "preview",
                    JSONObject()
                        .put("ciphertext", Base64.encodeToString(ausgestellt.ciphertext, Base64.NO_WRAP))
                        .put("nonce", Base64.encodeToString(ausgestellt.nonce, Base64.NO_WRAP))
                        .put("signature", Base64.encodeToString(ausgestellt.signatur, Base64.NO_WRAP)),
                )
        // The plain code is kept in the local operation, so kontaktvorgangFortsetzen can store it
        // as a Kontaktcode after completion.
        val vorgang =
            Kontaktvorgang(
                operationId = operationId,
                kind = "CreateCode",
                childId = kindId,
                code = ausgestellt.code,
                createdAt = System.currentTimeMillis(),
            )
        // Success maps to the issued code, which carries the plain code for display.
        return when (val ergebnis = kontaktvorgangBeginnen(vorgang, rumpf)) {
            is Handlung.Erledigt -> Handlung.Erledigt(ausgestellt)
            is Handlung.Abgelehnt -> Handlung.Abgelehnt(ergebnis.meldung)
            Handlung.KeineVerbindung -> Handlung.KeineVerbindung
        }
    }

    /**
     * Lists the server's open codes for the child and enriches them with local names and the plain
     * code where this device issued it.
     */
    fun offeneKontaktcodes(kindId: String): Handlung<List<OffenerKontaktcode>> {
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        val self = self()
        val child = ablage.kind(kindId)
        // Local codes indexed by hash; only codes completed on this device have their plain code
        // here.
        val daten = ablage.kontaktcodes(kindId).associateBy { it.codeHash }
        val antwort = api.getListe("/children/$kindId/contact-codes")
        // Network failures and rejections are handed through unchanged.
        if (antwort is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        if (antwort is ApiErgebnis.Abgelehnt) return Handlung.Abgelehnt(antwort.meldung)
        val liste =
            (antwort as ApiErgebnis.Erfolg).wert.let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // The creator decides where the display name comes from.
                    val creator = o.getString("creatorIdentityId")
                    val eigen = creator == self.identityId
                    val gehashter = o.getString("codeHash")
                    OffenerKontaktcode(
                        codeHash = gehashter,
                        childAccountId = o.getString("childAccountId"),
                        creatorIdentityId = creator,
                        creatorDisplayName =
                            if (eigen) {
                                // For own codes the per-child guardian name is shown; an unknown
                                // child gives an empty string.
                                child?.guardianDisplayName(self).orEmpty()
                            } else {
                                // For other creators the name comes from the child's guardian
                                // contact with that identity, or an empty string.
                                child?.guardianContacts?.firstOrNull { it.identityId == creator }?.displayName.orEmpty()
                            },
                        createdAt = zeitpunkt(o.getString("createdAt")),
                        expiresAt = zeitpunkt(o.getString("expiresAt")),
                        code = daten[gehashter]?.code,
                        istEigener = creator == self.identityId,
                    )
                }
            }
        // Expiry and creation times are 0 where the server timestamp cannot be parsed.
        return Handlung.Erledigt(liste)
    }

    /**
     * Checks an entered contact code and decrypts the preview the creator attached.
     */
    fun kontaktangebotPruefen(eingabe: String): Handlung<GeprueftesKontaktangebot> {
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        // Kontaktcodes.ausInhalt extracts the code from the input or returns null.
        val code = Kontaktcodes.ausInhalt(eingabe) ?: return Handlung.Abgelehnt("Das ist kein Kontaktcode.")
        // Only the hash of the code goes to the server.
        val antwort = api.post("/contact-codes/check", JSONObject().put("codeHash", Kontaktcodes.hash(code)))
        if (antwort is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        // A 404 means the code is unknown or no longer valid.
        if (antwort is ApiErgebnis.Abgelehnt) {
            return Handlung.Abgelehnt(
                if (antwort.status == 404) "Dieser Kontaktcode gilt nicht mehr." else antwort.meldung,
            )
        }
        val wert = (antwort as ApiErgebnis.Erfolg).wert
        val kindId = wert.getString("childAccountId")
        val ersteller = wert.getString("creatorIdentityId")
        val gueltigBis = zeitpunkt(wert.getString("expiresAt"))
        // The preview is opened with the code and checked against the creator's signing key; null
        // means preview and code do not belong together.
        val vorschau =
            Kontaktcodes.liesVorschau(
                code = code,
                kindId = kindId,
                erstellerId = ersteller,
                signierschluessel = Base64.decode(wert.getString("creatorSigningPublicKey"), Base64.NO_WRAP),
                ciphertext = Base64.decode(wert.getString("previewCiphertext"), Base64.NO_WRAP),
                nonce = Base64.decode(wert.getString("previewNonce"), Base64.NO_WRAP),
                signatur = Base64.decode(wert.getString("previewSignature"), Base64.NO_WRAP),
            )
                ?: return Handlung.Abgelehnt("Diese Einladung passt nicht zum Code und wird nicht angezeigt.")
        // vomEigenenKonto is true when the invited child belongs to this account;
        // kontaktangebotEinloesen refuses that child as a selection.
        return Handlung.Erledigt(
            GeprueftesKontaktangebot(
                code = code,
                codeHash = Kontaktcodes.hash(code),
                childAccountId = kindId,
                creatorIdentityId = ersteller,
                creatorDisplayName = vorschau.creatorDisplayName,
                childName = vorschau.childName,
                accompanyingText = vorschau.accompanyingText,
                expiresAt = gueltigBis,
                vomEigenenKonto = ablage.kind(kindId) != null,
            ),
        )
    }

    fun kontaktangebotEinloesen(
        angebot: GeprueftesKontaktangebot,
        kinderIds: List<String>,
    ): Handlung<Unit> {
        // Redeems an offer for a selection of own children.
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        // Duplicates are removed; an empty selection is rejected.
        val auswahl = kinderIds.distinct()
        if (auswahl.isEmpty()) return Handlung.Abgelehnt("Ohne ausgewähltes Kind entsteht kein Kontakt.")
        // The invited child cannot be chosen as its own contact.
        if (auswahl.any { it == angebot.childAccountId }) return Handlung.Abgelehnt("Das eingeladene Kind ist nicht auswählbar.")
        // Each selected child must exist and have a paired device; the first failure rejects the
        // whole call.
        for (kind in auswahl) {
            val child = ablage.kind(kind) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
            if (!child.hatProfil) {
                return Handlung.Abgelehnt("Ein Kind ohne gekoppeltes Gerät bekommt keine Kontakte.")
            }
        }
        // A fresh proposed group id per selected child.
        val vorschlag = JSONArray()
        auswahl.forEach { peerId ->
            vorschlag.put(JSONObject().put("peerChildId", peerId).put("groupId", Hex.neueKennzeichnung()))
        }
        // The operation stores the invited child and its name; kindname later takes the name from
        // here when no other local source has one.
        val vorgang =
            Kontaktvorgang(
                operationId = Hex.neueKennzeichnung(),
                kind = "Redeem",
                childId = angebot.childAccountId,
                code = "",
                createdAt = System.currentTimeMillis(),
                peerName = angebot.childName,
            )
        // Only the hash of the code goes into the request.
        val rumpf =
            JSONObject()
                .put("kind", "Redeem")
                .put("codeHash", angebot.codeHash)
                .put("childIds", JSONArray(auswahl))
                .put("proposedGroups", vorschlag)
        return kontaktvorgangBeginnen(vorgang, rumpf)
    }

    /** Der eingeladene Erziehungsberechtigte weist das Angebot ab. */
    fun kontaktcodeAblehnen(angebot: GeprueftesKontaktangebot): Handlung<Unit> =
        kontaktvorgang("Reject", angebot.childAccountId, angebot.codeHash)

    /** Der Initiator zieht seinen offenen Code zurück und löscht ihn lokal. */
    fun kontaktcodeZurueckziehen(offenerCode: OffenerKontaktcode): Handlung<Unit> {
        // The local plain code is dropped only after the server accepted the revocation.
        val ergebnis = kontaktvorgang("Revoke", offenerCode.childAccountId, offenerCode.codeHash)
        if (ergebnis is Handlung.Erledigt) ablage.verwirfKontaktcode(offenerCode.codeHash)
        return ergebnis
    }

    /**
     * Shared by reject and revoke: a request with the operation kind and the code hash.
     */
    private fun kontaktvorgang(
        art: String,
        kindId: String,
        codeHash: String,
    ): Handlung<Unit> {
        // The open check comes first, so no operation is recorded on a closed core.
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        val vorgang =
            Kontaktvorgang(
                operationId = Hex.neueKennzeichnung(),
                kind = art,
                childId = kindId,
                code = "",
                createdAt = System.currentTimeMillis(),
            )
        val rumpf = JSONObject().put("kind", art).put("codeHash", codeHash)
        return kontaktvorgangBeginnen(vorgang, rumpf)
    }

    /** Legt den Vorgang lokal an und führt ihn bis zum ersten Ergebnis. */
    private fun kontaktvorgangBeginnen(
        vorgang: Kontaktvorgang,
        rumpf: JSONObject,
    ): Handlung<Unit> {
        // The request is stored with state New before it is sent, so after a crash or a 404 the
        // same body can be sent again.
        ablage.setzeKontaktvorgang(vorgang.copy(request = rumpf.toString(), state = "New"))
        // On no connection the local record stays, and durchlauf resumes the operation through
        // kontaktvorgangFortsetzen.
        return when (val ergebnis = kontaktvorgangAnfragen(vorgang.operationId, rumpf)) {
            is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> {
                // A rejected request leaves nothing behind locally.
                ablage.verwirfKontaktvorgang(vorgang.operationId)
                Handlung.Abgelehnt(ergebnis.meldung)
            }
            is ApiErgebnis.Erfolg -> kontaktvorgangFortsetzen(vorgang.operationId)
        }
    }

    /**
     * PUT under the operation id, so a repeated request for the same id addresses the same
     * operation.
     */
    private fun kontaktvorgangAnfragen(
        operationId: String,
        rumpf: JSONObject,
    ): ApiErgebnis<JSONObject> {
        // Each successful answer marks the local record as accepted.
        val antwort = api.put("/contact-operations/$operationId", rumpf)
        if (antwort is ApiErgebnis.Erfolg) ablage.kontaktvorgangAngenommen(operationId)
        return antwort
    }

    /**
     * Holds the instance monitor; the nested call to verarbeiteKontaktplaene takes the same
     * monitor again, which JVM monitors allow.
     */
    @Synchronized
    private fun kontaktvorgangFortsetzen(vorgangId: String): Handlung<Unit> {
        // An operation finished earlier in this process needs no further calls.
        if (vorgangId in abgeschlosseneVorgaenge) return Handlung.Erledigt(Unit)
        // Own plan contributions are submitted before the state is read, so the state can already
        // list their plan hashes.
        verarbeiteKontaktplaene()
        // The server's state of the operation decides the remaining steps.
        val stand = when (val antwort = api.get("/contact-operations/$vorgangId")) {
            is ApiErgebnis.Abgelehnt -> {
                // Rejections other than 404 return without touching the local record.
                if (antwort.status != 404) return Handlung.Abgelehnt(antwort.meldung)
                // Ein noch nicht angenommener, frischer Vorgang wird erneut angefragt
                val kontaktvorgang = ablage.kontaktvorgang(vorgangId)
                    ?.takeIf { it.state == "New" && it.request.isNotBlank() && System.currentTimeMillis() - it.createdAt < KONTAKTCODE_DAUER }
                    ?: run {
                        // A 404 for an operation that was accepted before, has no stored request
                        // or is older than one day means it is gone; the record is discarded.
                        ablage.verwirfKontaktvorgang(vorgangId)
                        return Handlung.Abgelehnt(antwort.meldung)
                    }
                // A fresh operation unknown to the server is requested again with the stored body.
                when (val wiederholung = kontaktvorgangAnfragen(vorgangId, JSONObject(kontaktvorgang.request))) {
                    is ApiErgebnis.Abgelehnt -> {
                        ablage.verwirfKontaktvorgang(vorgangId)
                        return Handlung.Abgelehnt(wiederholung.meldung)
                    }
                    is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
                    is ApiErgebnis.Erfolg -> wiederholung.wert
                }
            }
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Erfolg -> antwort.wert.also {
                // A successful read while the record still says New marks it as accepted.
                ablage.kontaktvorgang(vorgangId)
                    ?.takeIf { kontaktvorgang -> kontaktvorgang.state == "New" }
                    ?.let { ablage.kontaktvorgangAngenommen(vorgangId) }
            }
        }
        // A rejected operation is acknowledged and discarded; the server's reason is shown if it
        // sent one.
        if (stand.optString("state") == "Rejected") {
            // The result of the acknowledgement is not checked.
            api.post("/contact-operations/$vorgangId/ack", null)
            ablage.verwirfKontaktvorgang(vorgangId)
            return Handlung.Abgelehnt(
                if (stand.isNull("rejectionReason")) "Dieser Vorgang ist endgültig gescheitert."
                else stand.optString("rejectionReason"),
            )
        }
        // The local record is read again because the branches above may have updated it.
        val vorgang = ablage.kontaktvorgang(vorgangId)
        // For a separation still in progress the missing seals are delivered first; the answer may
        // already be the next state.
        val aktuell = if (vorgang?.kind == "Separate" && stand.optString("state") != "Completed")
            siegelAbliefern(vorgang, stand)
        else stand
        // A completed operation skips straight to the acknowledgement below.
        if (aktuell.optString("state") != "Completed") {
            val gruppen = aktuell.optJSONArray("groups") ?: JSONArray()
            val planBestaetigungen = JSONArray()
            // Every group must already have a plan hash; a missing one means other devices are
            // still preparing, and the operation stays for a later call.
            for (nummer in 0 until gruppen.length()) {
                val gruppe = gruppen.getJSONObject(nummer)
                val planHash = gruppe.optString("planHash").takeIf { hash -> hash.isNotBlank() && !gruppe.isNull("planHash") }
                    ?: return Handlung.Abgelehnt("Die Vorbereitung läuft noch.")
                planBestaetigungen.put(JSONObject().put("groupId", gruppe.optString("groupId")).put("planHash", planHash))
            }
            // The server completes the operation only for the confirmed plan hashes.
            when (val antwort = api.post("/contact-operations/$vorgangId/complete", JSONObject().put("planHashes", planBestaetigungen))) {
                is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(antwort.meldung)
                is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
                is ApiErgebnis.Erfolg -> Unit
            }
        }
        // Only code-issuing operations store a plain code locally.
        val codeVorgang = ablage.kontaktvorgang(vorgangId)?.takeIf { eintrag -> eintrag.kind == "CreateCode" }
        // The local code record keeps the plain code; the expiry is 0 if the answer lacks a
        // parseable expiresAt.
        if (codeVorgang?.code?.isNotBlank() == true) {
            ablage.setzeKontaktcode(
                Kontaktcode(
                    Kontaktcodes.hash(codeVorgang.code),
                    codeVorgang.childId,
                    codeVorgang.code,
                    codeVorgang.createdAt,
                    zeitpunkt(aktuell.optString("expiresAt")),
                ),
            )
        }
        // Acknowledged, discarded locally and remembered as done for this process.
        api.post("/contact-operations/$vorgangId/ack", null)
        ablage.verwirfKontaktvorgang(vorgangId)
        abgeschlosseneVorgaenge += vorgangId
        // Plans that became due with completion are handled at once.
        verarbeiteKontaktplaene()
        // For connections and separations the contact lists of both involved children are
        // reloaded, but only for children of this account.
        val betroffen = vorgang?.takeIf { eintrag -> eintrag.kind == "Connect" || eintrag.kind == "Separate" }
            ?.let { eintrag -> listOf(eintrag.childId, eintrag.peerChildId).filter { kindId -> ablage.kind(kindId) != null } }
            .orEmpty()
        // Each reload replaces the stored contacts of one child.
        betroffen.forEach(::kontakteAktualisieren)
        // After a separation each own child marks the chat of the separated contact, found by
        // contactId.
        vorgang?.takeIf { eintrag -> eintrag.kind == "Separate" }?.let { eintrag ->
            listOf(eintrag.childId, eintrag.peerChildId).filter { kindId -> ablage.kind(kindId) != null }.forEach { kindId ->
                val gegenseite = ablage.kinderkontakte(kindId).firstOrNull { it.contactId == eintrag.contactId }
                // The operation id is passed along as the reason for the separation.
                if (gegenseite != null) kontaktDesKindesGetrennt(kindId, gegenseite.chatId, vorgangId)
            }
        }
        // Reaching this point counts as success even if acknowledgement or refresh calls failed.
        return Handlung.Erledigt(Unit)
    }

    /**
     * Walks the server's contact plan jobs and adds this device's part to each one that is due.
     */
    @Synchronized
    fun verarbeiteKontaktplaene() {
        // Without an open core or identity there is nothing to do.
        if (!offen.get() || self == null) return
        val antwort = api.get("/contact-plans")
        // A failed request or a missing jobs array returns before the cleanup at the end.
        val auftraege = when (antwort) {
            is ApiErgebnis.Erfolg -> antwort.wert.optJSONArray("jobs") ?: return
            else -> return
        }
        val gelistetePlanIds = mutableSetOf<String>()
        for (nummer in 0 until auftraege.length()) {
            val auftrag = auftraege.getJSONObject(nummer)
            // Every listed plan id is collected, so the cleanup below only touches plans the
            // server no longer lists.
            val planId = auftrag.optString("planId")
            gelistetePlanIds += planId
            // A completed job turns its prepared feed event into an own feed entry, adopts the
            // prepared state and acknowledges the plan.
            if (auftrag.optString("outcome") == "Completed") {
                uebernimmEigenenFeedEintrag(auftrag)
                planzweigUebernehmen(planId, "/contact-plans")
                continue
            }
            // isNull is also true for a missing field, so only a job without alreadyPrepared, or
            // with it set to null, is prepared again.
            if (!auftrag.isNull("alreadyPrepared")) continue
            // Creation jobs build a new contact group from scratch.
            if (auftrag.optString("purpose") == "Creation") {
                kontaktgruppeAnlegen(auftrag)
                continue
            }
            // Only Event jobs reach the rest of the loop.
            if (auftrag.optString("purpose") != "Event") continue
            val gruppenId = auftrag.optString("groupId")
            // The group must be known to the mailbox and at exactly the expected epoch; otherwise
            // the job waits for a later run.
            if (!postfach.kenntGruppe(gruppenId)) continue
            val erwarteteEpoche = auftrag.optInt("expectedEpoch").toLong()
            if (postfach.epoche(gruppenId) != erwarteteEpoche) continue
            // Direct child groups receive a separation notice, other groups a feed event; null
            // means nothing applies.
            val nutzlast = (if (auftrag.optString("groupKind") == "ChildDirect") trennungshinweis(auftrag) else feedEreignis(auftrag))
                ?: continue
            // Devices to admit together with the message; empty means a plain message into the
            // existing group.
            val empfaenger = auftrag.optJSONArray("recipientDeviceIds")
                ?.let { feld -> (0 until feld.length()).map(feld::getString) }
                ?: emptyList()
            // The encoded feed event is stored under the plan id, so uebernimmEigenenFeedEintrag
            // can find it once the plan completes.
            if (nutzlast is Nutzlast.FeedEvent) ablage.feed.merkeVorbereitet(planId, nutzlast.childAccountId, Nutzlasten.kodiere(nutzlast))
            val items = JSONArray()
            // Without recipients the payload is encrypted as a single application message.
            if (empfaenger.isEmpty()) {
                // An encryption failure skips this job.
                val msg = try { mls.verschluesseln(Hex.zuBytes(gruppenId), Nutzlasten.kodiere(nutzlast)) } catch (e: Exception) { continue }
                items.put(planItem("Application", msg, null))
            } else {
                val reservierte = auftrag.optJSONArray("reservedKeyPackages") ?: JSONArray()
                // The reserved key packages are decoded in the order the server lists them.
                val pakete = (0 until reservierte.length()).map { Base64.decode(reservierte.getJSONObject(it).getString("keyPackage"), Base64.NO_WRAP) }
                // Exactly one key package per recipient, or the job is skipped.
                if (pakete.size != empfaenger.size) continue
                // Any older preparation for this plan is dropped before a new one is made.
                ablage.verwirfVorbereiteteAufnahme(planId)
                // Preparing the admission also produces the commit, the welcomes and the encrypted
                // initial data.
                val vorbereitet = try { mls.aufnahmeVorbereiten(Hex.zuBytes(gruppenId), pakete, Nutzlasten.kodiere(nutzlast)) } catch (e: Exception) { continue }
                // Stored under contact:<operationId>, so the cleanup below can tell contact plans
                // from other prepared admissions.
                ablage.setzeVorbereiteteAufnahme(VorbereiteteAufnahmeLokal(planId, "$KONTAKT:${auftrag.optString("operationId")}", gruppenId, erwarteteEpoche, vorbereitet.zustand))
                // Order of items: commit, a welcome per new device addressed to all recipients,
                // then the initial data.
                items.put(planItem("Commit", vorbereitet.commit, null))
                vorbereitet.welcomes.forEach { welcome -> items.put(planItem("Welcome", welcome, empfaenger)) }
                items.put(planItem("Application", vorbereitet.initialdaten, null))
            }
            // The plan is sent with the expected epoch and revisions; the result is not checked,
            // and the next run sees from alreadyPrepared whether it arrived.
            api.put(
                "/contact-operations/${auftrag.optString("operationId")}/plans/$gruppenId",
                JSONObject()
                    .put("expectedEpoch", erwarteteEpoche)
                    .put("expectedRevision", auftrag.optLong("expectedRevision"))
                    .put("expectedStateRevision", auftrag.optLong("expectedStateRevision"))
                    .put("items", items),
            )
        }
        // Vorbereitete Aufnahmen ohne zugehörigen Auftrag werden geklärt
        ablage.vorbereiteteAufnahmen()
            .filter { eintrag -> eintrag.operationId.startsWith("$KONTAKT:") }
            .filter { eintrag -> eintrag.planId !in gelistetePlanIds }
            .forEach { klaerePlanzweig(it.planId, "/contact-plans") }
    }

    /**
     * Anwendungslogik des Guardian Core: Kontaktgruppen, Trennungshinweise und Konten-Feed.
     */

    /** Kontaktgruppe für zwei Kinder anlegen und den Zustellplan an den Server senden. */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private fun kontaktgruppeAnlegen(job: JSONObject) {
        // Builds an MLS group for two children with the devices the server reserved, then sends
        // the delivery plan.
        val gruppenId = job.optString("groupId")
        // A group this device already knows has been built; nothing is sent again.
        if (postfach.kenntGruppe(gruppenId)) return // idempotent
        val kinder = job.optJSONArray("memberChildIds") ?: return
        // Exactly two children or the job is skipped.
        if (kinder.length() != 2) return
        // The operation is only a name source; it may be null.
        val vorgang = ablage.kontaktvorgang(job.optString("operationId"))
        val kindA = kinder.getString(0)
        val kindB = kinder.getString(1)
        // Without a name for both children no group is built.
        val nameA = kindname(kindA, vorgang) ?: return
        val nameB = kindname(kindB, vorgang) ?: return
        // Devices that receive a welcome, in the server's order.
        val empfaenger = job.optJSONArray("recipientDeviceIds")
            ?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()
        // Key packages by device id; a duplicate device id keeps the last entry.
        val reservierte = (job.optJSONArray("reservedKeyPackages") ?: JSONArray())
            .let { array ->
                List(array.length()) { index ->
                    val eintrag = array.getJSONObject(index)
                    eintrag.getString("deviceId") to
                        Base64.decode(eintrag.getString("keyPackage"), Base64.NO_WRAP)
                }.toMap()
            }
        // One reserved key package per recipient or the job is skipped.
        if (reservierte.size != empfaenger.size) return
        val gruppe = Hex.zuBytes(gruppenId)
        val zustellungen = JSONArray()
        // Updated after each added member; the plan reports the epoch after the last addition.
        var aktuelleEpoche = 0uL
        @Suppress("TooGenericExceptionCaught") // fehlerhafter Job → überspringen, nicht abbrechen
        try {
            // Each recipient is added one by one. Example with devices d1, d2, d3: Welcome to d1;
            // Commit to [d1] and Welcome to d2; Commit to [d1, d2] and Welcome to d3.
            mls.gruppeAnlegen(gruppe)
            val bisherige = mutableListOf<String>()
            for (geraet in empfaenger) {
                // A missing key package throws, and the catch below skips the job.
                val keyPackage = reservierte[geraet] ?: error("KeyPackage fehlt")
                val aufnahme = mls.mitgliedAufnehmen(gruppe, keyPackage)
                aktuelleEpoche = aufnahme.epoche
                if (bisherige.isNotEmpty()) {
                    zustellungen.put(planItem("Commit", aufnahme.commit, bisherige))
                }
                zustellungen.put(planItem("Welcome", aufnahme.welcome, listOf(geraet)))
                bisherige += geraet
            }
            // Eine Application-Nachricht trägt Kind und Name je Mitglied.
            zustellungen.put(
                planItem(
                    "Application",
                    mls.verschluesseln(
                        gruppe,
                        Nutzlasten.kodiere(
                            Nutzlast.ContactInit(kindA, nameA, kindB, nameB),
                        ),
                    ),
                    null,
                ),
            )
        } catch (_: Exception) {
            // Aufbau der Gruppe fehlgeschlagen → kein Plan wird gesendet.
            return
        }
        // The names are stored before the plan goes out, so the chat shows them even before the
        // group's own init message arrives.
        ablage.setzeKontaktnamen(gruppenId, kindA, nameA, kindB, nameB)
        // The server receives the final epoch and the job's revisions; the result is not checked.
        api.put(
            "/contact-operations/" + job.optString("operationId") +
                "/plans/" + gruppenId,
            JSONObject()
                .put("expectedEpoch", aktuelleEpoche.toLong())
                .put("expectedRevision", job.optLong("expectedRevision"))
                .put("expectedStateRevision", job.optLong("expectedStateRevision"))
                .put("items", zustellungen),
        )
    }

    /** Namensquellen eines Kinds: eigene Ablage, dann der Name aus dem Kontaktvorgang. */
    private fun kindname(kindId: String, vorgang: Kontaktvorgang?): String? =
        ablage.kind(kindId)?.name
            ?: vorgang?.peerName?.takeIf { it.isNotBlank() }

    /** Übersetzt den Vorgangs-Job in einen Feed-Eintrag. */
    @Suppress("CyclomaticComplexMethod")
    private fun feedEreignis(job: JSONObject): Nutzlast.FeedEvent? {
        // The first member child is treated as the child this feed entry belongs to.
        val beteiligte = job.optJSONArray("memberChildIds") ?: JSONArray()
        if (beteiligte.length() <= 0) return null
        val eigenesKind = beteiligte.getString(0)
        // Feedregeln.ausKontaktvorgang decides the event kind, subject and details; null means the
        // job is not documented.
        val details = Feedregeln.ausKontaktvorgang(
            operationKind = job.optString("operationKind"),
            eigenesKindId = eigenesKind,
            eingeladenesKindId = job.takeUnless { it.isNull("invitedChildId") }?.optString("invitedChildId"),
            peerKindIds = feedEreignisListe(job, "peerChildIds"),
            bestehendeKontakte = feedEreignisListe(job, "existingPeerChildIds"),
        ) ?: return null
        val handelnde = job.optString("actorIdentityId")
        // The acting guardian's name is looked up locally.
        val handelnderName = guardianname(handelnde, eigenesKind)
        var anzeigedetails = details.details
        var handelnder = handelnderName
        // For separations, name and reason come from the separation data, and the entry also
        // carries the contactId.
        if (job.optString("operationKind") == "Separate") {
            // Bei Trennungen bestimmen die Trennungsangaben Name und Grund.
            val angaben = trennungsangaben(job) ?: return null
            // The name from the separation data replaces the local lookup.
            handelnder = angaben.actorDisplayName
            anzeigedetails = details.details + buildMap {
                put("contactId", angaben.contactId)
                angaben.reason?.let { put("reason", it) }
            }
        }
        // If the entry has a subject child, its name is added as peerChildName when one is known.
        val gegenstand = details.subjectId
        if (gegenstand != null) {
            // The two-argument kindname returns a String, blank when no source has a name.
            val gegenstandName = kindname(gegenstand, job.optString("operationId")).takeIf { it.isNotBlank() }
            if (gegenstandName != null) {
                anzeigedetails = anzeigedetails + mapOf("peerChildName" to gegenstandName)
            }
        }
        // The plan id is the event id, which is how the prepared entry and the completed plan are
        // matched.
        return Nutzlast.FeedEvent(
            eventId = job.optString("planId"),
            eventKind = details.art,
            childAccountId = eigenesKind,
            occurredAt = System.currentTimeMillis(),
            actorIdentityId = handelnde,
            actorDisplayName = handelnder,
            subjectId = details.subjectId,
            details = anzeigedetails,
        )
    }

    /** Liest ein JSON-Array von Strings; fehlt es, entsteht eine leere Liste. */
    private fun feedEreignisListe(job: JSONObject, jsonArrayName: String): List<String> {
        // A missing array yields an empty list; getString throws for non-string elements.
        val array = job.optJSONArray(jsonArrayName) ?: JSONArray()
        return List(array.length()) { index -> array.getString(index) }
    }

    /**
     * Resolves a guardian's name from local data; an empty string if none is found.
     */
    private fun guardianname(identityId: String, eigenesKindId: String): String {
        // The own identity always uses the current own display name.
        if (identityId == self?.identityId) {
            return self().displayName
        }
        val kinder = ablage.kinder()
        // The own child's contacts are searched first, then those of the other children.
        val kindZuerst = kinder.filter { it.id == eigenesKindId } + kinder.filter { it.id != eigenesKindId }
        // The first contact of that identity with a non-blank global display name wins.
        return kindZuerst.flatMap { it.guardianContacts }
            .firstOrNull {
                it.identityId == identityId &&
                    it.identityDisplayName.isNotBlank()
            }?.identityDisplayName ?: ""
    }

    /**
     * Name sources in order: the own child record, any child contact that names this child as
     * peer, a Redeem operation for this child; otherwise an empty string.
     */
    private fun kindname(kindId: String, vorgangsId: String? = null): String {
        // A blank local name counts as missing.
        val eigenerName = ablage.kind(kindId)?.name?.takeIf { it.isNotBlank() }
        if (eigenerName != null) return eigenerName
        val kontaktName = ablage.alleKinderkontakte()
            .firstOrNull { it.peerChildId == kindId && it.peerName.isNotBlank() }?.peerName
        if (kontaktName != null) return kontaktName
        // Only a Redeem operation for this very child is used as a source.
        val vorgangsName = vorgangsId?.let { id ->
            ablage.kontaktvorgang(id)?.takeIf {
                it.kind == "Redeem" && it.childId == kindId
            }?.peerName
        }
        return vorgangsName ?: ""
    }

    /** Trennungshinweis aus den Trennungsangaben eines Separate-Vorgangs aufbereiten. */
    private fun trennungshinweis(job: JSONObject): Nutzlast.ChildContactSeparated? {
        // Only separation jobs carry a notice.
        if (job.optString("operationKind") != "Separate") return null
        val angaben = trennungsangaben(job) ?: return null
        // Without a signature there is nothing to send.
        val siegel = angaben.hinweis ?: return null
        // The plan id is the notice's own id, followed by the operation, contact, local time,
        // actor, public key and signature.
        return Nutzlast.ChildContactSeparated(
            job.optString("planId"),
            angaben.operationId,
            angaben.contactId,
            System.currentTimeMillis(),
            angaben.actorIdentityId,
            angaben.actorDisplayName,
            siegel.oeffentlicherSchluessel,
            siegel.signatur,
        )
    }

    /**
     * Angaben eines Trennungshinweises: die eigene (unsiegelte) Operationsablage des
     * Handelnden oder die vertraulich siegelten Auftrags-Anhänge.
     */
    private fun trennungsangaben(
        job: JSONObject,
    ): Trennungssiegel.Angaben? {
        // Two sources: the own separation operation, or the seal the server attached for this
        // device.
        val vorgangsId = job.optString("operationId")
        val eigener = ablage.kontaktvorgang(vorgangsId)
            ?.takeIf { it.kind == "Separate" }
        // This device started the separation, so it signs the data itself.
        if (eigener != null) {
            return eigeneTrennungsangaben(eigener)
        }
        // isNull is true for missing fields too; each of seal, key package and contact id must be
        // present.
        if (job.isNull("seal") || job.isNull("sealKeyPackage") || job.isNull("contactId")) {
            return null
        }
        // The seal is opened with the MLS session for this device; the result may be null.
        return Trennungssiegel.oeffne(
            mls = mls,
            siegel = Base64.decode(job.getString("seal"), Base64.NO_WRAP),
            keyPackage = Base64.decode(job.getString("sealKeyPackage"), Base64.NO_WRAP),
            eigeneGeraeteId = self().deviceId,
            operationId = vorgangsId,
            contactId = job.getString("contactId"),
            actorIdentityId = job.optString("actorIdentityId"),
        )
    }

    /** Der Handelnde unterschreibt die Angaben seines eigenen Trennungsvorgangs. */
    private fun eigeneTrennungsangaben(
        vorgang: Kontaktvorgang,
    ): Trennungssiegel.Angaben {
        // Signs the data of this device's own separation.
        val selbst = self()
        // The actor's name is the per-child guardian name if the child is known, otherwise the own
        // display name; a blank reason becomes null.
        return Trennungssiegel.unterschreibe(
            angaben = Trennungssiegel.Angaben(
                operationId = vorgang.operationId,
                contactId = vorgang.contactId,
                actorIdentityId = selbst.identityId,
                actorDisplayName = ablage.kind(vorgang.childId)
                    ?.guardianDisplayName(selbst) ?: selbst.displayName,
                reason = vorgang.reason?.takeIf { it.isNotBlank() },
            ),
            oeffentlicherSchluessel = oeffentlicherSchluessel,
            geheimerSchluessel = geheimerSchluessel,
        )
    }

    /** Konten-Feed; leer, solange der Kern nicht offen ist. */
    fun feed(anzahl: Int): FeedSeite {
        // On a closed core an empty page with no further entries.
        if (!offen.get()) return FeedSeite(zeilen = emptyList(), weitere = false)
        // Only entries of locally known children are read.
        val kinderNachId = ablage.kinder().associateBy { it.id }
        // Eine Zeile mehr holen, um zu erkennen, ob weitere Einträge vorliegen.
        val geholt = ablage.feed.eintraege(kinderNachId.keys, anzahl + 1)
        // One entry more than requested is fetched to detect a further page; example: anzahl 20
        // fetches up to 21, and if 21 arrive, 20 are shown and weitere is true.
        return FeedSeite(
            zeilen = geholt.take(anzahl).map { feedZeile(it, kinderNachId) },
            weitere = geholt.size > anzahl,
        )
    }

    /**
     * Resolves names for one feed entry and counts reviews ended by it.
     */
    internal fun feedZeile(eintrag: FeedEntry, kinder: Map<String, Child>): FeedZeile {
        // The owning child may be missing; its name is then shown as empty.
        val eigenesKind = kinder[eintrag.childAccountId]
        // A non-blank actor name from the entry wins over a local lookup.
        val handelnderName = eintrag.actorDisplayName?.takeIf { it.isNotBlank() }
            ?: guardianname(eintrag.actorIdentityId, eintrag.childAccountId)
        // Namen der beteiligten Kinder: zuerst lokal, sonst die im Ereignis mitgelieferten.
        val beteiligte = buildList {
            // Involved children: the peer plus the comma-separated new and existing contact lists,
            // with blank parts dropped.
            eintrag.details["peerChildId"]?.let { add(it) }
            listOf("newContactChildIds", "existingContactChildIds").forEach { feld ->
                eintrag.details[feld]?.split(',')?.filter(String::isNotBlank)?.let(::addAll)
            }
        }
        // Each involved child gets a name from kindname.
        val kindnamen = beteiligte.associateWith { id ->
            kindname(id).ifBlank {
                // Only the peer child falls back to the name the event carried, then to the owning
                // child's contact list; other ids stay blank.
                if (id == eintrag.details["peerChildId"]) {
                    eintrag.details["peerChildName"].orEmpty().ifBlank {
                        ablage.kinderkontakte(eintrag.childAccountId)
                            .firstOrNull { it.peerChildId == id }?.peerName.orEmpty()
                    }
                } else {
                    ""
                }
            }
        }
        // Counts reviews ended by this event. For separations the part before the first colon is
        // used; example: op7:x gives op7, and an id without a colon is used whole.
        val offeneFreigaben = when (eintrag.eventKind) {
            "ContactSeparated" -> ablage.pruefungen
                .anzahlBeendet(eintrag.eventId.substringBefore(':'), eintrag.childAccountId)
            "ChildWithdrawnFromGroup", "ChildRemovedFromGroup" -> ablage.pruefungen
                .anzahlBeendet(eintrag.eventId, eintrag.childAccountId)
            else -> 0
        }
        // nichtMehrGesendet carries the count of ended reviews.
        return FeedZeile(
            eintrag = eintrag,
            kindName = eigenesKind?.name.orEmpty(),
            handelnderName = handelnderName,
            kindNamen = kindnamen,
            nichtMehrGesendet = offeneFreigaben,
        )
    }

    /** Reiht ein Feedereignis zum späteren Senden ein. */
    internal fun feedVormerken(kind: Child, eventId: String, art: String, subjectId: String?, details: Map<String, String>) {
        // The entry carries the global display name, not the per-child name.
        val guardian = self()
        // occurredAt is this device's clock; it serves as the fallback when the server gives no
        // acceptance time.
        val ereignis = Nutzlast.FeedEvent(eventId, art, kind.id, System.currentTimeMillis(),
            guardian.identityId, guardian.displayName, subjectId, details)
        // Stored encoded, with the event id as key; sendeWartendeFeedEintraege sends it later.
        ablage.feed.vormerken(eventId, kind.id, Nutzlasten.kodiere(ereignis), System.currentTimeMillis())
    }

    /** Reicht die wartenden Feedereignisse ein; angenommene werden als eigene Einträge erledigt. */
    @Synchronized
    fun sendeWartendeFeedEintraege() {
        // Holds the instance monitor; nothing is sent when closed or without identity.
        if (!offen.get() || self == null) return
        // Each queued event for a child is looked at once per call.
        for (auftrag in ablage.feed.ausgang()) {
            // A payload that no longer decodes as a feed event, or a child that is gone, is
            // settled without an entry.
            val ereignis = Nutzlasten.lies(auftrag.nutzlast) as? Nutzlast.FeedEvent
            val kind = ablage.kind(auftrag.childId)
            if (ereignis == null || kind == null) {
                ablage.feed.erledige(auftrag, null); continue
            }
            // Without a known feed group the event waits.
            val gruppe = kind.guardianFeedGroupId
            if (gruppe == null || !postfach.kenntGruppe(gruppe)) continue
            // Nicht in eine Gruppe senden, für die hier eine Vorbereitung liegt.
            if (ablage.hatVorbereitungFuer(gruppe)) continue
            // A stored submission id means an earlier send may have arrived.
            val einreichungId = auftrag.submissionId
            if (einreichungId != null) {
                // Schon eingereicht: beim Dienst nachfragen, ob die Einreichung angenommen wurde.
                when (val ergebnis = postfach.einreichungGeklaert(einreichungId)) {
                    is ApiErgebnis.Erfolg -> {
                        val annahme = ergebnis.wert
                        // Accepted: the own entry is stored with the server's sequence and time,
                        // and the submission is acknowledged.
                        if (annahme != null) {
                            ablage.feed.erledige(auftrag,
                                eigenerEintrag(ereignis, annahme.sequence, annahme.angenommenAt))
                            postfach.einreichungBestaetigen(einreichungId)
                            continue
                        }
                        // Nicht angenommen: Einreichnummer vergessen, dann frisch einreichen.
                        ablage.feed.merkeEinreichung(auftrag.eventId, auftrag.childId, null)
                    }
                    is ApiErgebnis.NichtErreichbar -> continue
                    is ApiErgebnis.Abgelehnt -> continue
                }
            }
            // A fresh submission id is stored before sending, so a crash during the send can be
            // clarified next time.
            val neueEinreichungId = Hex.neueKennzeichnung()
            ablage.feed.merkeEinreichung(auftrag.eventId, auftrag.childId, neueEinreichungId)
            // Sent into the child's feed group.
            when (val ergebnis = postfach.sende(gruppe, ereignis, neueEinreichungId)) {
                is ApiErgebnis.Erfolg -> {
                    // The own entry takes the server's sequence and acceptance time.
                    ablage.feed.erledige(auftrag,
                        eigenerEintrag(ereignis, ergebnis.wert.sequence, ergebnis.wert.angenommenAt))
                    postfach.einreichungBestaetigen(neueEinreichungId)
                }
                is ApiErgebnis.NichtErreichbar -> continue
                is ApiErgebnis.Abgelehnt -> {
                    // Abgelehnt: Einreichnummer freigeben; endgültig Abgelehntes ist erledigt,
                    // bei 409 wird zusätzlich abgeholt.
                    ablage.feed.merkeEinreichung(auftrag.eventId, auftrag.childId, null)
                    // A final rejection drops the event; a 409 fetches the mailbox first and keeps
                    // the event for a later pass.
                    if (auftragsausgang(ergebnis) == Auftragsausgang.Erledigt) {
                        ablage.feed.erledige(auftrag, null)
                    } else if (ergebnis.status == 409) {
                        abholen()
                    }
                }
            }
        }
    }

    /** Einen Eintrag aus der eigenen Einreichung zählen: mit Zählernummer, die der Dienst nennt. */
    private fun eigenerEintrag(ereignis: Nutzlast.FeedEvent, sequence: Long, angenommenAt: Long) = FeedEntry(
        ereignis.eventId, ereignis.childAccountId, ereignis.eventKind,
        angenommenAt.takeIf { it > 0 } ?: ereignis.occurredAt, sequence,
        ereignis.actorIdentityId, ereignis.actorDisplayName,
        ereignis.subjectId, ereignis.details)

    /**
     * Übernimmt eine vorbereitete eigene Feedeinreichung mit der vom Dienst gemeldeten Folge
     * und Annahmezeit.
     */
    internal fun uebernimmEigenenFeedEintrag(job: JSONObject) {
        // The plan id is the key under which the feed event was prepared.
        val eventId = job.optString("planId")
        // Nothing prepared for this plan means nothing to adopt.
        val vorbereitet = ablage.feed.vorbereitet(eventId) ?: return
        val kindId = vorbereitet.first
        val ereignis = Nutzlasten.lies(vorbereitet.second) as? Nutzlast.FeedEvent
        // Only a decodable event for a known child, whose child id matches, becomes an entry;
        // otherwise null is handed to the store.
        val eintrag = if (ereignis != null && ablage.kind(kindId) != null && ereignis.childAccountId == kindId) {
            // Missing or null commit fields read as 0; eigenerEintrag then falls back to the
            // event's own time.
            eigenerEintrag(ereignis, if (job.isNull("committedSequence")) 0 else job.optLong("committedSequence"),
                if (job.isNull("committedAt")) 0 else zeitpunkt(job.optString("committedAt")))
        } else null
        // Only a stored entry that neuImFeed counts as new sets the flag.
        val neu = eintrag != null && neuImFeed(eintrag.actorIdentityId)
        // The flag is set only if the store reports that it took the entry.
        if (ablage.feed.uebernimmVorbereitet(eventId, eintrag, neu) && neu) feedNeuSeither.set(true)
        // Eigene Trennung: wie beim Empfang behandeln.
        if (eintrag != null && eintrag.eventKind == "ContactSeparated")
            // An own separation is applied locally as if it had been received.
            trennungImFeed(eintrag.childAccountId, eintrag.eventId, eintrag.details["contactId"])
    }

    /** Nimmt eine empfangene Feednachricht für ein Kind entgegen. */
    private fun feedEmpfang(kindVorher: Child, empfang: Empfang) {
        // A feed that has ended for this child ignores anything further.
        if (ablage.feed.beendet(kindVorher.id)) return
        when (val nutzlast = empfang.nutzlast) {
            // Beginn des Lesewegs: öffnet die Sicht, aber erzeugt nichts.
            is Nutzlast.FeedInit -> {
                // FeedInit counts only for the child of this feed group; the time is the server's
                // acceptance time, or this device's clock if that is 0 or missing.
                if (nutzlast.childAccountId == kindVorher.id)
                    ablage.feed.sichtOeffnen(kindVorher.id, empfang.gruppe, empfang.angenommenAt?.takeIf { it > 0 } ?: System.currentTimeMillis())
            }
            is Nutzlast.FeedEvent -> {
                // A sender not yet among the child's guardians triggers a refresh of the children;
                // the event is still checked below.
                if (kindVorher.guardianContacts.none { it.identityId == empfang.absenderKennung })
                    abgleiche.verlange("Absender des Feed-Ereignisses noch unbekannt", GuardAbgleich.Kinder)
                // Nest verlassen zählt nur, wenn der Kontakt es lokal schon belegt.
                val nestVerlassenBelegt = nutzlast.eventKind == "ChildLeftNest" &&
                    run {
                        // The peer child of a ChildLeftNest event, whose contact must already
                        // record leaving the nest.
                        val peer = nutzlast.details["peerChildId"]
                        // If no contact records it yet, a contact refresh is requested.
                        if (ablage.kinderkontakte(kindVorher.id).none { it.peerChildId == peer && it.nestVerlassen })
                            abgleiche.verlange("Nest verlassen des Kontakts noch nicht abgeglichen", GuardAbgleich.Kontakte)
                        // Checked again after the request, against whatever the store holds at
                        // that point.
                        ablage.kinderkontakte(kindVorher.id).any { it.peerChildId == peer && it.nestVerlassen }
                    }
                // Only a known guardian of the child may report removals.
                val darfEntfernen = kindVorher.guardianContacts.any { it.identityId == empfang.absenderKennung }
                // Feedregeln.annehmbar checks kind, child, actor, sender, code kind and the local
                // evidence; anything rejected is dropped.
                if (Feedregeln.annehmbar(nutzlast.eventKind, nutzlast.childAccountId, kindVorher.id,
                        nutzlast.actorIdentityId, empfang.absenderKennung, darfEntfernen,
                        nutzlast.details["codeKind"],
                        entfernenBelegt(kindVorher, nutzlast), nestVerlassenBelegt)) {
                    // Ein gültiges Ereignis ist der Beginn des Lesewegs.
                    kindVorher.guardianFeedGroupId?.let {
                        // A valid event opens the feed view, as FeedInit does.
                        ablage.feed.sichtOeffnen(kindVorher.id, it, System.currentTimeMillis())
                    }
                    // The server's acceptance time wins over the sender's own time.
                    val eintrag = FeedEntry(nutzlast.eventId, kindVorher.id, nutzlast.eventKind,
                        empfang.angenommenAt?.takeIf { it > 0 } ?: nutzlast.occurredAt, empfang.sequence,
                        nutzlast.actorIdentityId, nutzlast.actorDisplayName, nutzlast.subjectId, nutzlast.details)
                    val neu = neuImFeed(eintrag.actorIdentityId)
                    // feedNeuSeither is set only when the store took the entry and it counts as
                    // new.
                    if (ablage.feed.eintragen(eintrag, neu) && neu) feedNeuSeither.set(true)
                    // Entfernt oder zurückgezogen: die Mitgliedschaft des Kindes in der Gruppe endet.
                    if (nutzlast.eventKind == "ChildRemovedFromGroup" ||
                        nutzlast.eventKind == "ChildWithdrawnFromGroup") {
                        // A removal or withdrawal ends the child's membership in the named group;
                        // without a groupId nothing changes.
                        nutzlast.details["groupId"]?.let {
                            mitgliedschaftDesKindesEndet(GroupMemberKind.Child, kindVorher.id, it,
                                eintrag.eventId)
                        }
                    }
                    // Eine Trennung im Feed wird lokal nachgezogen.
                    if (nutzlast.eventKind == "ContactSeparated")
                        // A separation reported in the feed is applied to the local contact.
                        trennungImFeed(kindVorher.id, nutzlast.eventId, nutzlast.details["contactId"])
                    val feld = nutzlast.details["field"]
                    // Only rule fields also enter the protocol; the revision parses from the
                    // details, 0 if missing or not a number.
                    if (nutzlast.eventKind == "ChildSettingChanged" && feld != null &&
                        feld in Einstellungsfeld.freigabestufen)
                        ablage.ergaenzeProtokoll(kindVorher.id, RuleChange(nutzlast.eventId, feld,
                            nutzlast.details["oldValue"].orEmpty(), nutzlast.details["newValue"].orEmpty(),
                            nutzlast.actorIdentityId, nutzlast.actorDisplayName, eintrag.occurredAt,
                            nutzlast.details["stateRevision"]?.toLongOrNull() ?: 0))
                }
            }
            else -> Unit
        }
    }

    /** Die abgelegten Kontakte eines Kindes; leer, solange die Ablage nicht offen ist. */
    fun kinderkontakte(kindId: String): List<Kinderkontakt> =
        if (offen.get()) ablage.kinderkontakte(kindId) else emptyList()

    /** Lädt die Kontakte eines Kindes neu vom Dienst und legt sie ab. */
    fun kontakteAktualisieren(kindId: String): Handlung<List<Kinderkontakt>> {
        // Replaces the stored contacts of one child with the server's list.
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        val wert = when (val liste = api.getListe("/children/$kindId/contacts")) {
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(liste.meldung)
            is ApiErgebnis.Erfolg -> liste.wert
        }
        // kinderkontakteAus builds the records from the server answer for this child.
        ablage.setzeKinderkontakte(kindId, kinderkontakteAus(wert, kindId))
        // Für Kontakte, die das Nest verlassen haben, endet der Prüfstand.
        ablage.kinderkontakte(kindId).filter { it.nestVerlassen }
            .forEach { nestPruefstandBeenden(it.chatId) }
        // Returned as stored, so the caller sees the same data the views read.
        return Handlung.Erledigt(ablage.kinderkontakte(kindId))
    }

    /**
     * Der Kern der Eltern-Rolle: Guardcodes, Kinder-Kontakte erstellen
     * und trennen, nur die Lese-Spiegelung von Kinder-Chats.
     */

  // -- Kinder verbinden ---------------------------------------------------------

  /** Verbindet zwei Kinder zu einem Kinder-Kontakt (Connect). */
  fun kinderVerbinden(kindId: String, anderesKindId: String): Handlung<Unit> {
    // Requests a connection between two own children.
    if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
    // A child cannot be its own contact.
    if (kindId == anderesKindId) return Handlung.Abgelehnt("Ein Kind wird nicht Kontakt seiner selbst.")
    val eines = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
    val anderes = ablage.kind(anderesKindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
    // Both children need a paired device.
    if (!eines.hatProfil || !anderes.hatProfil) {
      return Handlung.Abgelehnt("Ein Kind ohne gekoppeltes Gerät bekommt keine Kontakte.")
    }
    // Die Gruppe wird fuer das Kind mit der groesseren Kennung vorgeschlagen.
    val groessereKindId = if (kindId < anderesKindId) anderesKindId else kindId
    // The operation id also keys the local record.
    val opId = Hex.neueKennzeichnung()
    // The pair is sent in the order the caller gave.
    val paar = JSONArray(listOf(kindId, anderesKindId))
    // The operation stores the second child as peer; kontaktvorgangFortsetzen reloads the contacts
    // of both after completion.
    val vorgang = Kontaktvorgang(
      operationId = opId, kind = "Connect",
      childId = kindId, contactId = "", createdAt = System.currentTimeMillis(),
      peerName = anderes.name, peerChildId = anderesKindId,
    )
    // The larger id is chosen by string comparison; example: 3f and a0 give a0, because the
    // character 3 sorts before a.
    val rumpf = JSONObject().put("kind", "Connect")
      .put("childIds", paar)
      .put(
        "proposedGroups",
        JSONArray().put(
          JSONObject().put("peerChildId", groessereKindId)
            .put("groupId", Hex.neueKennzeichnung())
        )
      )
    return kontaktvorgangBeginnen(vorgang, rumpf)
  }

  // -- Kinder-Kontakte ----------------------------------------------------------

  /** Trennt einen Kinder-Kontakt; der Verlauf bleibt lesbar. */
  fun kontaktTrennen(kontakt: Kinderkontakt, mitteilung: String): Handlung<Unit> {
    // Starts a separation of an active contact.
    if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
    // The length check runs before the state check.
    if (!Regeln.trennungsgrundZulaessig(mitteilung)) {
      return Handlung.Abgelehnt("Die Mitteilung hat höchstens 500 Zeichen.")
    }
    // Only a connected contact can be separated.
    if (!kontakt.verbunden) return Handlung.Abgelehnt("Dieser Kontakt ist bereits getrennt.")
    val opId = Hex.neueKennzeichnung()
    // If no reason is derived from the message, the operation keeps an empty reason.
    val vorgang = Kontaktvorgang(
      operationId = opId, kind = "Separate",
      childId = kontakt.childAccountId, contactId = kontakt.contactId,
      createdAt = System.currentTimeMillis(),
      peerName = kontakt.peerName, peerChildId = kontakt.peerChildId,
      reason = Regeln.trennungsgrund(mitteilung) ?: "",
    )
    // The request carries only the contact id; the reason stays in the local operation and travels
    // in the signed separation data.
    val rumpf = JSONObject().put("kind", "Separate").put("contactId", kontakt.contactId)
    return kontaktvorgangBeginnen(vorgang, rumpf)
  }

  /**
   * Liefert die noch fehlenden Siegel an die Zielgeraete des Vorgangs ab.
   * Geraete, deren Siegel sich nicht schliessen laesst, werden uebergangen.
   * Liefert den neuen Stand vom Server oder sonst den bisherigen.
   */
  private fun siegelAbliefern(vorgang: Kontaktvorgang, stand: JSONObject): JSONObject {
    // Without seal targets the state is returned unchanged.
    val ziele = stand.optJSONArray("sealTargets") ?: return stand
    // The separation data is signed once and sealed for each target.
    val angaben = eigeneTrennungsangaben(vorgang)
    val siegel = JSONArray()
    for (i in 0 until ziele.length()) {
      val ziel = ziele.getJSONObject(i)
      // Targets the server marks as sealed are skipped.
      if (ziel.optBoolean("sealed")) continue
      val geraetId = ziel.getString("deviceId")
      // Any failure while sealing skips that device.
      val verpackung = runCatching {
        Trennungssiegel.schliesse(
          angaben = angaben,
          targetDeviceId = geraetId,
          targetKeyPackage = Base64.decode(ziel.getString("keyPackage"), Base64.NO_WRAP),
          geheimerSchluessel = geheimerSchluessel,
        )
      }.getOrNull() ?: continue
      siegel.put(
        JSONObject().put("deviceId", geraetId)
          .put("seal", Base64.encodeToString(verpackung, Base64.NO_WRAP))
      )
    }
    // Nothing new sealed means no request and the old state.
    if (siegel.length() == 0) return stand
    // The server's answer replaces the state; on any failure the old state is returned.
    return when (val ergebnis = api.put("/contact-operations/${vorgang.operationId}/seals",
      JSONObject().put("seals", siegel))) {
      is ApiErgebnis.Erfolg -> ergebnis.wert
      else -> stand
    }
  }

  // -- Spiegelung der Kinder-Chats (Nur-Lesen) ---------------------------------

  /**
   * Verarbeitet eine entschluesselte Nachricht eines Kinder-Kontakt-Chats.
   * Liefert ``true``, wenn die Nachricht hier behandelt wurde.
   */
  private fun kontaktgespraechEmpfang(empfang: Empfang): Boolean {
    // Returns true when the payload belongs to a child contact chat, so abholen does not pass it
    // on to group handling.
    when (val n = empfang.nutzlast) {
      is Nutzlast.ContactInit -> {
        // The names of both children are stored for the chat; this counts as handled even for a
        // group not yet known.
        ablage.setzeKontaktnamen(empfang.gruppe, n.childAId, n.childAName, n.childBId, n.childBName)
        return true
      }
      is Nutzlast.TextMessage -> return spiegelText(empfang.gruppe, empfang.absenderKennung, n)
      is Nutzlast.MediaMessage -> return spiegelMedien(empfang, n)
      is Nutzlast.MediaReviewState -> return spiegelPruefstand(empfang, n)
      is Nutzlast.DeliveryReceipt -> return ablage.kinderkontakteZuGruppe(empfang.gruppe).isNotEmpty()
      is Nutzlast.ChildLeftNest -> return kontaktNestVerlassen(empfang.gruppe, n, empfang.angenommenAt)
      is Nutzlast.ChildContactSeparated -> {
        // Nur ein echt signierter Trennungshinweis wird uebernommen.
        if (Trennungssiegel.hinweisEcht(n.operationId, n.contactId, n.actorIdentityId,
            n.actorDisplayName, n.actorSigningPublicKey, n.signature)
        ) {
          // The separating guardian's name is stored for the chat.
          ablage.setzeGetrenntVon(empfang.gruppe, n.actorDisplayName)
          // An unknown chat triggers a contact refresh.
          if (ablage.kinderkontakteZuGruppe(empfang.gruppe).isEmpty()) {
            abgleiche.verlange("Kinder-Gespraech noch unbekannt", GuardAbgleich.Kontakte)
          }
          // The chat is marked separated under the operation id.
          gespraechGetrennt(empfang.gruppe, n.operationId)
        }
        // An unverified notice is dropped but still counts as handled.
        return true
      }
      else -> return false
    }
  }

  /** Spiegelt den Text eines entschluesselten Kinder-Kontakt-Chats. */
  private fun spiegelText(gruppe: String, absender: String, n: Nutzlast.TextMessage): Boolean {
    // A var, because the local function below reads it and sees a reassignment.
    var zuordnungen = ablage.kinderkontakteZuGruppe(gruppe)
    // Bekannt ist ein Profil des Partnerkindes oder eines der eigenen Kinder.
    fun absenderBekannt() = zuordnungen.any { k ->
      absender in k.peerProfileIds ||
        ablage.kind(k.childAccountId)?.profiles?.any { it.identityId == absender } == true
    }
    // An unknown chat or sender triggers a contact refresh and a fresh lookup.
    if (zuordnungen.isEmpty() || !absenderBekannt()) {
      // Unbekannte Gruppe oder unbekannter Absender: Kinder-Gespraeche abgleichen.
      abgleiche.verlange("Kinder-Gespraech oder Profil noch unbekannt", GuardAbgleich.Kontakte)
      // The reassignment is also what absenderBekannt reads on its next call.
      zuordnungen = ablage.kinderkontakteZuGruppe(gruppe)
    }
    // Still unknown: false, so the caller tries group handling.
    if (zuordnungen.isEmpty()) return false
    // Gespiegelt wird nur der Text eines Kindes unter seinem eigenen, bekannten Profil.
    if (n.senderIdentityId == absender &&
      n.senderRole == SenderRole.Child &&
      zuordnungen.any { it.chatId == n.chatId } &&
      absenderBekannt()
    ) {
      // A duplicate is not stored again.
      if (ablage.nachricht(n.chatId, n.messageId) != null) return true
      // Stored as a sent direct message with the child role and no delivery time.
      ablage.setzeNachricht(Message(n.messageId, n.chatId, ChatKind.Direct, n.senderIdentityId,
        SenderRole.Child, n.sentAt, n.text, MessageState.Sent, null))
      return true
    }
    // Text that fails these checks is dropped but still reported as handled.
    return true
  }

  /**
   * Aktualisiert die Kontakte aller Kinder mit Profil. Liefert ``false``,
   * wenn dabei fuer eines davon keine Verbindung bestand.
   */
  private fun kontakteAktualisierenAlle(): Boolean =
    ablage.kinder()
      .filter { it.hatProfil }
      .map { kontakteAktualisieren(it.id) !is Handlung.KeineVerbindung }
      .all { it }

  /** Die gespiegelten Kinder-Kontakt-Chats eines Kindes. */
  fun kinderChats(kindId: String): List<ChatSicht> {
    // Lists child contact chats of one child.
    if (!offen.get()) return emptyList()
    // Chats for which no view can be built are left out.
    return ablage.kinderkontakte(kindId).mapNotNull { kontaktSicht(it.chatId) }
  }

  /** Die Lese-Sicht eines Kinder-Kontakt-Chats, oder ``null``, wenn das eigene Kind fehlt. */
  private fun kontaktSicht(chatId: String): ChatSicht? {
    // All stored mappings of this chat to own children.
    val zuordnungen = ablage.kinderkontakteZuChat(chatId)
    // No mapping means no view.
    val erste = zuordnungen.firstOrNull() ?: return null
    // Children of this account involved in the chat.
    val kinder = zuordnungen.mapNotNull { ablage.kind(it.childAccountId) }
    // The first mapping's child must be an own child, or no view is built.
    val eigenesKind = kinder.firstOrNull { it.id == erste.childAccountId } ?: return null
    // True when none of the involved own children has read-along enabled.
    val mitlesenAus = kinder.none { it.rules.readAlong }
    // Nest leaving is known from a contact record or from the conversation store.
    val nestVerlassen = zuordnungen.any { it.nestVerlassen } ||
      ablage.gespraeche.gespraech(erste.groupId)?.nestLeftOperationId != null
    val peerName = erste.peerName
    val anderes = if (peerName.isBlank()) "einem Kinderkontakt" else peerName
    // The status text takes the first matching case in this order.
    val status = when {
      nestVerlassen -> "Der Verlauf bleibt lesbar."
      !erste.verbunden && erste.separatedByName.isNotBlank() ->
        "Getrennt von ${erste.separatedByName} \u2013 der Verlauf bleibt lesbar."
      !erste.verbunden -> "Getrennt \u2013 der Verlauf bleibt lesbar."
      mitlesenAus -> "Gespiegelt \u2013 Mitlesen ist ausgeschaltet."
      else -> "Gespiegelt \u2013 hier wird nicht geschrieben."
    }
    // Without read-along, text is blanked; media stay only where medienSichtbarTrotzMitlesen
    // allows it.
    val nachrichten = if (mitlesenAus) {
      // Ohne Mitlesen kein Text; Medien bleiben nur, wo sie trotzdem sichtbar sein duerfen.
      ablage.nachrichten(chatId).map { m ->
        if (medienSichtbarTrotzMitlesen(m, kinder, false)) m.copy(text = "")
        else m.copy(text = "", media = null)
      }
    } else {
      ablage.nachrichten(chatId)
    }
    // Sender names: own children's profiles first, then peer profiles; a later entry for the same
    // id replaces the earlier one.
    val namen = buildMap {
      for (k in kinder) for (profil in k.profiles) put(profil.identityId, k.name)
      for (z in zuordnungen) for (id in z.peerProfileIds) put(id, z.peerName)
    }
    // The nest hint appears when the conversation records an operation for leaving the nest.
    val nestHinweis = if (ablage.gespraeche.gespraech(erste.groupId)?.nestLeftOperationId != null) {
      "${if (peerName.isBlank()) "Das andere Kind" else peerName} ist garvadex geworden und hat das Nest verlassen"
    } else {
      null
    }
    // The title joins the own child's name with the peer name or a generic phrase.
    return ChatSicht(chatId, ChatKind.Direct, "${eigenesKind.name} und $anderes", eigenesKind.id,
      eigenesKind.name, peerName, true, false, mitlesenAus, status, nachrichten, namen, nestHinweis)
  }

  // -- Guardcodes ---------------------------------------------------------------

  /** Die offenen Guardcodes des Elternkontos (Rohdaten-Ansicht). */
  fun offeneGuardiancodes(): Handlung<List<OffenerCode>> {
    // self() throws without an identity.
    val ich = self()
    return when (val ergebnis = api.getListe("/guardian-codes")) {
      is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
      is ApiErgebnis.Abgelehnt -> Handlung.Abgelehnt(ergebnis.meldung)
      is ApiErgebnis.Erfolg -> Handlung.Erledigt(
        (0 until ergebnis.wert.length()).map { i ->
          val o = ergebnis.wert.getJSONObject(i)
          // getJSONArray throws JSONException if the field is missing.
          val kindIds = o.getJSONArray("childAccountIds")
          OffenerCode(
            o.getString("codeHash"),
            o.getString("creatorIdentityId"),
            (0 until kindIds.length()).map { kindIds.getString(it) },
            o.optInt("otherChildCount"),
            zeitpunkt(o.getString("createdAt")),
            zeitpunkt(o.getString("expiresAt")),
            o.getString("creatorIdentityId") == ich.identityId,
          )
        }
      )
    }
  }

    /**
     * Zieht einen offenen Guardiancode zurück und merkt für die eigenen Kinder des Codes
     * einen Feed-Eintrag vor.
     */
    fun guardiancodeZurueckziehen(code: OffenerCode): Handlung<Unit> {
        // The feed entries are written only after the server deleted the code.
        val erg = api.delete("/guardian-codes/${code.codeHash}")
        if (erg is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        if (erg is ApiErgebnis.Abgelehnt) return Handlung.Abgelehnt(erg.meldung)
        // One event id for all children of this code.
        val kennzeichen = Hex.neueKennzeichnung()
        // Only children known locally get an entry.
        code.eigeneKinder.mapNotNull { ablage.kind(it) }.forEach { kind ->
            feedVormerken(kind, kennzeichen, "CodeRevoked", null, guardiancodedetails)
        }
        sendeWartendeFeedEintraege()
        return Handlung.Erledigt(Unit)
    }

    /**
     * Prüft einen Guardiancode oder eine Einladung beim Server. Eine Einladung muss zu den
     * Angaben passen, die der Server zum Code liefert.
     */
    fun einladungPruefen(eingabe: String): Handlung<GepruefteEinladung> {
        // Accepts either a full invitation or a bare code.
        val einladung = Einladungen.lies(eingabe)
        // A full invitation provides its code; otherwise Regeln.guardiancode parses the input or
        // returns null.
        val code = einladung?.code ?: Regeln.guardiancode(eingabe)
            ?: return Handlung.Abgelehnt("Das ist kein Guardiancode.")
        // The server knows the code and returns the creator, its signing key, the child ids and
        // the expiry.
        val erg = api.post("/guardian-codes/check", JSONObject().put("code", code))
        if (erg is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        if (erg is ApiErgebnis.Abgelehnt) {
            val meldung = if (erg.status == 404) {
                "Dieser Guardiancode gilt nicht mehr."
            } else {
                erg.meldung
            }
            return Handlung.Abgelehnt(meldung)
        }
        // From here only the success case remains.
        val antwort = (erg as ApiErgebnis.Erfolg).wert
        val kinderIds = antwort.getJSONArray("childAccountIds").let { feld ->
            (0 until feld.length()).map { feld.getString(it) }
        }
        val erstellerId = antwort.getString("creatorIdentityId")
        val signierSchluessel = Base64.decode(antwort.getString("creatorSigningPublicKey"), Base64.NO_WRAP)
        // A full invitation must match the creator, the signing key and the child ids the server
        // reports; a bare code skips this check.
        if (einladung != null && !Einladungen.pruefe(einladung, erstellerId, signierSchluessel, kinderIds)) {
            return Handlung.Abgelehnt("Diese Einladung passt nicht zum Code und wird nicht angenommen.")
        }
        // Children the account already looks after are reported separately.
        val bekannteIds = ablage.kinder().map { it.id }.toSet()
        val bereitsBekannteKinder = kinderIds.filter { it in bekannteIds }
        // Names come only from the invitation; with a bare code the creator name is null and child
        // names are empty.
        val geprueft = GepruefteEinladung(
            code,
            erstellerId,
            einladung?.creatorDisplayName,
            kinderIds.map { kindId ->
                EingeladenesKind(kindId, einladung?.children?.firstOrNull { it.childAccountId == kindId }?.name ?: "")
            },
            zeitpunkt(antwort.getString("expiresAt")),
            einladung != null,
            bereitsBekannteKinder,
        )
        return Handlung.Erledigt(geprueft)
    }

    /**
     * On a closed core no operation is reported.
     */
    fun offeneEinloesung(): Einloesevorgang? = if (offen.get()) ablage.einloesevorgang() else null

    /**
     * Legt für einen geprüften Code einen neuen Einlösevorgang an oder setzt den laufenden
     * Vorgang zum selben Code fort.
     */
    fun einladungAnnehmen(
        geprueft: GepruefteEinladung,
        einladung: Einladung?,
    ): Handlung<Einloesevorgang> {
        // Only one redemption is stored at a time.
        val vorhanden = ablage.einloesevorgang()
        if (vorhanden != null) {
            // A different code while still preparing is refused; in any later phase the old
            // operation is discarded.
            if (vorhanden.code != geprueft.code) {
                if (vorhanden.phase == EinloesePhase.Vorbereitung) {
                    return Handlung.Abgelehnt("Es läuft bereits eine andere Einlösung.")
                }
                ablage.verwirfEinloesevorgang()
            } else {
                // The same code resumes the running operation instead of starting anew.
                return einloesungFortsetzen()
            }
        }
        // A fresh operation id for the new redemption, starting in the preparation phase.
        ablage.setzeEinloesevorgang(
            Einloesevorgang(
                Hex.neueKennzeichnung(),
                geprueft.code,
                einladung,
                EinloesePhase.Vorbereitung,
                null,
            ),
        )
        return einloesungFortsetzen()
    }

    /**
     * Setzt eine Einlösung fort. Der Antrag wird unter derselben operationId erneut gestellt.
     */
    fun einloesungFortsetzen(): Handlung<Einloesevorgang> {
        // Without a stored operation there is nothing to resume.
        val vorgang = ablage.einloesevorgang() ?: return Handlung.Abgelehnt("Es läuft keine Einlösung.")
        // Only the preparation phase talks to the server; other phases return the stored
        // operation.
        if (vorgang.phase != EinloesePhase.Vorbereitung) return Handlung.Erledigt(vorgang)

        // Repeated requests under the same operation id address the same redemption.
        val antrag = api.put(
            "/guardian-redemptions/${vorgang.operationId}",
            JSONObject().put("code", vorgang.code),
        )
        if (antrag is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        if (antrag is ApiErgebnis.Abgelehnt) {
            // A 404 marks the operation as unclear.
            if (antrag.status == 404) {
                ablage.setzeEinloesevorgang(vorgang.copy(phase = EinloesePhase.Unklar))
                return Handlung.Abgelehnt("Dieser Guardiancode gilt nicht mehr.")
            }
            return Handlung.Abgelehnt(antrag.meldung)
        }
        // The server's state decides the next step.
        var stand = (antrag as ApiErgebnis.Erfolg).wert
        // A completed redemption is adopted at once.
        if (stand.optString("state") == "Completed") return uebernehmeEinloesung(vorgang, stand)
        // A rejected one is recorded as such and acknowledged.
        abgewiesen(vorgang, stand)?.let { return it }

        // Every group needs a plan hash before completion can be requested.
        val gruppen = stand.optJSONArray("groups") ?: JSONArray()
        val hashes = JSONArray()
        for (i in 0 until gruppen.length()) {
            val gruppe = gruppen.getJSONObject(i)
            val hash = if (gruppe.isNull("planHash")) null else gruppe.getString("planHash")
            // A group without a hash means preparation is still running; the operation is returned
            // unchanged.
            if (hash == null) return Handlung.Erledigt(vorgang)
            hashes.put(
                JSONObject().put("groupId", gruppe.getString("groupId")).put("planHash", hash),
            )
        }
        // Completion is requested with the plan hashes as reported.
        val abschluss = api.post(
            "/guardian-redemptions/${vorgang.operationId}/complete",
            JSONObject().put("planHashes", hashes),
        )
        if (abschluss is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        if (abschluss is ApiErgebnis.Abgelehnt) {
            // 409: Vorgang unverändert zurückgeben; ein späterer Aufruf setzt ihn fort.
            if (abschluss.status == 409) return Handlung.Erledigt(vorgang)
            // 404 marks the operation unclear and rejects.
            if (abschluss.status == 404) ablage.setzeEinloesevorgang(vorgang.copy(phase = EinloesePhase.Unklar))
            return Handlung.Abgelehnt(abschluss.meldung)
        }
        // The completion answer is checked for rejection and then adopted.
        stand = (abschluss as ApiErgebnis.Erfolg).wert
        abgewiesen(vorgang, stand)?.let { return it }
        return uebernehmeEinloesung(vorgang, stand)
    }

    /**
     * Returns null unless the state is Rejected.
     */
    private fun abgewiesen(vorgang: Einloesevorgang, stand: JSONObject): Handlung<Einloesevorgang>? {
        if (stand.optString("state") != "Rejected") return null
        // A null or missing reason is kept as null.
        val grund = if (stand.isNull("rejectionReason")) null else stand.optString("rejectionReason")
        ablage.setzeEinloesevorgang(
            vorgang.copy(phase = EinloesePhase.Abgewiesen, abweisungsgrund = grund),
        )
        // The result of the acknowledgement is not checked.
        api.post("/guardian-redemptions/${vorgang.operationId}/ack", null)
        // The operation was stored just before, so the read is expected to succeed.
        return Handlung.Erledigt(ablage.einloesevorgang()!!)
    }

    /**
     * Applies the outcome of a completed redemption.
     */
    private fun uebernehmeEinloesung(
        vorgang: Einloesevorgang,
        stand: JSONObject,
    ): Handlung<Einloesevorgang> {
        // Without a result object the operation is returned unchanged.
        val ergebnisObj = stand.optJSONObject("result") ?: return Handlung.Erledigt(vorgang)
        val chats = ergebnisObj.optJSONArray("chats")
        // The lists split new children from children already looked after, plus the chat id per
        // child.
        val ergebnis = EinloeseErgebnis(
            neueKinder = ergebnisObj.stringListe("addedChildIds"),
            bestehendeKinder = ergebnisObj.stringListe("existingChildIds"),
            chats = (0 until (chats?.length() ?: 0)).map { i ->
                val chat = chats!!.getJSONObject(i)
                chat.getString("childAccountId") to chat.getString("chatId")
            },
        )
        // Neue Kinder wieder aufnehmen und den Stand neu laden, bevor die Einlösung bestätigt wird.
        ablage.hebeVerlassenAuf(ergebnis.neueKinder)
        // Fetch, refresh children and groups, then fetch again, so the second fetch runs with the
        // refreshed local records.
        abholen()
        kinderAktualisieren()
        gruppenAktualisieren()
        abholen()
        // Solange ein neues Kind noch nicht vollständig bekannt ist, bleibt die Einlösung offen.
        val fehlend = ergebnis.neueKinder.any { id ->
            val kind = ablage.kind(id)
            // A new child counts as missing while unknown, while its supervision group is not
            // known to the mailbox, or while its name is blank.
            kind == null || !postfach.kenntGruppe(kind.supervisionGroupId) || kind.name.isBlank()
        }
        // The result is stored but the phase stays, so durchlauf keeps calling
        // einloesungFortsetzen, which returns here once the server reports completion again.
        if (fehlend) {
            ablage.setzeEinloesevorgang(vorgang.copy(ergebnis = ergebnis))
            return Handlung.Erledigt(ablage.einloesevorgang()!!)
        }
        // Only a fully known result closes the operation.
        val abgeschlossen = vorgang.copy(phase = EinloesePhase.Abgeschlossen, ergebnis = ergebnis)
        ablage.setzeEinloesevorgang(abgeschlossen)
        // The server is acknowledged after the local phase is set.
        api.post("/guardian-redemptions/${vorgang.operationId}/ack", null)
        // New children receive this guardian's contact through a state update.
        ergebnis.neueKinder.mapNotNull { ablage.kind(it) }.forEach { meldeEigenenKontakt(it) }
        // All children get a CodeRedeemed entry under the operation id; children already looked
        // after are flagged with alreadyGuardian.
        ergebnis.neueKinder.mapNotNull { ablage.kind(it) }.forEach { kind ->
            feedVormerken(kind, vorgang.operationId, "CodeRedeemed", null, guardiancodedetails)
        }
        ergebnis.bestehendeKinder.mapNotNull { ablage.kind(it) }.forEach { kind ->
            feedVormerken(kind, vorgang.operationId, "CodeRedeemed", null, guardiancodedetails + ("alreadyGuardian" to "true"))
        }
        // The new entries are sent at once where possible.
        sendeWartendeFeedEintraege()
        return Handlung.Erledigt(abgeschlossen)
    }

    /** Verwirft den gespeicherten Einlösevorgang. */
    fun einloesungAbschliessen() {
        // Discards the stored redemption regardless of its phase.
        ablage.verwirfEinloesevorgang()
    }

    /**
     * Bereitet die vom Server gemeldeten Aufnahmeaufträge vor und reicht die Pläne ein.
     */
    private fun verarbeiteAufnahmeauftraege() {
        // Nothing happens if the job list cannot be fetched.
        val antwort = api.get("/guardian-admissions")
        if (antwort !is ApiErgebnis.Erfolg) return
        // A missing jobs array counts as empty, so the cleanup below still runs.
        val jobs = antwort.wert.optJSONArray("jobs") ?: JSONArray()
        val gemeldetePlanIds = mutableSetOf<String>()

        for (i in 0 until jobs.length()) {
            val job = jobs.getJSONObject(i)
            // getString throws JSONException for a missing planId.
            val planId = job.getString("planId")
            gemeldetePlanIds += planId
            val gruppenId = job.getString("groupId")
            // getInt is widened to Long for comparison with the mailbox epoch.
            val basisEpoche = job.getInt("expectedEpoch").toLong()

            // Ein abgeschlossener Plan wird übernommen.
            if (job.optString("outcome") == "Completed") {
                // A completed plan adopts the prepared state and is acknowledged.
                planzweigUebernehmen(planId, "/guardian-admissions")
                continue
            }

            // Eine Vorbereitung auf anderer Epoche oder ohne Bestätigung durch den Server verfällt.
            val bestehend = ablage.vorbereiteteAufnahme(planId)
            // An existing preparation is kept only if the epoch matches and the server confirms it
            // as prepared; otherwise it is discarded.
            if (bestehend != null) {
                if (bestehend.basisEpoche != basisEpoche || job.isNull("alreadyPrepared")) {
                    ablage.verwirfVorbereiteteAufnahme(planId)
                } else {
                    continue // Vorbereitet, wartet auf die Bestätigung der Ausführung.
                }
            }

            // Vorbereitet wird nur auf dem bekannten Stand der Gruppe; sonst wartet der Auftrag.
            if (!postfach.kenntGruppe(gruppenId) || postfach.epoche(gruppenId) != basisEpoche) continue

            // No initial data for this group kind means the job waits.
            val initial = initialdatenFuer(job, gruppenId) ?: continue
            // getJSONArray throws if the field is missing.
            val kpArr = job.getJSONArray("reservedKeyPackages")
            val schluessel = (0 until kpArr.length()).map {
                android.util.Base64.decode(
                    kpArr.getJSONObject(it).getString("keyPackage"),
                    android.util.Base64.NO_WRAP,
                )
            }
            val gerätewahl = job.getJSONArray("recipientDeviceIds")
            val geräte = (0 until gerätewahl.length()).map { gerätewahl.getString(it) }
            // Counts must match and at least one device must be admitted.
            if (schluessel.size != geräte.size || schluessel.isEmpty()) continue

            // A failure while preparing skips this job.
            val vorbereitung = try {
                mls.aufnahmeVorbereiten(
                    Hex.zuBytes(gruppenId),
                    schluessel,
                    Nutzlasten.kodiere(initial),
                )
            } catch (e: Exception) {
                continue
            }

            // Der vorbereitete Zustand wird gespeichert, bevor der Plan an den Server geht.
            val vorhaben = job.getString("operationId")
            // The operation id of the job is stored as the marker of the preparation.
            ablage.setzeVorbereiteteAufnahme(
                VorbereiteteAufnahmeLokal(planId, vorhaben, gruppenId, basisEpoche, vorbereitung.zustand),
            )
            // Commit without recipients, welcomes and initial data addressed to the admitted
            // devices.
            val bausatz = JSONArray()
            bausatz.put(planItem("Commit", vorbereitung.commit, null))
            for (welcome in vorbereitung.welcomes) bausatz.put(planItem("Welcome", welcome, geräte))
            bausatz.put(planItem("Application", vorbereitung.initialdaten, geräte))
            // The plan goes out with epoch and revisions; the result is not checked.
            api.put(
                "/guardian-redemptions/${job.getString("operationId")}/plans/$gruppenId",
                JSONObject()
                    .put("expectedEpoch", basisEpoche)
                    .put("expectedRevision", job.getLong("expectedRevision"))
                    .put("stateRevision", job.getLong("stateRevision"))
                    .put("items", bausatz),
            )
        }

        // Eigene Vorbereitungen, die diesmal nicht mehr anstehen, werden mit dem Server geklärt.
        ablage.vorbereiteteAufnahmen()
            .filter { it.operationId != KOPPLUNG && it.operationId != GRUPPENAUFNAHME && it.operationId != ENTFERNEN }
            .filter { !it.operationId.startsWith("$KONTAKT:") && !it.operationId.startsWith("$BEITRITT:") }
            .filter { it.planId !in gemeldetePlanIds }
            .forEach { klaerePlanzweig(it.planId, "/guardian-admissions") }
    }

    /**
     * Bereitet die vom Server gemeldeten Entfernungspläne vor und reicht den Commit ein.
     */
    internal fun verarbeiteEntfernenPlaene() {
        // Nothing happens if the job list cannot be fetched.
        val antwort = api.get("/removal-plans")
        if (antwort !is ApiErgebnis.Erfolg) return
        // A missing jobs array counts as empty.
        val jobs = antwort.wert.optJSONArray("jobs") ?: JSONArray()
        val gemeldetePlanIds = mutableSetOf<String>()
        for (i in 0 until jobs.length()) {
            val verfahren = jobs.getJSONObject(i)
            val planId = verfahren.getString("planId")
            gemeldetePlanIds += planId
            val gruppenId = verfahren.getString("groupId")
            // getLong throws JSONException for a missing expectedEpoch.
            val basisEpoche = verfahren.getLong("expectedEpoch")
            // Eine ältere Vorbereitung zu diesem Plan verfällt.
            if (ablage.vorbereiteteAufnahme(planId) != null) ablage.verwirfVorbereiteteAufnahme(planId)
            // The group must be known and at exactly the expected epoch.
            if (!postfach.kenntGruppe(gruppenId) || postfach.epoche(gruppenId) != basisEpoche) continue
            // A different preparation for the same group blocks removal.
            if (ablage.hatVorbereitungFuer(gruppenId)) continue

            // Members to remove by identity; blank and repeated identities are dropped.
            val mitglieder = verfahren.optJSONArray("removeMembers") ?: JSONArray()
            val identities = (0 until mitglieder.length()).map { mitglieder.getJSONObject(it).optString("identityId") }
                .filter { it.isNotBlank() }
                .distinct()
            // A failure while preparing skips this job.
            val vorbereitung = try {
                mls.entfernenVorbereiten(Hex.zuBytes(gruppenId), identities)
            } catch (e: Exception) {
                continue
            }
            // Der Zustand wird lokal gespeichert, bevor der Commit an den Server geht.
            ablage.setzeVorbereiteteAufnahme(
                VorbereiteteAufnahmeLokal(planId, ENTFERNEN, gruppenId, basisEpoche, vorbereitung.zustand),
            )
            // The plan is only the commit.
            val antwort = api.put(
                "/removal-plans/$planId",
                JSONObject()
                    .put("expectedEpoch", basisEpoche)
                    .put("expectedRevision", verfahren.getLong("expectedRevision"))
                    .put("items", JSONArray().put(planItem("Commit", vorbereitung.commit, null))),
            )
            // Success adopts the prepared state at once; 409 and 404 discard it, and other
            // rejections leave it for the cleanup.
            when (antwort) {
                is ApiErgebnis.Erfolg -> planzweigUebernehmen(planId, "/removal-plans")
                // Bei Konflikt oder fehlendem Plan verfällt die Vorbereitung.
                is ApiErgebnis.Abgelehnt -> if (antwort.status == 409 || antwort.status == 404) {
                    ablage.verwirfVorbereiteteAufnahme(planId)
                }
                is ApiErgebnis.NichtErreichbar -> Unit
            }
        }

        // Was diesmal nicht mehr ansteht, wird geklärt.
        ablage.vorbereiteteAufnahmen()
            .filter { it.operationId == ENTFERNEN && it.planId !in gemeldetePlanIds }
            .forEach { klaerePlanzweig(it.planId, "/removal-plans") }
    }

    /** Ob für dieses Kind gerade ein Lösen läuft. */
    fun loesenLaeuft(kindId: String): Boolean = offen.get() && ablage.loesenFuer(kindId) != null

    /**
     * Löst den Guardian dieses Geräts von einem Kind. Mit [alsLetzter] löst sich der einzige
     * Guardian des Kindes.
     */
    @Synchronized
    fun vonKindLoesen(kindId: String, alsLetzter: Boolean = false): Handlung<Unit> {
        // The open check comes before any lookup.
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        // Without an identity the same message is returned.
        if (self == null) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")

        // Ein laufendes Lösen wird ohne neue Operation fortgesetzt.
        ablage.loesenFuer(kindId)?.let { return loesenFortsetzen(it.operationId) }

        // An unknown child is rejected.
        val kind = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        // Der einzige Guardian löst sich nur als letzter, jeder andere nur nicht als letzter.
        if (!alsLetzter && kind.einzigerGuardian(self())) {
            // A guardian who is now the only one must use alsLetzter.
            return Handlung.Abgelehnt(EINZIGER_GUARDIAN)
        }
        if (alsLetzter && !kind.einzigerGuardian(self())) {
            // alsLetzter is refused if other guardians remain.
            return Handlung.Abgelehnt(NICHT_LETZTER)
        }
        // Ohne eingerichtete Dokumentation ist das Lösen noch nicht möglich.
        if (!alsLetzter && kind.guardianFeedGroupId == null) {
            // Without a feed group there is no feed to announce the leave in.
            return Handlung.Abgelehnt("Die Dokumentation dieses Kindes wird noch eingerichtet. Bitte gleich erneut versuchen.")
        }

        // Vorher den aktuellen Stand abholen und eigene Vorbereitungen klären.
        abholen()
        // Pending pairing and group admissions are clarified first, because a preparation blocks
        // the request.
        klaereEigeneVorbereitungen()

        // Eine Operation für alle betroffenen Gruppen.
        val operation = Hex.neueKennzeichnung()
        // Re-read after fetching, so the request uses the current groups and epochs.
        val aktuell = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        // null means a group is blocked by a preparation or the payloads could not be built.
        val antrag = loesenAnfrage(aktuell, operation, alsLetzter)
            ?: return Handlung.Abgelehnt(LOESEN_GESPERRT)

        // Der Antrag wird lokal gespeichert, bevor er gesendet wird.
        ablage.setzeLoesen(LokalesLoesen(operation, kindId, antrag.toString(), "New", System.currentTimeMillis()))
        // The stored request is sent; a crash before this point leaves a record that vonKindLoesen
        // resumes.
        return loesenSenden(operation)
    }

    /**
     * Der Antrag zum Lösen für beide Gruppen; null, wenn er gerade nicht gestellt werden kann.
     */
    private fun loesenAnfrage(kind: Child, operation: String, alsLetzter: Boolean): JSONObject? {
        // self() throws without an identity.
        val self = self()
        // Als letzter Guardian bleibt nur der Nesthinweis.
        if (alsLetzter) return nestAnfrage(kind, operation)

        // Ohne Dokumentation oder bei ausstehender Vorbereitung in einer der Gruppen gibt es keinen Antrag.
        val groupId = kind.guardianFeedGroupId ?: return null
        // A preparation in either group blocks the request.
        if (ablage.hatVorbereitungFuer(kind.supervisionGroupId) ||
            ablage.hatVorbereitungFuer(groupId)
        ) {
            return null
        }

        // Der signierte Hinweis geht in die Supervisionsgruppe, die Meldung in die Dokumentation.
        val name = kind.guardianDisplayName(self)
        // The leave notice carries the operation id twice, the child and its chat, the actor and
        // its name, the public key and a signature over these values.
        val abgang = Nutzlast.GuardianLeft(
            operation, operation, kind.id, kind.chatId, self.identityId, name,
            oeffentlicherSchluessel,
            Loesehinweis.unterschreibe(operation, kind.id, kind.chatId, self.identityId, name, geheimerSchluessel),
        )
        // The feed announcement uses the global display name and no details.
        val meldung = Nutzlast.FeedEvent(
            operation,
            "GuardianLeft",
            kind.id,
            System.currentTimeMillis(),
            self.identityId,
            self.displayName,
            null,
            emptyMap(),
        )
        // Any failure while encrypting yields null.
        return runCatching {
            JSONObject()
                .put("childAccountId", kind.id)
                .put("supervision", loesenAnfrageTeil(kind.supervisionGroupId, abgang))
                .put("feed", loesenAnfrageTeil(groupId, meldung))
        }.getOrNull()
    }

    /**
     * Builds one part of the request: the group's current epoch and one encrypted application
     * item.
     */
    private fun loesenAnfrageTeil(gruppenId: String, nutzlast: Nutzlast): JSONObject {
        // Encrypted in the group's current MLS epoch.
        val verschluesselt = mls.verschluesseln(Hex.zuBytes(gruppenId), Nutzlasten.kodiere(nutzlast))
        return JSONObject()
            .put("epoch", postfach.epoche(gruppenId))
            .put("items", JSONArray().put(planItem("Application", verschluesselt, null)))
    }

    /** Als letzter Guardian reicht der signierte Nesthinweis in den Raum des Kindes. */
    private fun nestAnfrage(kind: Child, operation: String): JSONObject? {
        // self() throws without an identity.
        val self = self()
        // A preparation in the supervision group blocks the request.
        if (ablage.hatVorbereitungFuer(kind.supervisionGroupId)) return null
        // The nest notice carries the operation id, child, chat and actor, the public key and its
        // own signature.
        val nutzlast = Nutzlast.ChildLeftNestNotice(
            operation,
            kind.id,
            kind.chatId,
            self.identityId,
            oeffentlicherSchluessel,
            Nesthinweis.unterschreibe(operation, kind.id, kind.chatId, self.identityId, geheimerSchluessel),
        )
        // Any failure while encrypting yields null.
        return runCatching {
            val verschluesselt = mls.verschluesseln(
                Hex.zuBytes(kind.supervisionGroupId),
                Nutzlasten.kodiere(nutzlast),
            )
            JSONObject()
                .put("childAccountId", kind.id)
                .put(
                    "supervision",
                    JSONObject()
                        .put("epoch", postfach.epoche(kind.supervisionGroupId))
                        .put("items", JSONArray().put(planItem("Application", verschluesselt, null))),
                )
                .put("asLast", true)
        }.getOrNull()
    }

    /**
     * At most three attempts; each reads the stored request again.
     */
    private fun loesenSenden(operationId: String): Handlung<Unit> {
        repeat(3) {
            // A missing record means another path already finished the operation.
            val lokal = ablage.loesen(operationId) ?: return Handlung.Erledigt(Unit)
            // The stored request is sent as it was saved.
            when (val ergebnis = api.put("/guardianship-endings/$operationId", JSONObject(lokal.request))) {
                is ApiErgebnis.Erfolg -> {
                    // State Sent is stored before the local cleanup.
                    ablage.setzeLoesen(lokal.copy(state = "Sent"))
                    return loesenAbschliessen(lokal, ergebnis.wert)
                }
                is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
                is ApiErgebnis.Abgelehnt -> when {
                    // Die Epoche hat sich geändert: Anfrage neu bauen und erneut senden.
                    ergebnis.status == 409 && ergebnis.code == STALE_EPOCH -> {
                        // A stale epoch fetches the mailbox and rebuilds the request under the
                        // same operation id.
                        abholen()
                        val neu = ablage.kind(lokal.childId)?.let { kind ->
                            loesenAnfrage(kind, operationId, lokal.alsLetzter)
                        }
                            ?: run {
                                // If no new request can be built, the operation is dropped.
                                ablage.verwirfLoesen(operationId)
                                return Handlung.Abgelehnt(
                                    LOESEN_GESPERRT,
                                )
                            }
                        // Neue Anfrage ablegen, bevor sie erneut gesendet wird.
                        ablage.setzeLoesen(lokal.copy(request = neu.toString()))
                    }
                    // The server says this guardian is now the last one; the children are
                    // refreshed so the local state matches.
                    ergebnis.status == 409 && ergebnis.code == LAST_GUARDIAN -> {
                        ablage.verwirfLoesen(operationId)
                        kinderAktualisieren()
                        return Handlung.Abgelehnt(EINZIGER_GUARDIAN)
                    }
                    // The server says another guardian now exists.
                    ergebnis.status == 409 && ergebnis.code == NOT_LAST_GUARDIAN -> {
                        ablage.verwirfLoesen(operationId)
                        kinderAktualisieren()
                        return Handlung.Abgelehnt(NICHT_LETZTER)
                    }
                    else -> {
                        // Any other rejection drops the operation.
                        ablage.verwirfLoesen(operationId)
                        return Handlung.Abgelehnt(ergebnis.meldung)
                    }
                }
            }
        }
        // Reached after three stale epochs in a row.
        ablage.verwirfLoesen(operationId)
        return Handlung.Abgelehnt("Die Gruppen dieses Kindes haben sich mehrfach geändert. Bitte erneut versuchen.")
    }

    /** Idempotent: egal bei welchem Schritt der vorige Lauf starb. */
    @Synchronized
    private fun loesenFortsetzen(operationId: String): Handlung<Unit> {
        // Missing record: nothing left to do.
        val lokal = ablage.loesen(operationId) ?: return Handlung.Erledigt(Unit)
        // Alles erledigt, nur das Bestätigen fehlt noch.
        if (lokal.state == "Cleaned") {
            // State Cleaned has done all local work; only the acknowledgement is repeated.
            quittiereLoesen(operationId)
            return Handlung.Erledigt(Unit)
        }
        // Any other stored state asks the server where the operation stands.
        return when (val ergebnis = api.get("/guardianship-endings/$operationId")) {
            is ApiErgebnis.Erfolg -> loesenAbschliessen(lokal, ergebnis.wert)
            is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt ->
                // 404: die Lösung wurde nie eingereicht. Dann gilt der volle Pfad.
                if (ergebnis.status == 404) {
                    // A 404 means the server never saw the request, so it is sent now.
                    loesenSenden(operationId)
                } else {
                    Handlung.Abgelehnt(ergebnis.meldung)
                }
        }
    }

    private fun loesungenFortsetzen() {
        // Resumes each stored leave operation, in the order the store lists them.
        for (lokal in ablage.loesungen()) loesenFortsetzen(lokal.operationId)
    }

    /**
     * Räumt das Kind lokal ab, mit den Gruppen, die die API als verlassen meldet,
     * und quittiert danach die Lösung.
     */
    private fun loesenAbschliessen(
        lokal: LokalesLoesen,
        ergebnis: JSONObject,
    ): Handlung<Unit> {
        // The groups the server reports as left; a missing array counts as none.
        val verlaessen = ergebnis.optJSONArray("leftGroupIds")?.let { array ->
            (0 until array.length()).map { array.getString(it) }
        } ?: emptyList()
        // Removes the child locally together with the left groups.
        ablage.raeumeKindAb(lokal.childId, verlaessen, lokal.operationId, System.currentTimeMillis())
        // Media no longer referenced are cleaned up.
        medienAufraeumen()
        // The record is discarded only after a successful acknowledgement.
        quittiereLoesen(lokal.operationId)
        // The UI is told about the change.
        benachrichtigen()
        return Handlung.Erledigt(Unit)
    }

    private fun quittiereLoesen(operationId: String) {
        // The record is kept when the acknowledgement fails, so loesungenFortsetzen repeats it
        // later.
        if (api.post("/guardianship-endings/$operationId/ack", null) is ApiErgebnis.Erfolg) {
            ablage.verwirfLoesen(operationId)
        }
    }

    /**
     * Übernimmt den vorbereiteten Zustand eines Plans und quittiert danach den Plan.
     * Schlägt das Übernehmen fehl, bleibt der Plan unquittiert.
     */
    internal fun planzweigUebernehmen(planId: String, auftraege: String) {
        // A plan without a local preparation is only acknowledged.
        val vorbereitet = ablage.vorbereiteteAufnahme(planId)
        if (vorbereitet != null) {
            val ergebnis = runCatching { mls.aufnahmeUebernehmen(vorbereitet.zustand) }
            // If adoption fails, the plan is not acknowledged and the preparation stays.
            if (ergebnis.isFailure) return
            ablage.verwirfVorbereiteteAufnahme(planId)
        }
        // The prefix selects the plan family, for example /contact-plans.
        api.post("$auftraege/$planId/ack", null)
    }

    /** Fragt den Stand eines Plans ab und übernimmt oder verwirft seinen vorbereiteten Zustand. */
    internal fun klaerePlanzweig(planId: String, auftraege: String) {
        // Clarifies one plan that the server no longer lists as due.
        when (val ergebnis = api.get("$auftraege/$planId")) {
            is ApiErgebnis.Erfolg -> {
                val auftrag = ergebnis.wert
                // Completed: adopted and acknowledged.
                if (auftrag.optString("outcome") == "Completed") {
                    planzweigUebernehmen(planId, auftraege)
                } else if (auftrag.isNull("planHash")) {
                    // Plan ohne Hash: vorbereiteten Zustand verwerfen.
                    ablage.verwirfVorbereiteteAufnahme(planId)
                }
            }
            is ApiErgebnis.Abgelehnt ->
                if (ergebnis.status == 404) ablage.verwirfVorbereiteteAufnahme(planId)
            is ApiErgebnis.NichtErreichbar -> Unit
        }
    }

    /**
     * The payload is Base64 without line breaks; recipients and purpose appear only when given.
     */
    internal fun planItem(
        art: String,
        payload: ByteArray,
        ziele: List<String>?,
        zweck: String? = null,
    ): JSONObject = JSONObject().apply {
        put("kind", art)
        put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
        if (ziele != null) put("recipientDeviceIds", JSONArray(ziele))
        if (zweck != null) put("purpose", zweck)
    }

    /**
     * Picks the initial data a newly admitted device receives, by the job's group kind.
     */
    private fun initialdatenFuer(
        job: JSONObject,
        gruppeId: String,
    ): Nutzlast? = if (job.getString("groupKind") == "GuardianFeed") {
        // A feed group gets FeedInit for the child.
        Nutzlast.FeedInit(job.optString("childAccountId"))
    } else if (job.getString("groupKind") == "Supervision") {
        // Nur für ein Kind mit Namen: dessen aktueller Stand.
        ablage.kindZuGruppe(gruppeId)?.takeIf { it.name.isNotBlank() }?.let(::kindStandSnapshot)
    } else if (job.getString("groupKind") == "ChildDirect") {
        // Die Namen kommen aus der eigenen Ablage.
        kontaktInitFuerAufnahme(job, gruppeId)
    } else {
        // Any other kind is treated as a chat group and needs a stored name.
        ablage.gruppe(gruppeId)?.let { group -> group.name?.let { name -> gruppenSnapshot(group, name) } }
    }

    /** Mit den Namen beider Kinder, aus der eigenen Ablage. */
    private fun kontaktInitFuerAufnahme(
        job: JSONObject,
        gruppeId: String,
    ): Nutzlast.ContactInit? {
        // Erwartet wird genau ein Paar von Kind-IDs.
        val paar = job.optJSONArray("contactChildIds") ?: return null
        // Exactly two child ids.
        if (paar.length() != 2) return null
        val erstes = paar.getString(0)
        val zweites = paar.getString(1)
        val gespraech = ablage.gespraeche.gespraech(gruppeId)
        // Names come from the child record, then the stored conversation, then an empty string.
        val erstesName = ablage.kind(erstes)?.name?.takeIf { it.isNotBlank() } ?: gespraech?.name(erstes) ?: ""
        val zweitesName = ablage.kind(zweites)?.name?.takeIf { it.isNotBlank() } ?: gespraech?.name(zweites) ?: ""
        // The order of the pair is kept.
        return Nutzlast.ContactInit(erstes, erstesName, zweites, zweitesName)
    }

    fun gruppen(): List<ChatGroup> = if (offen.get()) ablage.gruppen() else emptyList()

    fun gruppe(id: String): ChatGroup? = if (offen.get()) ablage.gruppe(id) else null

    fun offeneGruppenAnlage(): GruppenEntwurf? =
        if (offen.get()) {
            ablage.gruppenEntwurf()
        } else {
            null
        }

    /**
     * Legt eine Gruppe an. Ein bereits eingereichter Entwurf wird zuerst geklärt;
     * ist er schon angelegt, gilt dessen Gruppe.
     */
    fun gruppeAnlegen(
        gruppenname: String,
        kinderIds: List<String>,
        austreten: Boolean,
    ): Handlung<ChatGroup> {
        // Regeln.name returns null for an unacceptable name.
        val name = Regeln.name(gruppenname) ?: return Handlung.Abgelehnt("Ein Gruppenname ist nötig.")
        // Sorted, so the same selection in a different order matches the stored draft.
        val gewählt = kinderIds.distinct().sorted()
        // A draft with a pending submission is clarified before anything new starts.
        ablage.gruppenEntwurf()?.let { entwurf ->
            if (entwurf.pendingSubmission != null) {
                // If the clarification finds nothing, a new draft is created.
                return when (val ergebnis = gruppenAnlageKlaeren()) {
                    is Handlung.Erledigt ->
                        ergebnis.wert?.let { Handlung.Erledigt(it) }
                            ?: anlegen(entwurfFuer(name, gewählt, austreten))
                    is Handlung.Abgelehnt -> ergebnis
                    Handlung.KeineVerbindung -> Handlung.KeineVerbindung
                }
            }
        }
        // No pending submission: a draft is created or reused.
        return anlegen(entwurfFuer(name, gewählt, austreten))
    }

    private fun entwurfFuer(
        name: String,
        kinder: List<String>,
        austreten: Boolean,
    ): GruppenEntwurf {
        // Reused when nothing is pending and children and leave flag match.
        val alt = ablage.gruppenEntwurf()
        val entwurf =
            if (alt != null && alt.pendingSubmission == null &&
                alt.selectedChildIds == kinder &&
                alt.leaveAfterCreation == austreten
            ) {
                // Only the name changes; ids stay.
                alt.copy(name = name)
            } else {
                // Den alten Entwurf bei der API verwerfen, bevor ein neuer entsteht.
                alt?.let { api.delete("/group-creations/${it.operationId}") }
                // A new draft gets two fresh ids and no payload or submission yet.
                GruppenEntwurf(
                    Hex.neueKennzeichnung(),
                    Hex.neueKennzeichnung(),
                    name,
                    kinder,
                    austreten,
                    null,
                    null,
                )
            }
        // The draft is stored before any MLS or network call.
        ablage.setzeGruppenEntwurf(entwurf)
        return entwurf
    }

    /**
     * Registers the creation, builds the MLS group, stores the final submission and sends it.
     */
    private fun anlegen(start: GruppenEntwurf): Handlung<ChatGroup> {
        // self() throws without an identity.
        val self = self()
        // Besteht unter der Kennzeichnung des Entwurfs schon eine MLS-Gruppe, wird die
        // Anmeldung verworfen und eine neue Kennzeichnung gewählt.
        var entwurf = start
        // A failure of the existence check counts as not existing.
        if (runCatching { mls.gruppeBesteht(Hex.zuBytes(entwurf.groupId)) }.getOrDefault(false)) {
            api.delete("/group-creations/${entwurf.operationId}")
            // The draft moves to a new group id and is stored.
            entwurf = entwurf.copy(groupId = Hex.neueKennzeichnung())
            ablage.setzeGruppenEntwurf(entwurf)
        }
        // 1) Anmelden. Die Antwort nennt die Empfängergeräte und je ein reserviertes
        //    Schlüsselpaket.
        val antwort = api.put(
            "/group-creations/${entwurf.operationId}",
            JSONObject().apply {
                // The server receives the group id, the selected children and the leave flag.
                put("groupId", entwurf.groupId)
                put("childAccountIds", JSONArray(entwurf.selectedChildIds))
                put("leaveAfterCreation", entwurf.leaveAfterCreation)
            },
        )
        // Only a successful registration continues.
        if (antwort !is ApiErgebnis.Erfolg) {
            if (antwort is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
            return Handlung.Abgelehnt((antwort as ApiErgebnis.Abgelehnt).meldung)
        }
        // Devices that must receive the group.
        val recipients = antwort.wert.getJSONArray("recipientDeviceIds")
            .let { daten -> (0 until daten.length()).map { daten.getString(it) } }
        // Reserved key packages by device id.
        val pakete = antwort.wert.getJSONArray("reservedKeyPackages").let { daten ->
            (0 until daten.length()).associate { index ->
                val eintrag = daten.getJSONObject(index)
                eintrag.getString("deviceId") to
                    Base64.decode(eintrag.getString("keyPackage"), Base64.NO_WRAP)
            }
        }
        // 2) MLS-Gruppe anlegen und die Geräte einzeln aufnehmen: jedes neue Gerät bekommt
        //    ein Welcome, der Commit geht an die bereits aufgenommenen Geräte.
        val gruppenKennzeichnung = Hex.zuBytes(entwurf.groupId)
        // The delivery plan's items.
        val zustellungen = JSONArray()
        // Stays 0 if no device is added.
        var epoche = 0L
        try {
            mls.gruppeAnlegen(gruppenKennzeichnung)
            val bereitsAufgenommen = mutableListOf<String>()
            // The own device is not added.
            for (recipient in recipients.filter { it != self.deviceId }) {
                val paket = pakete[recipient]
                    ?: error("Für ein Gerät fehlt das reservierte Schlüsselmaterial.")
                // Each device is added one by one; the commit goes to devices added earlier, the
                // welcome to the new one.
                val aufnahme = mls.mitgliedAufnehmen(gruppenKennzeichnung, paket)
                if (bereitsAufgenommen.isNotEmpty()) {
                    zustellungen.put(
                        schritt("Commit", aufnahme.commit, bereitsAufgenommen),
                    )
                }
                zustellungen.put(schritt("Welcome", aufnahme.welcome, listOf(recipient)))
                bereitsAufgenommen += recipient
                // The epoch after the last addition.
                epoche = aufnahme.epoche.toLong()
            }

            // 3) Die Anfangsdaten der Gruppe gehen verschlüsselt als Application-Schritt an
            //    die aufgenommenen Geräte.
            val initialPayload = initialdaten(entwurf, self)
            // The payload is kept in the draft for uebernehmeAbschluss.
            entwurf = entwurf.copy(initialPayload = initialPayload)
            // Without other devices no application step is sent.
            if (bereitsAufgenommen.isNotEmpty()) {
                val umschlag = mls.verschluesseln(gruppenKennzeichnung, initialPayload)
                // Ein Umschlag darf höchstens 64 KiB groß sein.
                if (umschlag.size > MAX_CHIFFRAT_BYTES) {
                    // 64 * 1024 = 65,536 bytes is the limit; a larger envelope discards the
                    // attempt and moves the draft to a new group id.
                    ablage.setzeGruppenEntwurf(entwurf.copy(groupId = Hex.neueKennzeichnung()))
                    return Handlung.Abgelehnt("Die Gruppendaten sind zu groß für einen Umschlag.")
                }
                // The encrypted initial data goes to all added devices.
                zustellungen.put(schritt("Application", umschlag, null))
            }
        } catch (e: Exception) {
            // Der nächste Anlauf beginnt unter einer neuen Kennzeichnung.
            ablage.setzeGruppenEntwurf(entwurf.copy(groupId = Hex.neueKennzeichnung()))
            // A failure during preparation rejects and moves the draft to a new group id.
            return Handlung.Abgelehnt("Die Gruppe ließ sich nicht vorbereiten: ${e.message}")
        }

        // 4) Den Abschluss vor dem Senden sichern, damit er sich nach einem
        //    Verbindungsverlust erneut senden lässt.
        val abschluss = JSONObject().apply {
            // The epoch the server should expect.
            put("epoch", epoche)
            // The items in the order they were built.
            put("items", zustellungen)
            // Erste Revision der Angaben zu Name und Guardians.
            put("detailsRevision", 1)
        }
        // Stored as UTF-8 bytes, so gruppenAnlageKlaeren can parse and resend them.
        val sicherung = abschluss.toString().toByteArray(Charsets.UTF_8)
        entwurf = entwurf.copy(pendingSubmission = sicherung)
        // Stored before sending.
        ablage.setzeGruppenEntwurf(entwurf)
        return abschlussSenden(entwurf, abschluss)
    }

    /** Baut einen ausgehenden Schritt; ohne Ziele bleibt `recipientDeviceIds` weg. */
    private fun schritt(art: String, payload: ByteArray, ziele: List<String>?) =
        JSONObject().apply {
            // Same form as planItem without purpose.
            put("kind", art)
            put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
            ziele?.let { put("recipientDeviceIds", JSONArray(it)) }
        }

    /**
     * Builds the group's initial payload.
     */
    private fun initialdaten(entwurf: GruppenEntwurf, self: GuardianSelf): ByteArray {
        // This guardian is a member only when not leaving after creation.
        val members = buildList {
            if (!entwurf.leaveAfterCreation) {
                add(
                    Nutzlast.MitgliedAngabe(
                        GroupMemberKind.Guardian, self.identityId, self.displayName,
                    ),
                )
            }
            // Each child is added with its local name or an empty string.
            for (kindId in entwurf.selectedChildIds) {
                add(
                    Nutzlast.MitgliedAngabe(
                        GroupMemberKind.Child, kindId, ablage.kind(kindId)?.name.orEmpty(),
                    ),
                )
            }
        }
        // Anfangschronik: die Beitritte in fester Reihenfolge.
        val ereignisse = buildList {
            // Order numbers start at 0; example: two children with leaving gives 0 for the own
            // join, 1 and 2 for the children, 3 for the leave.
            var reihe = 0
            // The own join comes first even when leaving.
            add(
                Nutzlast.EreignisAngabe(
                    Hex.neueKennzeichnung(), "MemberJoined",
                    GroupMemberKind.Guardian, self.identityId, self.displayName, reihe++,
                ),
            )
            for (kindId in entwurf.selectedChildIds) {
                add(
                    Nutzlast.EreignisAngabe(
                        Hex.neueKennzeichnung(), "MemberJoined",
                        GroupMemberKind.Child, kindId, ablage.kind(kindId)?.name.orEmpty(),
                        reihe++,
                    ),
                )
            }
            // The leave comes last.
            if (entwurf.leaveAfterCreation) {
                // Der Austritt folgt nach allen Beitritten.
                add(
                    Nutzlast.EreignisAngabe(
                        Hex.neueKennzeichnung(), "MemberLeft", GroupMemberKind.Guardian,
                        self.identityId, self.displayName, reihe++,
                    ),
                )
            }
        }
        // The initial payload carries detailsRevision 1 and this guardian as the only group
        // guardian.
        return Nutzlasten.kodiere(
            Nutzlast.ChatGroupInitialized(
                operationId = entwurf.operationId,
                groupId = entwurf.groupId,
                name = entwurf.name,
                members = members,
                events = ereignisse,
                detailsRevision = 1L,
                groupGuardians = listOf(
                    Nutzlast.GruppenGuardianAngabe(self.identityId, self.displayName),
                ),
            ),
        )
    }

    /**
     * Sends the final step of a creation.
     */
    private fun abschlussSenden(entwurf: GruppenEntwurf, abschluss: JSONObject): Handlung<ChatGroup> =
        when (val antwort = api.post("/group-creations/${entwurf.operationId}/complete", abschluss)) {
            is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
            is ApiErgebnis.Erfolg ->
                Handlung.Erledigt(uebernehmeAbschluss(entwurf, zeitpunkt(antwort.wert.getString("createdAt"))))
            is ApiErgebnis.Abgelehnt -> {
                // 409 means this attempt is used up: the registration is deleted and the draft
                // moves to a new group id without submission or payload.
                if (antwort.status == 409) {
                    // Der Versuch ist verbraucht: Anmeldung verwerfen und unter einer neuen
                    // Kennzeichnung von vorn beginnen.
                    api.delete("/group-creations/${entwurf.operationId}")
                    // The operation id, name and selection are kept.
                    ablage.setzeGruppenEntwurf(
                        entwurf.copy(
                            groupId = Hex.neueKennzeichnung(),
                            pendingSubmission = null,
                            initialPayload = null,
                        ),
                    )
                }
                // Other rejections leave the pending submission in place for gruppenAnlageKlaeren.
                Handlung.Abgelehnt(antwort.meldung)
            }
        }

    /**
     * Stores the group as created at the server's time.
     */
    private fun uebernehmeAbschluss(entwurf: GruppenEntwurf, createdAt: Long): ChatGroup {
        // self() throws without an identity.
        val self = self()
        // A payload that cannot be decoded leaves the members and history empty.
        val initialized = entwurf.initialPayload
            ?.let(Nutzlasten::lies) as? Nutzlast.ChatGroupInitialized
        // Der Zeitstempel kommt vom Server, nicht von der Uhr dieses Geräts.
        val group = ChatGroup(
            id = entwurf.groupId,
            name = entwurf.name,
            status = "Open",
            members = initialized?.members.orEmpty().map { mitglied ->
                GroupMember(mitglied.memberKind, mitglied.memberId, mitglied.displayName, createdAt)
            },
            isOwnMember = !entwurf.leaveAfterCreation,
            isOwnGroupGuardian = true,
            ownChildIds = entwurf.selectedChildIds,
            creatorIdentityId = self.identityId,
            createdAt = createdAt,
            accessState = "Active",
            endedEventId = null,
        )
        // The group is stored before its history.
        ablage.setzeGruppe(group)
        // Die Anfangschronik aus der Nutzlast übernehmen, sofern sie lesbar ist.
        initialized?.events?.forEach { ereignis ->
            ablage.ergaenzeGruppenEreignis(
                GroupHistoryEvent(
                    id = ereignis.id,
                    groupId = group.id,
                    kind = ereignis.kind,
                    memberKind = ereignis.memberKind,
                    memberId = ereignis.memberId,
                    displayName = ereignis.displayName,
                    occurredAt = createdAt,
                    order = ereignis.order,
                ),
            )
        }
        // Name und Guardians aus den Anfangsdaten übernehmen, sofern eine Revision angegeben ist.
        initialized?.takeIf { it.detailsRevision > 0 }?.let {
            // Name and guardians are taken over under the payload's revision.
            ablage.uebernimmStandAusDaten(
                gruppeId = group.id,
                name = it.name,
                guardians = it.groupGuardians?.alsGruppenGuardians().orEmpty(),
                detailsRevision = it.detailsRevision,
                eigen = eigeneZugehoerigkeit(),
            )
        }
        // The draft is dropped after the group is stored.
        ablage.verwirfGruppenEntwurf()
        // Read back, falling back to the built object.
        return ablage.gruppe(group.id) ?: group
    }

    /**
     * Klärt, ob eine als abgegeben gesicherte Anlage im Dienst steht. Liefert die angelegte
     * Gruppe, `null`, falls keine Anlage aussteht, oder [Handlung.KeineVerbindung], solange
     * der Dienst unerreichbar bleibt.
     */
    fun gruppenAnlageKlaeren(): Handlung<ChatGroup?> {
        // No draft or no pending submission: nothing to clarify.
        val entwurf = ablage.gruppenEntwurf() ?: return Handlung.Erledigt(null)
        val submission = entwurf.pendingSubmission ?: return Handlung.Erledigt(null)
        // The server's state decides.
        return when (val antwort = api.get("/group-creations/${entwurf.operationId}")) {
            is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
            is ApiErgebnis.Erfolg -> if (antwort.wert.optString("state") == "Completed") {
                // Completed: adopted.
                Handlung.Erledigt(
                    uebernehmeAbschluss(entwurf, zeitpunkt(antwort.wert.getString("createdAt"))),
                )
            } else {
                // Noch nicht abgeschlossen: den gesicherten Abschluss erneut senden.
                val abschluss = JSONObject(String(submission, Charsets.UTF_8))
                // Not completed: the stored submission is sent again.
                abschlussSenden(entwurf, abschluss)
            }
            // Der Dienst kennt diese Anlage nicht: unter neuer Kennzeichnung neu anlegen.
            is ApiErgebnis.Abgelehnt -> if (antwort.status == 404) {
                // 404: the draft moves to a new group id and starts over.
                ablage.setzeGruppenEntwurf(
                    entwurf.copy(
                        groupId = Hex.neueKennzeichnung(),
                        pendingSubmission = null,
                        initialPayload = null,
                    ),
                )
                // The draft was stored just before.
                anlegen(ablage.gruppenEntwurf()!!)
            } else {
                // Other rejections leave the draft as it is.
                Handlung.Abgelehnt(antwort.meldung)
            }
        }
    }

    /** Bricht eine ausstehende Gruppenanlage ab; eine bereits abgeschlossene wird übernommen. */
    fun gruppenAnlageAbbrechen(): Handlung<ChatGroup?> {
        // No draft: nothing to cancel.
        val entwurf = ablage.gruppenEntwurf() ?: return Handlung.Erledigt(null)
        // A pending submission may already have completed.
        if (entwurf.pendingSubmission != null) {
            return when (val antwort = api.get("/group-creations/${entwurf.operationId}")) {
                is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
                is ApiErgebnis.Abgelehnt -> {
                    // Any rejection discards the draft locally.
                    ablage.verwirfGruppenEntwurf()
                    Handlung.Erledigt(null)
                }
                is ApiErgebnis.Erfolg -> if (antwort.wert.optString("state") == "Completed") {
                    // Completed: the group is adopted instead of cancelled.
                    Handlung.Erledigt(
                        uebernehmeAbschluss(entwurf, zeitpunkt(antwort.wert.getString("createdAt"))),
                    )
                } else {
                    // The registration is deleted and the draft discarded; the delete result is
                    // not checked.
                    api.delete("/group-creations/${entwurf.operationId}")
                    ablage.verwirfGruppenEntwurf()
                    Handlung.Erledigt(null)
                }
            }
        }
        // Without a pending submission the registration is deleted and the draft discarded.
        api.delete("/group-creations/${entwurf.operationId}")
        ablage.verwirfGruppenEntwurf()
        return Handlung.Erledigt(null)
    }

    /** Gruppenliste vom Server holen und mit dem lokalen Stand abgleichen. */
    fun gruppenAktualisieren(): Boolean {
        // False when closed, without identity or on failure.
        if (!offen.get() || self == null) return false
        val antwort = api.getListe("/chat-groups")
        if (antwort !is ApiErgebnis.Erfolg) return false
        val liste = antwort.wert
        for (i in 0 until liste.length()) {
            val g = liste.getJSONObject(i)
            val gruppenId = g.getString("id")
            // Locally deleted groups are skipped.
            if (Gruppenloeschung.istGeloescht(db.alsSql(), gruppenId)) continue
            val vorhanden = ablage.gruppe(gruppenId)
            val mitgliederJson = g.getJSONArray("members")
            val mitglieder = (0 until mitgliederJson.length()).map { j ->
                val m = mitgliederJson.getJSONObject(j)
                // valueOf throws IllegalArgumentException for an unknown member kind.
                val art = GroupMemberKind.valueOf(m.getString("memberKind"))
                val mitgliedId = m.getString("memberId")
                // Display names come from the local record; a new member gets an empty name.
                GroupMember(
                    memberKind = art,
                    memberId = mitgliedId,
                    // Der Anzeigename bleibt lokal.
                    displayName = vorhanden?.members
                        ?.firstOrNull {
                            // Members are matched by kind and id.
                            it.memberKind.name == m.getString("memberKind") &&
                                it.memberId == mitgliedId
                        }
                        ?.displayName ?: "",
                    joinedAt = zeitpunkt(m.getString("joinedAt")),
                )
            }
            // Own children in the group; a missing array counts as none.
            val meineKinder = g.optJSONArray("ownChildIds")?.let { kinder ->
                (0 until kinder.length()).map { kinder.getString(it) }
            } ?: emptyList()
            // Gruppenstandsregel decides the own group guardian role from local state and the
            // server's flag.
            val rolle = Gruppenstandsregel.rolleImAbgleich(
                vorhandeneGruppe = vorhanden,
                eigeneIdentityId = self?.identityId,
                angabeDesBetreibers = g.optBoolean("isOwnGroupGuardian"),
            )
            // The stored group takes the local name and is marked active.
            ablage.setzeGruppe(
                ChatGroup(
                    id = gruppenId,
                    // Der Gruppenname kommt nicht vom Server.
                    name = vorhanden?.name,
                    status = g.optString("status", "Open"),
                    members = mitglieder,
                    isOwnMember = g.optBoolean("isOwnMember"),
                    isOwnGroupGuardian = rolle,
                    ownChildIds = meineKinder,
                    creatorIdentityId = g.optString("creatorIdentityId"),
                    createdAt = zeitpunkt(g.getString("createdAt")),
                    accessState = "Active",
                    endedEventId = null,
                ),
            )
            // An open appointment, if the server reports one.
            val offeneErnennung = g.optJSONObject("openAppointment")?.let {
                OffeneErnennung(
                    appointmentId = it.getString("appointmentId"),
                    appointedByIdentityId = it.optString("appointedByIdentityId"),
                    createdAt = zeitpunkt(it.optString("createdAt")),
                )
            }
            // -1 when the server sends no revision.
            ablage.setzeServerStand(
                gruppeId = gruppenId,
                // -1, wenn der Server keine Revision liefert.
                serverDetailsRevision = if (g.has("detailsRevision")) g.optLong("detailsRevision") else -1L,
                offen = offeneErnennung,
            )
        }
        // Nicht mehr gelistete, noch aktive Gruppen gelten als beendet.
        val gelisteteIds = (0 until liste.length()).map { liste.getJSONObject(it).getString("id") }.toSet()
        // Groups missing from the list and not already ended are marked ended.
        ablage.gruppen().filter { it.id !in gelisteteIds && !it.beendet }.forEach { gruppe ->
            ablage.setzeGruppe(gruppe.copy(accessState = "Ended"))
        }
        // True after a successful pass.
        return true
    }

    /** Die darstellbaren Ereignisse nach der gespeicherten Sichtregel. */
    fun sichtbareGruppenEreignisse(gruppe: ChatGroup): List<GroupHistoryEvent> {
        // On a closed core no events.
        if (!offen.get()) return emptyList()
        val sichtbar = zulaessigeGruppenEreignisse(gruppe)
        return gruppennamen(gruppe).ereignisse(sichtbar)
    }

    /**
     * Sichtregel: nur Ereignisse mit darstellbarem Text. Ohne eigene Rolle und ohne
     * Mitgliedschaft bleiben nur Ereignisse bis zur Sichtgrenze sowie die über
     * mitlesende Kinder sichtbaren.
     */
    private fun zulaessigeGruppenEreignisse(gruppe: ChatGroup): List<GroupHistoryEvent> {
        // Only events with a text.
        val unaufgeloest = ablage.gruppenEreignisse(gruppe.id).filter { ereignisText(it) != null }
        // Members and group guardians see every event.
        val mitsehen = gruppe.isOwnGroupGuardian || gruppe.isOwnMember
        if (mitsehen) return unaufgeloest
        // Events up to the visibility limit, plus later ones visible through children; example: a
        // limit of 10 keeps sequences 8 and 10, while 12 depends on sichtUeberKinder.
        val sichtbarBis = gruppe.roleVisibleUntilSequence
        if (sichtbarBis != null) {
            return unaufgeloest.filter { (it.sequence ?: 0L) <= sichtbarBis } +
                sichtUeberKinder(
                    gruppe,
                    unaufgeloest.filter { (it.sequence ?: 0L) > sichtbarBis },
                )
        }
        // Without a limit, visibility comes only from the children.
        return sichtUeberKinder(gruppe, unaufgeloest)
    }

    /**
     * Ohne eigene Rolle sind Ereignisse ab dem frühesten Beitritt eines mitlesenden
     * Kindes sichtbar. In einer beendeten Gruppe bleibt alles sichtbar, wenn man selbst
     * als Elternteil in der Historie vorkommt; sonst zählen dort alle eigenen Kinder.
     */
    private fun sichtUeberKinder(
        gruppe: ChatGroup,
        alle: List<GroupHistoryEvent>,
    ): List<GroupHistoryEvent> {
        // Nothing to filter.
        if (alle.isEmpty()) return alle
        // All events, including those without text.
        val ereignisse = ablage.gruppenEreignisse(gruppe.id)
        val eigeneIdentityId = self?.identityId
        // An ended group shows everything if this guardian appears in its history.
        if (gruppe.beendet && eigeneIdentityId != null) {
            val eigenesEreignis = ereignisse.firstOrNull {
                it.memberKind == GroupMemberKind.Guardian && it.memberId == eigeneIdentityId
            }
            if (eigenesEreignis != null) return alle
        }
        // An ended group looks at all own children, an open one at the group's own children.
        val kinderIds = if (gruppe.beendet) {
            ablage.kinder().map { it.id }
        } else {
            gruppe.ownChildIds
        }
        // Only children with read-along enabled.
        val mitlesend = kinderIds.mapNotNull { ablage.kind(it) }
            .filter { it.rules.readAlong }
            .map { it.id }
        // None: nothing visible.
        if (mitlesend.isEmpty()) return emptyList()
        // Bei mehrfachem Beitritt gilt der früheste.
        val ersterBeitritt = ereignisse
            .filter {
                // The earliest join of such a child; example: joins at order 3 and 7 make events
                // from 3 on visible.
                it.kind == "MemberJoined" &&
                    it.memberKind == GroupMemberKind.Child &&
                    it.memberId in mitlesend
            }
            .minOfOrNull { it.reihenfolge }
            ?: return emptyList()
        // Events from that join onward.
        return alle.filter { it.reihenfolge >= ersterBeitritt }
    }

    /** Das Ereignis, mit dem die Gruppe beendet wurde. */
    fun gruppenEndeEreignis(gruppe: ChatGroup): GroupHistoryEvent? {
        // On a closed core no event.
        if (!offen.get()) return null
        // Only ended groups have an end event.
        if (!gruppe.beendet) return null
        val ereignis = ablage.gruppenEreignisse(gruppe.id)
            .firstOrNull { it.id == gruppe.endedEventId } ?: return null
        // The event with resolved names.
        return gruppennamen(gruppe).ereignis(ereignis)
    }

        /** Empfängt eine Gruppen-Sendung und verarbeitet sie je nach Nutzlast. */
        private fun gruppenEmpfang(empfang: Empfang) {
            // An unknown group triggers a group refresh and a second lookup.
            var gruppe = ablage.gruppe(empfang.gruppe)
            if (gruppe == null) {
                abgleiche.verlange("Gruppe ${empfang.gruppe} noch nicht in der Ablage", GuardAbgleich.Gruppen)
                // Still unknown: dropped.
                gruppe = ablage.gruppe(empfang.gruppe) ?: return
            }

            // Handled by payload type; other types are ignored.
            when (val nutzlast = empfang.nutzlast) {
                is Nutzlast.ChatGroupInitialized -> {
                    // Accepted only for this group, from its creator, while no name is set.
                    val zulaessig = nutzlast.groupId == empfang.gruppe &&
                        gruppe.creatorIdentityId == empfang.absenderKennung && gruppe.name == null
                    if (!zulaessig) return
                    // Members carry the group's creation time.
                    ablage.setzeGruppe(
                        gruppe.copy(
                            name = nutzlast.name,
                            members = nutzlast.members.map { angabe ->
                                GroupMember(angabe.memberKind, angabe.memberId, angabe.displayName, gruppe.createdAt)
                            },
                        ),
                    )
                    // Each event of the initial history is stored.
                    nutzlast.events.forEach { angabe ->
                        ablage.ergaenzeGruppenEreignis(
                            GroupHistoryEvent(
                                angabe.id,
                                gruppe.id,
                                angabe.kind,
                                angabe.memberKind,
                                angabe.memberId,
                                angabe.displayName,
                                gruppe.createdAt,
                                angabe.order,
                            ),
                        )
                    }
                    // Name and guardians under the payload's revision.
                    ablage.uebernimmStandAusDaten(
                        gruppeId = gruppe.id,
                        name = nutzlast.name,
                        guardians = nutzlast.groupGuardians?.let(::alsGruppenGuardians).orEmpty(),
                        detailsRevision = nutzlast.detailsRevision,
                        eigen = eigeneZugehoerigkeit(),
                    )
                }

                is Nutzlast.ChatGroupSnapshot -> {
                    // A snapshot for another group is dropped.
                    if (nutzlast.groupId != empfang.gruppe) return
                    // Name and members only when none are set.
                    if (gruppe.name == null) {
                        ablage.setzeGruppe(
                            gruppe.copy(
                                name = nutzlast.name,
                                members = nutzlast.members.map { a ->
                                    GroupMember(a.memberKind, a.memberId, a.displayName, gruppe.createdAt)
                                },
                            ),
                        )
                    }
                    // Details go to the store even when a name is already set.
                    ablage.uebernimmStandAusDaten(
                        gruppeId = gruppe.id,
                        name = nutzlast.name,
                        guardians = nutzlast.groupGuardians?.let(::alsGruppenGuardians).orEmpty(),
                        detailsRevision = nutzlast.detailsRevision,
                        eigen = eigeneZugehoerigkeit(),
                    )
                }

                is Nutzlast.GroupDetailsChanged -> {
                    // Accepted only when the actor is the sender and GruppenStand.echt confirms
                    // it.
                    if (nutzlast.groupId != empfang.gruppe ||
                        nutzlast.actorIdentityId != empfang.absenderKennung ||
                        !GruppenStand.echt(nutzlast)
                    ) return
                    // The store applies the change with the server's order values.
                    ablage.uebernimmStand(
                        gruppe, nutzlast, empfang.sequence, empfang.itemIndex,
                        empfang.angenommenAt, eigeneZugehoerigkeit(),
                    )
                }

                is Nutzlast.GroupTextMessage -> empfangeGruppentext(gruppe, empfang.absenderKennung, nutzlast, empfang.sequence)

                is Nutzlast.MediaMessage ->
                    empfangeGruppenmedien(gruppe, empfang, nutzlast)

                is Nutzlast.GuardianDisplayNameChanged ->
                    empfangeNamensmeldung(gruppe, empfang, nutzlast)

                is Nutzlast.GroupMembersJoined -> {
                    // A join for another group is dropped.
                    if (nutzlast.groupId != empfang.gruppe) return
                    // The store applies the join.
                    ablage.uebernimmBeitritt(
                        gruppe, nutzlast, empfang.sequence, empfang.itemIndex,
                        empfang.angenommenAt, eigeneZugehoerigkeit(),
                    )
                }

                is Nutzlast.GroupMemberRemoved -> {
                    // Accepted only when the actor is the sender and Mitgliedschaft.echt confirms
                    // it.
                    if (nutzlast.groupId != empfang.gruppe ||
                        nutzlast.actorIdentityId != empfang.absenderKennung ||
                        !Mitgliedschaft.echt(nutzlast)
                    ) return
                    // The encoded notice is kept as evidence under the operation id.
                    ablage.beitritt.merkeEntferntBeleg(nutzlast.operationId, gruppe.id, Nutzlasten.kodiere(nutzlast))
                    // The store applies the removal.
                    ablage.uebernimmAustritt(
                        gruppe, nutzlast.operationId, nutzlast.memberKind, nutzlast.memberId,
                        nutzlast.memberDisplayName, nutzlast.actorIdentityId, nutzlast.actorDisplayName,
                        empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigeneZugehoerigkeit(),
                    )
                    // The child's membership ends.
                    mitgliedschaftDesKindesEndet(nutzlast.memberKind, nutzlast.memberId, gruppe.id, nutzlast.operationId)
                }

                is Nutzlast.GroupMemberLeft -> {
                    // A leave for another group is dropped.
                    if (nutzlast.groupId != empfang.gruppe) return
                    // A leave has no actor.
                    ablage.uebernimmAustritt(
                        gruppe, nutzlast.operationId, nutzlast.memberKind, nutzlast.memberId,
                        nutzlast.memberDisplayName, null, null,
                        empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigeneZugehoerigkeit(),
                    )
                    // The child's membership ends.
                    mitgliedschaftDesKindesEndet(nutzlast.memberKind, nutzlast.memberId, gruppe.id, nutzlast.operationId)
                }

                is Nutzlast.GroupMemberLeftNest ->
                    gruppeNestVerlassen(gruppe, nutzlast, empfang.sequence, empfang.itemIndex, empfang.angenommenAt)

                else -> Unit
            }
        }

        /** Übernimmt den Austritt eines Kindes aus dem Nest, wenn die Meldung zu dieser Gruppe gehört. */
        internal fun gruppeNestVerlassen(
            lokal: ChatGroup,
            ereignis: Nutzlast.GroupMemberLeftNest,
            sequence: Long,
            itemIndex: Int,
            angenommenAt: Long,
        ) {
            // The display name is left empty, and nestVerlassen marks the departure as coming
            // from the nest, not from a group member.
            if (ereignis.groupId != lokal.id) return
            ablage.uebernimmAustritt(
                gruppe = lokal,
                operationId = ereignis.operationId,
                memberKind = GroupMemberKind.Child,
                memberId = ereignis.childAccountId,
                memberDisplayName = "",
                actorIdentityId = null,
                actorDisplayName = null,
                sequence = sequence,
                itemIndex = itemIndex,
                angenommenAt = angenommenAt,
                eigen = eigeneZugehoerigkeit(),
                nestVerlassen = true,
            )
        }

        /** Eigene Identität plus die Ids der eigenen Kinder. */
        internal fun eigeneZugehoerigkeit(): EigeneZugehoerigkeit = EigeneZugehoerigkeit(
            identityId = self?.identityId,
            eigeneKinderIds = ablage.kinder().map { it.id }.toSet(),
        )

        /**
         * Stößt einen Abgleich von Kindern und Gruppen an, wenn die Gruppe des Welcome lokal unbekannt ist.
         */
        private fun uebernehmeWelcome(gruppe: String) {
            // A group or supervision group already known needs nothing.
            if (ablage.gruppe(gruppe) != null || ablage.kindZuGruppe(gruppe) != null) return
            // Unknown: refreshes of children and groups are scheduled for after the fetch.
            abgleiche.nachher(GuardAbgleich.Kinder)
            abgleiche.nachher(GuardAbgleich.Gruppen)
        }

        /** Reicht ausstehende Geräteaufnahmen in Gruppen ein. */
        private fun verarbeiteAusstehendeAufnahmen() {
            // Eine unklare Vorbereitung oder ein nicht erreichbarer Server hält den ganzen Nachlauf an.
            for ((gruppenId, geraetId) in ablage.ausstehendeAufnahmen()) {
                // A deterministic plan id per group and device.
                val planId = "group-admission:$gruppenId:$geraetId"
                // An earlier preparation is clarified first.
                when (klaereVorbereitung(planId)) {
                    Vorbereitungsausgang.Angenommen -> {
                        // Accepted: the pending admission is done.
                        ablage.entferneAufnahme(gruppenId, geraetId)
                        continue
                    }
                    // Unclear: stops the loop.
                    Vorbereitungsausgang.Unklar -> break
                    Vorbereitungsausgang.Offen -> Unit
                }

                // The group must be stored and named.
                val gruppe = ablage.gruppe(gruppenId) ?: continue
                val name = gruppe.name ?: continue
                val gruppenKennzeichnung = Hex.zuBytes(gruppenId)
                // The MLS group must exist locally and no preparation may be pending.
                val besteht = runCatching { mls.gruppeBesteht(gruppenKennzeichnung) }.getOrDefault(false)
                if (!besteht || ablage.hatVorbereitungFuer(gruppenId)) continue

                // The server reserves a key package for the device.
                val antwort = api.post(
                    "/chat-groups/$gruppenId/device-admissions",
                    JSONObject().put("deviceId", geraetId),
                )
                val zulassung = when (antwort) {
                    is ApiErgebnis.NichtErreichbar -> break
                    is ApiErgebnis.Abgelehnt -> {
                        // 409 keeps the pending admission; other rejections drop it.
                        if (antwort.status != 409) ablage.entferneAufnahme(gruppenId, geraetId)
                        continue
                    }
                    is ApiErgebnis.Erfolg -> antwort.wert
                }

                // A failure while preparing drops the pending admission.
                val aufnahme = try {
                    mls.aufnahmeVorbereiten(
                        groupId = gruppenKennzeichnung,
                        keyPackages = listOf(
                            android.util.Base64.decode(
                                zulassung.getString("keyPackage"),
                                android.util.Base64.NO_WRAP,
                            ),
                        ),
                        initialNachricht = Nutzlasten.kodiere(gruppenSnapshot(gruppe, name)),
                    )
                } catch (_: Exception) {
                    ablage.entferneAufnahme(gruppenId, geraetId)
                    continue
                }

                // Preparing has already advanced the epoch, so the expected one is one lower;
                // example: epoch 5 gives 4.
                val epoche = (aufnahme.epoche - 1uL).toLong()
                // Stored before the submission.
                ablage.setzeVorbereiteteAufnahme(
                    VorbereiteteAufnahmeLokal(planId, GRUPPENAUFNAHME, gruppenId, epoche, aufnahme.zustand),
                )
                // Commit, welcomes to the device, then initial data to the device.
                val einreichungen = mutableListOf(Einreichung("Commit", aufnahme.commit))
                for (welcome in aufnahme.welcomes) {
                    einreichungen += Einreichung("Welcome", welcome, geraetId)
                }
                einreichungen += Einreichung("Application", aufnahme.initialdaten, geraetId)
                // The admission id and the plan id as idempotency key go with it.
                when (
                    val ergebnis = postfach.einreichen(
                        gruppe = gruppenId,
                        expectedEpoch = epoche,
                        einreichungen = einreichungen,
                        admittedDeviceIds = listOf(geraetId),
                        admissionId = zulassung.getString("admissionId"),
                        idempotencyKey = planId,
                    )
                ) {
                    is ApiErgebnis.Erfolg -> {
                        // Success adopts the preparation and drops the pending admission.
                        uebernimmVorbereitung(planId)
                        ablage.entferneAufnahme(gruppenId, geraetId)
                    }
                    is ApiErgebnis.Abgelehnt -> {
                        // Rejected: preparation discarded; 409 keeps the pending admission.
                        ablage.verwirfVorbereiteteAufnahme(planId)
                        if (ergebnis.status != 409) ablage.entferneAufnahme(gruppenId, geraetId)
                    }
                    is ApiErgebnis.NichtErreichbar -> Unit
                }
            }
        }

        /**
         * Builds a snapshot of a chat group.
         */
        internal fun gruppenSnapshot(
            gruppe: ChatGroup,
            name: String,
            mitglieder: List<Nutzlast.MitgliedAngabe>? = null,
        ): Nutzlast.ChatGroupSnapshot {
            // Names resolved for the group.
            val namen = gruppennamen(gruppe)
            // Members come from the argument or from the resolved names.
            return Nutzlast.ChatGroupSnapshot(
                groupId = gruppe.id,
                name = name,
                members = mitglieder ?: namen.mitgliedAngaben(gruppe),
                detailsRevision = gruppe.detailsRevision,
                // Guardian-Details nur bei gesetzter Revision und vorhandenen Guardians.
                groupGuardians = if (gruppe.detailsRevision > 0) {
                    // Group guardians only with a revision above 0 and at least one guardian.
                    gruppe.groupGuardians.takeIf(List<GroupGuardian>::isNotEmpty)?.let { namen.gruppenGuardians(it) }
                        ?.let(::alsAngaben)
                } else {
                    null
                },
            )
        }

        /**
         * An unparseable timestamp becomes 0; example: an empty string gives 0.
         */
        internal fun zeitpunkt(iso: String): Long =
            runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)

        /** Chats der eigenen Kinder mit Profil. */
        fun eigeneChats(): List<ChatSicht> {
            // On a closed core no chats.
            if (!offen.get()) return emptyList()
            // Children with a profile each get their own chat view; this expects a contact for the
            // child's own chat id.
            return ablage.kinder()
                .filter { it.hatProfil }
                .map { kind -> chatSicht(kind, kind.chatId)!! }
        }

        /** Chats der Spiegelkontakte eines Kindes. */
        fun spiegelChats(kindId: String): List<ChatSicht> {
            // On a closed core no chats.
            if (!offen.get()) return emptyList()
            // An unknown child has none.
            val kind = ablage.kind(kindId) ?: return emptyList()
            // self() throws without an identity.
            val self = self()
            // Chats without a matching contact are left out.
            return kind.spiegelKontakte(self).mapNotNull { kontakt -> chatSicht(kind, kontakt.chatId) }
        }

        /** Sucht den Chat bei den Kindern, dann bei den Kontakten, dann bei den Gruppen. */
        fun chat(chatId: String): ChatSicht? {
            // On a closed core nothing is found.
            if (!offen.get()) return null
            // Child chats first.
            ablage.kindZuChat(chatId)?.let { kind -> return chatSicht(kind, chatId) }
            // Then child contact chats.
            kontaktSicht(chatId)?.let { return it }
            // Then chat groups.
            ablage.gruppe(chatId)?.let { group -> return gruppenSicht(group) }
            // Nothing found.
            return null
        }

    /**
     * Baut die Sicht auf den Kind-Chat mit der Kennung [chatId].
     *
     * Hat das Kind keinen Guardian-Kontakt zu diesem Chat, kommt null.
     */
    private fun chatSicht(kind: Child, chatId: String): ChatSicht? {
        // self() throws without an identity.
        val self = self()
        // The guardian contact of this chat; none means no view.
        val chat = kind.guardianContacts.firstOrNull { it.chatId == chatId } ?: return null

        // The own chat is the one whose contact is this guardian.
        val eigener = chat.identityId == self.identityId
        val name = kind.name.ifBlank { "" }

        // Gesetzt, wenn es der Chat eines anderen Guardians ist und Mitlesen ausgeschaltet ist.
        val mitlesenAus = !eigener && !kind.rules.readAlong

        // The own chat shows only the child's name.
        val titelzeile = if (eigener) {
            name
        } else {
            name + " und " + chat.displayName.ifBlank { "einem weiteren Guardian" }
        }

        // Ohne Mitlesen bleiben die Nachrichten stehen, Text und Medium werden aber geschwärzt.
        val nachrichten = if (mitlesenAus) {
            // Without read-along, both text and media are blanked.
            ablage.nachrichten(chatId).map { it.copy(text = "", media = null) }
        } else {
            ablage.nachrichten(chatId)
        }

        // Geschrieben wird nur im eigenen Chat, wenn das Kind ein Profil hat und der Chat nicht beendet ist.
        val darfSenden = eigener && kind.hatProfil && !chat.beendet

        // Warum hier nicht geschrieben werden kann oder was noch fehlt.
        val hinweis = when {
            // The hint takes the first matching case in this order.
            name.isBlank() -> "Die Daten dieses Kindes werden noch übertragen."
            !eigener && chat.beendet && mitlesenAus -> "Beendet – Mitlesen ist ausgeschaltet."
            !eigener && chat.beendet -> "Beendet – der Verlauf bleibt lesbar."
            !eigener -> "Gespiegelt – hier wird nicht geschrieben."
            !kind.hatProfil -> name + " hat noch kein Gerät."
            else -> null
        }
        // Sender names: own, contacts, profiles; a later entry for the same id replaces the
        // earlier one.
        return ChatSicht(chatId, ChatKind.Direct, titelzeile, kind.id, name,
            if (eigener) name else chat.displayName, !eigener,
            darfSenden, mitlesenAus, hinweis, nachrichten, mapOf(self.identityId to self.displayName) +
                kind.guardianContacts.associate { it.identityId to it.displayName } +
                kind.profiles.associate { it.identityId to name },
            if (chat.hinweisEmpfangen) {
                chat.displayName.ifBlank { "Ein Guardian" } + " hat sich gelöst"
            } else {
                null
            },
            eigener,
        )
    }

    /**
     * Darf das Medium einer Nachricht trotz ausgeschaltetem Mitlesen sichtbar bleiben?
     *
     * Das gilt, wenn eines der [kinder] schon eine Prüfung zu der Nachricht hat, oder in einer Gruppe,
     * wenn ein Kind mit Medienkontrolle den Absender als aktiven Guardian führt.
     */
    private fun medienSichtbarTrotzMitlesen(nachricht: Message, kinder: List<Child>, inGruppe: Boolean): Boolean {
        // Only media messages are affected.
        if (!nachricht.istMedien) return false
        val kinderIds = kinder.map { it.id }.toSet()
        // 1) Zu einem dieser Kinder liegt eine Prüfung der Nachricht vor.
        if (ablage.pruefungen.pruefungenZu(nachricht.id).any { it.childAccountId in kinderIds }) {
            return true
        }
        // 2) In einer Gruppe: der Absender ist aktiver Guardian eines Kindes mit Medienkontrolle.
        if (inGruppe) {
            // In groups, a child with media control whose active guardian sent it keeps the media.
            for (kind in kinder) {
                if (!kind.rules.mediaControl) continue
                if (kind.aktiveGuardians.any { it.identityId == nachricht.senderIdentityId }) {
                    return true
                }
            }
        }
        // Otherwise the media are hidden.
        return false
    }

    /** Die Sicht auf einen Gruppen-Chat. */
    private fun gruppenSicht(gruppe: ChatGroup): ChatSicht {
        // Die eigenen Kinder, die in der Gruppe dabei sind.
        val eigeneKinder = gruppe.ownChildIds.mapNotNull { ablage.kind(it) }

        // Gesetzt, wenn das Gerät weder Mitglied noch Gruppen-Guardian ist und keines der eigenen Kinder
        // Mitlesen eingeschaltet hat.
        val mitlesenAus = !gruppe.beendet
            && !gruppe.isOwnMember && !gruppe.isOwnGroupGuardian
            && eigeneKinder.none { it.rules.readAlong }

        // The end event for ended groups.
        val ende = gruppenEndeEreignis(gruppe)
        // The visibility limit of the group.
        val sichtbarBis = gruppe.roleVisibleUntilSequence

        // A group view: no child, no peer.
        return ChatSicht(
            gruppe.id,
            ChatKind.Group,
            gruppe.name ?: "Gruppe",
            null,
            "",
            "",
            // Gespiegelt: weder eigenes Mitglied noch Gruppen-Guardian.
            !gruppe.isOwnMember && !gruppe.isOwnGroupGuardian && !gruppe.beendet,
            gruppe.darfSenden,
            mitlesenAus,
            when {
                // The hint takes the first matching case in this order.
                gruppe.name == null -> "Die Gruppendaten werden noch übertragen."
                gruppe.beendet -> "Nicht mehr in dieser Gruppe – der Verlauf bleibt lesbar."
                mitlesenAus -> "Gespiegelt – Mitlesen ist ausgeschaltet."
                !gruppe.isOwnMember -> "Kein eigenes Mitglied – hier wird nicht geschrieben."
                else -> null
            },
            ablage.nachrichten(gruppe.id).map { message ->
                if (sichtbarFuerGruppe(mitlesenAus, sichtbarBis, message)) {
                    message
                } else if (medienSichtbarTrotzMitlesen(message, eigeneKinder, inGruppe = true)) {
                    // Das Medium bleibt, nur der Text wird geschwärzt.
                    message.copy(text = "")
                } else {
                    // Text und Medium werden geschwärzt.
                    message.copy(text = "", media = null)
                }
            },
            gruppenAbsenderNamen(gruppe),
            ende?.let { ereignisText(it) },
            gruppe.isOwnMember && !gruppe.beendet,
        )
    }

    /**
     * Ist [mitlesenAus] gesetzt, sind nur Nachrichten sichtbar, die bis zur Sequenz [sichtbarBis] angenommen
     * wurden; ohne [sichtbarBis] keine. Sonst ist jede Nachricht sichtbar.
     */
    private fun sichtbarFuerGruppe(mitlesenAus: Boolean, sichtbarBis: Long?, nachricht: Message): Boolean {
        if (!mitlesenAus) return true
        // A missing accepted sequence counts as 0. With sichtbarBis 12, sequence 12 stays visible, 13
        // is blacked out, and a message without a sequence stays visible.
        return sichtbarBis != null && (nachricht.acceptedSequence ?: 0L) <= sichtbarBis
    }

    /** Ein Gruppenereignis als Text. Unbekannte Arten ergeben null. */
    fun ereignisText(ereignis: GroupHistoryEvent): String? {
        // A blank name falls back to a generic name by member kind.
        val name = ereignis.displayName.ifBlank {
            if (ereignis.memberKind == GroupMemberKind.Child) "Ein Kind" else "Ein Guardian"
        }
        // A blank or missing actor falls back to a generic actor.
        val durch = ereignis.actorDisplayName?.ifBlank { null } ?: "Ein Gruppen-Guardian"
        // Unknown kinds give null; a rename with a blank new name also gives null.
        return when (ereignis.kind) {
            "MemberJoined"          -> "$name ist der Gruppe beigetreten"
            "MemberLeft"            -> "$name ist nicht mehr in der Gruppe"
            "MemberLeftNest"        -> "$name ist garvadex geworden und hat das Nest verlassen"
            "MemberRemoved"         -> "$durch hat $name entfernt"
            "GroupGuardianResigned" -> "$name ist nicht mehr Gruppen-Guardian"
            "GroupGuardianAdded"    -> "$name ist jetzt Gruppen-Guardian"
            "GroupGuardianDeposed"  -> "$durch hat $name als Gruppen-Guardian abgesetzt"
            "GroupRenamed"          -> "$durch hat die Gruppe in „${ereignis.newName.orEmpty()}“ umbenannt"
            "GuardianRenamed"       -> ereignis.newName?.ifBlank { null }?.let { "${ereignis.displayName} heißt jetzt $it" }
            else -> null
        }
    }

    /** Die Absendernamen einer Gruppe, ergänzt um die Profile der eigenen Kinder mit Namen. */
    private fun gruppenAbsenderNamen(gruppe: ChatGroup): Map<String, String> {
        // Profiles of named own children are added to the sender names.
        return gruppennamen(gruppe)
            .absenderNamen(ablage.kinder().filter { it.name.isNotBlank() }
                .flatMap { kind -> kind.profiles.map { it.identityId to kind.name } }.toMap())
    }

    /**
     * Nachricht senden: zuerst lokal aufnehmen, dann ausliefern.
     *
     * Sie steht sofort im Chat; der Versand folgt über [sendeWartende].
     */
    fun nachrichtSenden(chatId: String, text: String): Handlung<Message> {
        // The chat view decides whether sending is allowed.
        val sicht = chat(chatId)
            ?: return Handlung.Abgelehnt("Diesen Chat gibt es nicht.")
        // The view's hint explains why not.
        if (!sicht.darfSenden) {
            return Handlung.Abgelehnt(sicht.hinweis
                ?: "In diesem Chat wird nicht geschrieben.")
        }
        // Regeln.text returns null for empty or too long text.
        val bereinigt = Regeln.text(text)
            ?: return Handlung.Abgelehnt("Der Text ist leer oder länger als 4000 Zeichen.")
        val self = self()

        // Stored as Pending under a fresh id.
        val nachricht = Message(
            id = Hex.neueKennzeichnung(), chatId = chatId,
            chatKind = sicht.chatKind,
            senderIdentityId = self.identityId,
            senderRole = SenderRole.Guardian,
            sentAt = System.currentTimeMillis(), text = bereinigt,
            state = MessageState.Pending,
            deliveredAt = null,
        )
        // Erst speichern, dann ausliefern: offline bleibt die Nachricht wartend liegen.
        ablage.setzeNachricht(nachricht)
        // Sends at once where possible.
        sendeWartende()
        // Read back, falling back to the built object.
        return Handlung.Erledigt(ablage.nachricht(chatId, nachricht.id) ?: nachricht)
    }

    /**
     * Schickt alle wartenden Nachrichten ab.
     *
     * Vor dem Senden wird jeder Nachricht eine Einreichungskennung gemerkt. Ist von einem früheren Versuch
     * noch eine offen, wird zuerst beim Postfach geklärt, ob sie angekommen ist, damit nichts doppelt geht.
     */
    @Synchronized
    fun sendeWartende() {
        // Nothing is sent when closed or without identity.
        if (!offen.get() || self == null) return
        // Name notifications go first.
        sendeNamensmeldungen()
        // self() is safe after the check above.
        val me = self()
        // Each pending message is handled once per call.
        for (nachricht in ablage.wartende()) {
            // Medien gehen über einen eigenen Weg.
            if (nachricht.istMedien) { sendeWartendeMedien(nachricht); continue }
            val zielGruppenId: String
            val nutzlast: Nutzlast
            // Group messages go into the group.
            if (nachricht.chatKind == ChatKind.Group) {
                // An unknown group skips the message.
                val gruppe = ablage.gruppe(nachricht.chatId) ?: continue
                // Eine beendete Gruppe bekommt nichts mehr; die Nachricht gilt als nicht gesendet.
                if (gruppe.beendet) {
                    // Ended group: marked NotSent.
                    ablage.setzeNachricht(
                        nachricht.copy(state = MessageState.NotSent)
                    )
                    continue
                }
                // Ohne Sendeerlaubnis bleibt die Nachricht liegen.
                if (!gruppe.darfSenden) continue
                // The group itself is the target.
                zielGruppenId = gruppe.id
                nutzlast = Nutzlast.GroupTextMessage(
                    gruppe.id, nachricht.id,
                    me.identityId, SenderRole.Guardian,
                    me.displayName, nachricht.sentAt,
                    nachricht.text
                )
            } else {
                // A direct message goes to the child whose chat it is.
                val kind = ablage.kindZuChat(nachricht.chatId)
                if (kind == null || kind.chatId != nachricht.chatId) continue
                // Ohne Profil des Kindes gibt es noch keine Gruppe zum Senden.
                if (!kind.hatProfil) continue
                // Into the supervision group.
                zielGruppenId = kind.supervisionGroupId
                nutzlast = Nutzlast.TextMessage(
                    chatId = nachricht.chatId, messageId = nachricht.id,
                    senderIdentityId = me.identityId,
                    senderRole = SenderRole.Guardian, sentAt = nachricht.sentAt,
                    text = nachricht.text
                )
            }

            // Solange für die Zielgruppe noch etwas vorbereitet wird oder eine Namensmeldung offen ist,
            // wartet die Nachricht.
            if (ablage.hatVorbereitungFuer(zielGruppenId) || namensmeldungOffen(zielGruppenId)) continue

            // Eine offene Einreichung eines früheren Versuchs wird zuerst geklärt.
            val offeneEinreichung = ablage.offeneEinreichung(nachricht.chatId, nachricht.id)
            // A submission id from an earlier attempt is clarified first.
            if (offeneEinreichung != null) {
                when (val klaerung = postfach.einreichungGeklaert(offeneEinreichung)) {
                    is ApiErgebnis.Erfolg -> {
                        // Accepted: marked Sent, submission cleared and acknowledged.
                        if (klaerung.wert != null) {
                            ablage.setzeNachricht(
                                nachricht.copy(
                                    state = MessageState.Sent
                                )
                            )
                            ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
                            postfach.einreichungBestaetigen(offeneEinreichung)
                            continue
                        }
                        // Nicht angekommen: die alte Einreichung verwerfen und neu senden.
                        ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
                    }
                    is ApiErgebnis.NichtErreichbar -> continue
                    is ApiErgebnis.Abgelehnt -> continue
                }
            }
            // A fresh id is stored before sending.
            val kennung = Hex.neueKennzeichnung()
            ablage.merkeEinreichung(nachricht.chatId, nachricht.id, kennung)
            // Sent with the new id.
            when (val ergebnis = postfach.sende(zielGruppenId, nutzlast, kennung)) {
                is ApiErgebnis.Erfolg -> {
                    // Success: marked Sent.
                    ablage.setzeNachricht(nachricht.copy(state = MessageState.Sent))
                    ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
                    postfach.einreichungBestaetigen(kennung)
                }
                is ApiErgebnis.NichtErreichbar -> { /* bleibt liegen für den nächsten Versuch */ }
                is ApiErgebnis.Abgelehnt -> {
                    // Rejected: the submission id is cleared; the message state is not changed
                    // here.
                    ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
                    // Bei 409 ist der lokale Stand veraltet; erst abholen.
                    if (ergebnis.status == 409) abholen()
                }
            }
        }
    }

    /**
     * Holt Neues aus dem Postfach und verteilt es auf Feed-, Kind-, Kontakt- und Gruppen-Chats.
     *
     * Ist der Kern geschlossen oder fehlt die eigene Identität, kommt sofort ein Erfolg mit 0.
     */
    @Synchronized
    fun abholen(): ApiErgebnis<Int> {
        // Closed: success with 0.
        if (!offen.get()) return ApiErgebnis.Erfolg(0)
        // No identity: success with 0.
        if (self == null) return ApiErgebnis.Erfolg(0)

        // Starts a round of refreshes.
        abgleiche.beginne()
        // Welcomes, refreshes, left groups and each received item are handed to callbacks.
        val ergebnis = postfach.abholen(
            onWillkommen = { uebernehmeWelcome(it) },
            onNachher = { abgleiche.fuehreAus() },
            // Verlassene Gruppen werden nicht wieder angelegt.
            istVerlassen = { id -> ablage.hatVerlassen(id) },
            onEmpfang = { empfang ->
                if (!offen.get()) throw Abgebrochen()
                // Eine noch unbekannte Gruppe verlangt einen Abgleich von Kindern, Gruppen und Kontakten.
                if (!kenntGruppeFachlich(empfang.gruppe)) {
                    // An unknown group requests refreshes of children, groups and contacts.
                    abgleiche.verlange(
                        "Gruppe ${empfang.gruppe} noch unbekannt",
                        GuardAbgleich.Kinder, GuardAbgleich.Gruppen, GuardAbgleich.Kontakte
                    )
                }
                val feedGruppe = ablage.kindZuFeedGruppe(empfang.gruppe)
                if (feedGruppe != null) {
                    // Feed groups first.
                    feedEmpfang(feedGruppe, empfang)
                    // Handled.
                    return@abholen
                }
                val kind = ablage.kindZuGruppe(empfang.gruppe)
                if (kind == null) {
                    // Kein Kind-Chat: erst als Kontaktgespräch versuchen, sonst als Gruppe.
                    if (!kontaktgespraechEmpfang(empfang)) {
                        // Not a contact chat: as a group.
                        gruppenEmpfang(empfang)
                    }
                    // Handled.
                    return@abholen
                }
                when (val nutzlast = empfang.nutzlast) {
                    is Nutzlast.TextMessage -> empfangeText(kind, empfang.absenderKennung, nutzlast)
                    is Nutzlast.DeliveryReceipt -> empfangeBestaetigung(kind, empfang.absenderKennung, nutzlast)
                    is Nutzlast.DeviceVersion -> empfangeGeraeteVersion(kind, empfang.absenderKennung, nutzlast)
                    is Nutzlast.ChildStateUpdate -> empfangeStandsaenderung(kind, empfang, nutzlast)
                    is Nutzlast.ChildStateSnapshot -> empfangeStandsSnapshot(kind, empfang.absenderKennung, nutzlast)
                    is Nutzlast.GuardianLeft -> empfangeGuardianLeft(kind, empfang, nutzlast)
                    is Nutzlast.MediaMessage -> empfangeAufsichtsmedien(kind, empfang, nutzlast)
                    is Nutzlast.MediaReviewRequest -> empfangeFreigabebitte(kind, empfang, nutzlast)
                    is Nutzlast.MediaDecision -> empfangeEntscheidung(kind, empfang, nutzlast)
                    // Andere Nutzlasten werden im Kind-Chat nicht verarbeitet.
                    else -> {}
                }
            },
        )
        // Scheduled refreshes run after the fetch.
        abgleiche.fuehreNachherAus()
        // Stehen noch Medienübertragungen aus, wird ihr Laden eingeplant.
        if (hatOffeneUebertragungen()) {
            // Media loading is scheduled only while transfers are outstanding.
            medienPlanen()
        }
        // The UI is told after the fetch.
        benachrichtigen()
        return ergebnis
    }

    /**
     * A group counts as known as feed, supervision, contact or chat group.
     */
    private fun kenntGruppeFachlich(gruppe: String): Boolean =
        ablage.kindZuFeedGruppe(gruppe) != null ||
            ablage.kindZuGruppe(gruppe) != null ||
            ablage.kinderkontakteZuGruppe(gruppe).isNotEmpty() ||
            ablage.gruppe(gruppe) != null

    // ---- Empfangsregeln ----

    /**
     * Ein Elternkontakt meldet, dass er den Kontakt zum Kind beendet hat.
     */
    private fun empfangeGuardianLeft(
        kind: Child, empfang: Empfang, hinweis: Nutzlast.GuardianLeft,
    ) {
        // Der Empfänger prüft, ob der Hinweis überhaupt hierher gehört.
        if (hinweis.childAccountId != kind.id) return
        // The actor must be the sender.
        if (hinweis.actorIdentityId != empfang.absenderKennung) return
        // Loesehinweis.echt checks the signature.
        if (!Loesehinweis.echt(hinweis)) return
        // Der Kontakt muss bekannt sein und dem Absender gehören.
        val kontakt = kind.guardianContacts.firstOrNull { it.chatId == hinweis.chatId }
            ?: return
        // The contact must belong to the actor.
        if (kontakt.identityId != hinweis.actorIdentityId) return

        // The contact ends at the server's time or this device's clock, with operation, sequence
        // and actor name.
        ablage.beendeGuardianKontakt(
            kind.id,
            hinweis.chatId,
            empfang.angenommenAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
            hinweis.operationId,
            empfang.sequence,
            hinweis.actorDisplayName,
        )
    }

    /**
     * Ein Durchgang: abholen, verarbeiten, senden und zuletzt benachrichtigen.
     */
    @Synchronized
    @Throws(MlsFehler::class, NoSuchAlgorithmException::class, JSONException::class)
    fun durchlauf(): ApiErgebnis<Int> {
        // Closed or without identity: success with 0.
        if (!offen.get() || self == null) return ApiErgebnis.Erfolg(0)
        // Children first, so feed groups can be repaired.
        kinderAktualisieren()
        // Missing feed groups.
        feedGruppenNachziehen()
        // Pending pairings and group admissions.
        klaereEigeneVorbereitungen()
        // The fetch result is what this pass returns.
        val erfolg = abholen()
        // Pending leaves.
        loesungenFortsetzen()
        // Pending messages.
        sendeWartende()
        // Pending receipts.
        sendeWartendeBestaetigungen()
        // Pending decisions.
        sendeWartendeEntscheidungen()
        // Pending review states.
        sendeWartendePruefstaende()
        // Pending feed events.
        sendeWartendeFeedEintraege()
        // Key packages when needed.
        postfach.fuelleKeyPackagesBeiBedarf()
        // Pending admissions.
        verarbeiteAusstehendeAufnahmen()
        // Admission jobs.
        verarbeiteAufnahmeauftraege()
        // Nest plans.
        verarbeiteNestPlaene()
        // Removal plans.
        verarbeiteEntfernenPlaene()
        // Join plans.
        verarbeiteBeitrittsplaene()
        // Group feed plans.
        verarbeiteGruppenFeedPlaene()
        // Pending joins.
        beitritteFortsetzen()
        // Pending memberships.
        mitgliedschaftenFortsetzen()
        // Pending state changes.
        standAenderungenFortsetzen()
        // Existing groups are announced.
        bestandsgruppenAnkuendigen()
        // Earlier join codes are cleaned up.
        fruehereBeitrittscodesAufraeumen()
        // Contact plans.
        verarbeiteKontaktplaene()
        // Each stored contact operation is resumed.
        for (vorgang in ablage.kontaktvorgaenge()) {
            kontaktvorgangFortsetzen(vorgang.operationId)
        }
        // A redemption still in preparation is resumed.
        if (ablage.einloesevorgang()?.phase == EinloesePhase.Vorbereitung) {
            einloesungFortsetzen()
        }
        // The UI is told at the end.
        benachrichtigen()
        return erfolg
    }

    /**
     * Checks and stores a text received in a child chat.
     */
    private fun empfangeText(
        kind: Child, absenderKennung: String, nachricht: Nutzlast.TextMessage,
    ) {
        // Der angegebene Absender muss der nachgewiesene sein.
        if (nachricht.senderIdentityId != absenderKennung) return
        // The chat must belong to a guardian contact.
        val kontakt = kind.guardianContacts.firstOrNull { it.chatId == nachricht.chatId }
            ?: return
        // After a leave notice, no more text.
        if (kontakt.hinweisEmpfangen) return
        // The sender must be the child or the contact.
        val kindAbsender = kind.profiles.any { it.identityId == absenderKennung }
        val kontaktAbsender = kontakt.identityId == absenderKennung
        if (!kindAbsender && !kontaktAbsender) return
        // Eine Rolle, die zur Identität paßt —
        if (nachricht.senderRole == SenderRole.Guardian && !kontaktAbsender) return
        if (nachricht.senderRole == SenderRole.Child && !kindAbsender) return
        // A duplicate is not stored again.
        if (ablage.nachricht(nachricht.chatId, nachricht.messageId) != null) return
        // Quittiert werden nur Texte im Familienchat, die nicht vom Kontakt selbst stammen.
        val quittung = if (nachricht.chatId == kind.chatId && !kontaktAbsender)
            OffeneBestaetigung(
                chatId = nachricht.chatId,
                messageId = nachricht.messageId,
                groupId = kind.supervisionGroupId,
                bestaetigtAt = System.currentTimeMillis(),
            ) else null
        // Stored with the pending receipt, if any.
        ablage.setzeNachrichtMitBestaetigung(
            Message(
                id = nachricht.messageId,
                chatId = nachricht.chatId,
                chatKind = ChatKind.Direct,
                senderIdentityId = nachricht.senderIdentityId,
                senderRole = nachricht.senderRole,
                sentAt = nachricht.sentAt,
                text = nachricht.text,
                state = MessageState.Sent,
                deliveredAt = null,
                inChatAngelegt = neuImChat(
                    nachricht.chatId,
                    nachricht.chatId == kind.chatId,
                    absenderKennung,
                ),
            ),
            quittung,
        )
    }

    /**
     * Sends pending delivery receipts.
     */
    private fun sendeWartendeBestaetigungen() {
        for (s in ablage.offeneBestaetigungen()) {
            // Unknown groups wait.
            if (!postfach.kenntGruppe(s.groupId)) continue
            // Solange für die Gruppe noch eine Vorbereitung offen ist, wird nicht gesendet.
            if (ablage.hatVorbereitungFuer(s.groupId)) continue
            // The receipt goes into the group.
            val entsandt = auftragsausgang(
                postfach.sende(
                    s.groupId,
                    Nutzlast.DeliveryReceipt(
                        chatId = s.chatId,
                        messageId = s.messageId,
                        deliveredAt = s.bestaetigtAt,
                    ),
                ),
            )
            // Only a final outcome clears it.
            if (entsandt == Auftragsausgang.Erledigt) {
                ablage.erledigeBestaetigung(s.chatId, s.messageId)
            }
        }
    }

    private fun empfangeGruppentext(
        gruppe: ChatGroup,
        absenderKennung: String,
        nachricht: Nutzlast.GroupTextMessage,
        sequence: Long,
    ) {
        // The sender must match.
        if (nachricht.senderIdentityId != absenderKennung) return
        // The chat must be this group.
        if (nachricht.chatId != gruppe.id) return
        // A duplicate is not stored again.
        if (ablage.nachricht(gruppe.id, nachricht.messageId) != null) return
        // The sender's name is remembered for the group.
        ablage.merkeGruppenAbsender(
            gruppe.id,
            absenderKennung,
            nachricht.senderDisplayName,
        )
        // Stored with the accepted sequence.
        ablage.setzeNachricht(
            Message(
                id = nachricht.messageId,
                chatId = gruppe.id,
                chatKind = ChatKind.Group,
                senderIdentityId = nachricht.senderIdentityId,
                senderRole = nachricht.senderRole,
                sentAt = nachricht.sentAt,
                text = nachricht.text,
                state = MessageState.Sent,
                deliveredAt = null,
                inChatAngelegt = neuImChat(
                    gruppe.id,
                    gruppe.isOwnMember,
                    absenderKennung,
                ),
                acceptedSequence = sequence,
            ),
        )
    }

    private fun empfangeGeraeteVersion(
        kind: Child, absenderKennung: String, meldung: Nutzlast.DeviceVersion,
    ) {
        // Nur ein bekanntes Profil darf für sein eigenes Gerät melden.
        val passt = kind.profiles.any {
            it.identityId == absenderKennung && it.deviceId == meldung.deviceId
        }
        // Others are dropped.
        if (!passt) return
        // The reported version is stored.
        ablage.setzeGeraeteInfo(
            ChildDeviceInfo(
                deviceId = meldung.deviceId,
                installationId = meldung.installationId,
                versionCode = meldung.versionCode,
                versionName = meldung.versionName,
                reportedAt = meldung.reportedAt,
            ),
        )
        // Orphaned records are removed.
        ablage.entferneVerwaisteGeraeteInfos()
    }

    /**
     * Der zuletzt gemeldete Gerätestand, oder null, solange der Kern nicht offen ist.
     */
    fun geraeteInfo(deviceId: String): ChildDeviceInfo? =
        if (offen.get()) ablage.geraeteInfo(deviceId) else null

    /**
     * Alle Profile, die auf demselben PHYSISCHEN Gerät liegen wie [deviceId].
     *
     * Ohne bekannte Installation zählt nur die Geräte-ID.
     */
    fun profileAufGeraet(deviceId: String): List<Pair<Child, ChildProfileRef>> {
        // On a closed core no profiles.
        if (!offen.get()) return emptyList()
        // All profiles of all children.
        val profile = ablage.kinder().flatMap { kind ->
            kind.profiles.map { kind to it }
        }
        // The installation of the device.
        val installationId = ablage.geraeteInfo(deviceId)?.installationId.orEmpty()
        // Without an installation only the device id counts.
        if (installationId.isEmpty()) return profile.filter { it.second.deviceId == deviceId }
        // Otherwise every profile on the same installation; example: two device ids with the same
        // installation both count.
        return profile.filter {
            ablage.geraeteInfo(it.second.deviceId)?.installationId == installationId
        }
    }

    private fun empfangeBestaetigung(
        kind: Child, absenderKennung: String, bestaetigung: Nutzlast.DeliveryReceipt,
    ) {
        // Only in the child's own chat.
        if (bestaetigung.chatId != kind.chatId) return
        // The sender must be a profile of the child.
        if (kind.profiles.none { it.identityId == absenderKennung }) return
        // Unknown messages are ignored.
        val nachricht = ablage.nachricht(bestaetigung.chatId, bestaetigung.messageId) ?: return
        // Nur eigene Texte sind bestätigbar.
        if (nachricht.senderIdentityId != self().identityId) return
        // Already delivered: no change.
        if (nachricht.state == MessageState.Delivered) return
        // Marked delivered at the reported time.
        ablage.setzeNachricht(
            nachricht.copy(
                state = MessageState.Delivered,
                deliveredAt = bestaetigung.deliveredAt,
            ),
        )
    }

    @Throws(NachAbgleichErneut::class)
    private fun empfangeStandsaenderung(
        kindVorher: Child, empfang: Empfang, aenderung: Nutzlast.ChildStateUpdate,
    ) {
        // The proven sender.
        val absender = empfang.absenderKennung
        // Ist der Absender noch unbekannt, wird ein Kinderabgleich verlangt und das Kind neu gelesen.
        val kind = if (kindVorher.guardianContacts.any { it.identityId == absender }) {
            kindVorher
        } else {
            abgleiche.verlange("Absender der Standsaenderung noch unbekannt", GuardAbgleich.Kinder)
            ablage.kind(kindVorher.id) ?: return
        }
        // Still unknown: dropped.
        if (kind.guardianContacts.none { it.identityId == absender }) return
        // Nur den eigenen Kontakt des Absenders übernehmen.
        aenderung.guardianContact?.let { wirksam ->
            if (wirksam.identityId == absender) ablage.setzeGuardianKontakt(kind.id, wirksam)
        }
        // Standsregel decides whether to apply the update and under which revision.
        val wirkung = Standsregel.wirkung(
            standsRevision = kind.stateRevision,
            eingangsRevision = empfang.standsRevision,
            grundrevision = aenderung.baseStateRevision,
            vollrevision = aenderung.rules != null,
        )
        // Only Uebernehmen applies.
        if (wirkung !is Standswirkung.Uebernehmen) return
        // The rules are applied onto the current ones; null keeps them.
        ablage.setzeKind(
            kind.copy(
                name = when {
                    // No name keeps the current one.
                    aenderung.childName == null -> kind.name
                    // The name applies only when the rule allows it.
                    wirkung.nameGilt -> aenderung.childName
                    else -> kind.name
                },
                stateRevision = wirkung.revision,
                rules = aenderung.regelnAuf(kind.rules) ?: kind.rules,
            ),
        )
    }

    /**
     * Übernimmt den Stand eines Kindes aus einem Snapshot, wenn er nicht älter ist
     * als der eigene.
     */
    private fun empfangeStandsSnapshot(
        kind: Child, absenderKennung: String, snapshot: Nutzlast.ChildStateSnapshot,
    ) {
        // Only for this child.
        if (snapshot.childAccountId != kind.id) return
        // Nur ein bekannter Elternkontakt oder ein bekanntes Profil des Kindes darf den Stand setzen.
        val istElternkontakt = kind.guardianContacts.any { it.identityId == absenderKennung }
        val istKindkonto = kind.profiles.any { it.identityId == absenderKennung }
        // The sender must be a guardian contact or a profile of the child.
        if (!istElternkontakt && !istKindkonto) return
        // An older snapshot is dropped; an equal one is applied.
        if (snapshot.stateRevision < kind.stateRevision) return

        // Name, revision and rules are overwritten.
        ablage.setzeKind(
            kind.copy(
                name = snapshot.childName,
                stateRevision = snapshot.stateRevision,
                rules = snapshot.rules,
            ),
        )
        // Each contact is stored.
        for (kontakt in snapshot.guardianContacts) {
            ablage.setzeGuardianKontakt(kind.id, kontakt)
        }
        // Each profile is added.
        for (profil in snapshot.profiles) {
            ablage.ergaenzeProfil(kind.id, profil)
        }
    }

    /**
     * Setzt die Weckruf-Adresse, sofern der Kern offen ist und eine eigene Identität hat.
     */
    fun weckrufAdresse(token: String?) {
        // Only when open and with an identity.
        if (offen.get() && self != null) postfach.setzeWeckrufAdresse(token)
    }

    companion object {
        /**
         * The database file name.
         */
        private const val DATENBANK = "garvadex-guard.db"
        /**
         * The vault key of the device id.
         */
        private const val GERAET = "guard.geraet"
        /**
         * Conflict code meaning another guardian exists.
         */
        private const val NOT_LAST_GUARDIAN = "NotLastGuardian"

        /**
         * Conflict code meaning this guardian is the last one.
         */
        private const val LAST_GUARDIAN = "LastGuardian"

        /**
         * Marker prefix of join preparations.
         */
        const val BEITRITT = "join"

        /**
         * Conflict code for a stale epoch.
         */
        const val STALE_EPOCH = "StaleEpoch"

        /**
         * Message when another guardian exists.
         */
        const val NICHT_LETZTER =
            "Dieses Kind hat inzwischen einen weiteren Guardian."

        /**
         * Message when this guardian is the only one.
         */
        const val EINZIGER_GUARDIAN =
            "Sie sind inzwischen der einzige Guardian dieses Kindes."

        /**
         * Marker of group admission preparations.
         */
        private const val GRUPPENAUFNAHME = "group-admission"

        /**
         * Prefix of contact preparations.
         */
        private const val KONTAKT = "contact"

        /**
         * 64 * 1024 = 65,536 bytes.
         */
        private const val MAX_CHIFFRAT_BYTES = 64 * 1024

        /**
         * Message while a group of the child has an admission pending.
         */
        private const val LOESEN_GESPERRT =
            "In einer Gruppe dieses Kindes wird gerade jemand aufgenommen. Bitte gleich erneut versuchen."

        /**
         * Marker of removal preparations.
         */
        private const val ENTFERNEN = "removal"

        /**
         * Marker of pairing preparations.
         */
        private const val KOPPLUNG = "pairing"

        /**
         * Öffnet den Kern: Kennungsgeheimnis und Geräte-Kennung werden aus dem Tresor
         * gelesen oder beim ersten Start erzeugt und dort abgelegt.
         */
        @Throws(MlsFehler::class)
        fun oeffne(
            context: Context,
            apiBasisUrl: String,
            medienArbeit: Class<out ListenableWorker>? = null,
        ): GuardKern {
            // Opens the core from the vault and database.
            val tresor = Tresor(context)
            // The identity secret is read or generated and stored.
            val geheimnis = tresor.lies("kennung.geheimnis")
                ?: garvadexGeheimnisErzeugen().also { tresor.schreibe("kennung.geheimnis", it) }
            // Keys are derived from the secret.
            val schluessel: Kennungsschluessel = garvadexKennungAusGeheimnis(geheimnis)
            // The database is opened with a password from the vault.
            val datenbank = Datenbank.oeffne(
                context,
                DATENBANK,
                tresor.geheimnis("datenbank.passwort"),
                GuardSchema.SQL,
            )
            // The store over the database.
            val ablage = GuardAblage(datenbank)
            // Pending changes from an interrupted run are discarded at start.
            ablage.verwirfAusstehende()
            // The stored profile may be missing.
            val self = ablage.self()
            // The device id comes from the profile, then the vault, else a new one that is stored.
            val deviceId = self?.deviceId
                ?: tresor.lies(GERAET)?.let { String(it, Charsets.UTF_8) }
                ?: Hex.neueKennzeichnung().also {
                    tresor.schreibe(GERAET, it.toByteArray(Charsets.UTF_8))
                }
            // The MLS session stores its data in the database.
            val sitzung = MlsSitzung.neu(
                schluessel.kennung,
                schluessel.geheimerSchluessel,
                schluessel.oeffentlicherSchluessel,
                MlsSpeicherDb(datenbank),
            )
            // The API client signs with the identity's private key.
            val client = ApiClient(apiBasisUrl, schluessel.kennung, deviceId, schluessel.geheimerSchluessel)
            // The core receives all parts.
            return GuardKern(
                tresor,
                datenbank,
                ablage,
                client,
                sitzung,
                Postfach(client, sitzung, deviceId, datenbank),
                self,
                geheimnis,
                schluessel.geheimerSchluessel,
                Medienspeicher(File(context.applicationContext.noBackupFilesDir, "medien/guard")),
            ) {
                // Media work is scheduled only when a worker class was given.
                if (medienArbeit != null) {
                    Medienarbeit.planen(context, medienArbeit)
                }
            }
        }

        /**
         * A missing array gives an empty list.
         */
        private fun JSONObject.stringListe(schluessel: String): List<String> {
            val liste = optJSONArray(schluessel)
            return (0 until (liste?.length() ?: 0)).map { liste!!.getString(it) }
        }
    }

    /**
     * One page of the feed and whether more entries exist.
     */
    data class FeedSeite(val zeilen: List<FeedZeile>, val weitere: Boolean)

    /**
     * One feed entry with resolved names and the count of ended reviews.
     */
    data class FeedZeile(
        val eintrag: FeedEntry,
        val kindName: String,
        val handelnderName: String,
        val kindNamen: Map<String, String>,
        val nichtMehrGesendet: Int = 0,
    )

    /**
     * The pairing code and its local expiry in milliseconds.
     */
    data class Kopplungscode(val code: String, val gueltigBis: Long)

    /** Codedaten plus die Namen, die zu sehen dieser Zugang berechtigt ist. */
    data class GepruefteEinladung(
        val code: String,
        val creatorIdentityId: String,
        val creatorDisplayName: String?,
        val kinder: List<EingeladenesKind>,
        val expiresAt: Long,
        val namenBekannt: Boolean,
        val bereitsZustaendigFuer: List<String>,
    )

    /** Was sich am Stand eines Kindes geaendert hat, samt den einzelnen Feldaenderungen. */
    private data class StandAenderung(
        val kind: Child,
        val childName: String?,
        val rules: Rules?,
        val eigenerName: String,
        val feldaenderungen: List<Feldaenderung>,
    )

    /**
     * Offen: nothing prepared or discarded; Angenommen: accepted and adopted; Unklar: the server
     * could not say.
     */
    private enum class Vorbereitungsausgang {
        Offen,
        Angenommen,
        Unklar,
    }
}
