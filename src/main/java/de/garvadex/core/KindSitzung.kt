/*
 * Runs one child profile's session on the device: it fetches the mailbox, files each received item
 * into the local store, sends what is waiting, and answers the UI's list queries. abholen holds
 * the profile-wide abholen lock for the whole cycle. While fetching, it routes every item by its
 * group to the supervision-group, child-contact or chat-group handler, and each handler checks the
 * sender before it writes anything. After the fetch it sends waiting messages, delivery receipts
 * and the version report, and schedules media work. Sessions of the same identity share their lock
 * objects through SPERREN. neuSeither collects the chats that got new messages between two neues
 * calls. Every public method checks offen first, so a closed session returns empty lists,
 * rejections or a zero result.
 */
package de.garvadex.core

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.Gruppennamen
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Medienkontrolle
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.Namensmeldung
import de.garvadex.core.daten.NeueNachricht
import de.garvadex.core.daten.ChatNeues
import de.garvadex.core.daten.ProfilNeues
import de.garvadex.core.daten.Profile
import de.garvadex.core.daten.Regeln
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.daten.Standsregel
import de.garvadex.core.daten.Standswirkung
import de.garvadex.core.db.Chatloeschung
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.EigeneZugehoerigkeit
import de.garvadex.core.db.Gruppenloeschung
import de.garvadex.core.db.Namensmeldungen
import de.garvadex.core.db.Nestende
import de.garvadex.core.db.OffeneBestaetigung
import de.garvadex.core.db.ProfilAblage
import de.garvadex.core.db.Profilverzeichnis
import de.garvadex.core.db.Zurueckgehalten
import de.garvadex.core.db.alsGruppenGuardians
import de.garvadex.core.db.alsSql
import de.garvadex.core.db.benutzteMedien
import de.garvadex.core.db.halteZurueck
import de.garvadex.core.db.merkeDownload
import de.garvadex.core.db.offeneDownloads
import de.garvadex.core.db.verborgeneMedien
import de.garvadex.core.db.vergissVerwaisteDownloads
import de.garvadex.core.db.zurueckgehalten
import de.garvadex.core.medien.Medienspeicher
import de.garvadex.core.medien.Medientransfer
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.Abgebrochen
import de.garvadex.core.net.Abgleiche
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Auftragsausgang
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.Postfach
import de.garvadex.core.net.auftragsausgang
import de.garvadex.core.protokoll.GruppenStand
import de.garvadex.core.protokoll.Loesehinweis
import de.garvadex.core.protokoll.Mitgliedschaft
import de.garvadex.core.protokoll.Nesthinweis
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Trennungssiegel
import de.garvadex.core.protokoll.Zweck
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** Die Sperren eines Profils, geteilt von allen Sitzungen desselben Profils. */
class Profilsperren {
    /** Gehalten, solange Medien übertragen werden. */
    val medien = Any()

    /** Gehalten, solange das Postfach abgeholt oder gesendet wird. */
    val abholen = Any()
}

/** Was während einer Abholung abgeglichen werden kann. */
private enum class KindAbgleich { Kontakte, Gruppen }

/**
 * Ein geöffnetes Profil auf dem Kind-Gerät: Postfach, Chats, Gruppen und
 * Senden. Alle Aufrufe blockieren und laufen abseits des UI-Threads.
 */
class KindSitzung(
    profil: Profile,
    internal val db: Datenbank,
    internal val ablage: ProfilAblage,
    private val api: ApiClient,
    mls: MlsSitzung,
    private val postfach: Postfach,
    private val verzeichnis: Profilverzeichnis,
    private val installiert: InstalledApp,
    private val installationskennung: String,
    internal val speicher: Medienspeicher,
    internal val medienPlanen: () -> Unit,
    private val nachArbeit: (KindSitzung) -> Unit,
) : AutoCloseable {

    /** Das Profil; Name und Regeln folgen dem Stand vom Guardian. */
    @Volatile
    var profil: Profile = profil
        /**
         * Only uebernimmInsVerzeichnis replaces this value, on the fetch path. Methods that read
         * it several times take a local copy first, so one pass works with one consistent profile.
         */
        private set

    /** Solange gesetzt, wird abgeholt und gesendet. */
    val offen = AtomicBoolean(true)

    /** Geteilt von allen Sitzungen desselben Profils, so sperren sich auch vorübergehende Sitzungen gegenseitig. */
    val sperren: Profilsperren = SPERREN.computeIfAbsent(profil.identityId) { Profilsperren() }

    /** Chats, in denen seit dem letzten [neues] Nachrichten als neu abgelegt wurden. */
    private val neuSeither: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Maps each requested refresh to the server call that performs it, and both calls return false
     * when their list could not be fetched. The fetch path decides when the refreshes run, through
     * beginne, nachher, verlange, fuehreAus and fuehreNachherAus.
     */
    private val abgleiche: Abgleiche<KindAbgleich> = Abgleiche {
        when (it) {
            KindAbgleich.Kontakte -> kontakteAktualisieren()
            KindAbgleich.Gruppen -> gruppenAktualisieren()
        }
    }

    /**
     * Only the call that moves offen from true to false closes the database. Every later call sees
     * offen unset and takes its closed branch instead of touching the store.
     */
    override fun close() {
        // compareAndSet makes close idempotent: profilEntfernen may close a session the UI still holds.
        if (offen.compareAndSet(true, false)) db.close()
    }

    // ---- Listen für die Oberfläche ----

    /** Die Guardian-Chats dieses Profils, auch beendete. */
    fun guardians(): List<GuardianContact> = if (offen.get()) ablage.guardians() else emptyList()

    /** Die Kinderkontakte dieses Profils. */
    fun kontakte(): List<Kinderkontakt> =
        if (offen.get()) ablage.kindkontakte(profil.childAccountId) else emptyList()

    /** Die Gruppen dieses Profils. */
    fun gruppen(): List<ChatGroup> = if (offen.get()) ablage.gruppen() else emptyList()

    /** Die Regeln, die die Erwachsenen gesetzt haben. */
    fun rules(): Rules = if (offen.get()) ablage.rules() else profil.rules

    /**
     * Null both for a chat that is not a guardian chat and for any chat once the session is
     * closed.
     */
    fun guardianZuChat(chatId: String): GuardianContact? =
        if (offen.get()) ablage.guardianZuChat(chatId) else null

    /**
     * Goes through kontakte(), so it returns null after close, and it scans the full contact list
     * on every call.
     */
    fun kontaktZuChat(chatId: String): Kinderkontakt? = kontakte().firstOrNull { it.chatId == chatId }

    /**
     * Null for an unknown id and after close.
     */
    fun gruppe(id: String): ChatGroup? = if (offen.get()) ablage.gruppe(id) else null

    /** Die Nachrichten eines Chats, ohne empfangene Medien, die die Erwachsenen (noch) nicht freigegeben haben. */
    fun nachrichten(chatId: String): List<Message> =
        if (offen.get()) db.verborgeneMedien(chatId).let { v -> ablage.nachrichten(chatId).filter { it.id !in v } } else emptyList()

    /**
     * Empty for a closed session, otherwise the events exactly as the store returns them.
     */
    fun gruppenEreignisse(gruppeId: String): List<GroupHistoryEvent> =
        if (offen.get()) ablage.gruppenEreignisse(gruppeId) else emptyList()

    /** Die Namen der Absender in einer Gruppe, von denen das Gerät in ihr weiß. */
    fun gruppennamen(gruppe: ChatGroup): Gruppennamen = Gruppennamen.fuer(
        gruppe,
        mapOf(profil.identityId to profil.name),
        if (offen.get()) ablage.gruppenAbsenderNamen(gruppe.id) else emptyMap(),
    )

    /** Ob dieses Kind das Nest verlassen hat. */
    fun nestVerlassen(): Boolean = offen.get() && ablage.nestStand().verlassen

    // ---- Neues ----

    /** Ungelesene Nachrichten je Chat; nur Chats mit mindestens einer. */
    fun neueJeChat(): Map<String, Int> =
        chatIds().associateWith { chatId -> nachrichten(chatId).count { it.inChatAngelegt } }
            .filterValues { it > 0 }

    /** Das Neue dieses Profils für die Benachrichtigungen. Nimmt keine Sperre. */
    fun neues(): ProfilNeues {
        // Takes the set's snapshot and clears it under the set's own monitor. A chat id added at
        // the same moment by a receive handler therefore lands in this result or in the next one,
        // and is never lost between the copy and the clear.
        val seither = synchronized(neuSeither) { neuSeither.toSet().also { neuSeither.clear() } }
        // A local copy, so the identity and name in the result come from one profile value.
        val p = profil
        // A closed session still hands over the collected chat ids, just without any per-chat
        // detail.
        if (!offen.get()) return ProfilNeues(p.identityId, p.name, p.signedOut, emptyList(), seither)
        // Reads the store directly instead of nachrichten(). Held incoming media are stored with
        // inChatAngelegt false until they are approved, so they are not counted here either way.
        val chats = chatIds().mapNotNull { chatId ->
            val neue = ablage.nachrichten(chatId).filter { it.inChatAngelegt }
            // Chats with nothing new drop out of the result.
            if (neue.isEmpty()) return@mapNotNull null
            // Only a group lookup gives a group name and the group's known sender names; direct
            // chats get an empty name map.
            val gruppe = ablage.gruppe(chatId)
            val namen = gruppe?.let { ablage.gruppenAbsenderNamen(it.id) }.orEmpty()
            // Title order: the group's name, then the guardian's display name, then the contact's
            // peer name, then an empty string. An unnamed group therefore falls through to the
            // guardian and contact lookups.
            val titel = gruppe?.name ?: ablage.guardianZuChat(chatId)?.displayName
                ?: kontaktZuChat(chatId)?.peerName.orEmpty()
            ChatNeues(
                chatId = chatId,
                titel = titel,
                gruppe = gruppe != null,
                anzahl = neue.size,
                nachrichten = neue.map {
                    // In a group each line is labelled with the remembered name of its sender, or
                    // empty if that sender is unknown. In a direct chat every line carries the
                    // chat title.
                    NeueNachricht(it.kind, it.text, if (gruppe != null) namen[it.senderIdentityId].orEmpty() else titel)
                },
            )
        }
        // The chat ids collected since the last call go along, even for chats whose new messages
        // were read in the meantime.
        return ProfilNeues(p.identityId, p.name, p.signedOut, chats, seither)
    }

    /** Der Chat wurde angezeigt: seine Nachrichten gelten als gelesen. */
    fun chatAngezeigt(chatId: String) {
        // A closed session neither changes anything nor runs the follow-up work.
        if (!offen.get()) return
        // Only messages still flagged as new are rewritten.
        val gelesen = ablage.nachrichten(chatId).filter { it.inChatAngelegt }
        // Returning here skips nachArbeit when the chat had nothing unread, so simply showing a
        // read chat triggers no follow-up work.
        if (gelesen.isEmpty()) return
        // Each message is stored again as a copy with the flag cleared. The store keeps one record
        // per chat and message id, because nachricht looks messages up by that pair.
        gelesen.forEach { ablage.setzeNachricht(it.copy(inChatAngelegt = false)) }
        // Stops the next neues from reporting this chat as freshly changed.
        neuSeither.remove(chatId)
        // Counters and notifications follow the read state.
        nachArbeit(this)
    }

    /**
     * Guardian chats come first, then contact chats, then groups. Each part returns empty once the
     * session is closed.
     */
    private fun chatIds(): List<String> =
        guardians().map { it.chatId } + kontakte().map { it.chatId } + gruppen().map { it.id }

    // ---- Senden ----

    /**
     * Nachricht in einen Guardian-Chat, einen Kontakt-Chat oder eine Gruppe:
     * erst lokal aufnehmen, dann ausliefern.
     */
    fun nachrichtSenden(chatId: String, text: String): Handlung<Message> {
        // Rejecting here stores nothing, so no message is left waiting in a closed profile.
        if (!offen.get()) return Handlung.Abgelehnt("Dieses Profil ist nicht mehr offen.")
        // A null from Regeln.text rejects the text with the message below. Otherwise the cleaned
        // text it returns is what gets stored and sent.
        val bereinigt = Regeln.text(text)
            ?: return Handlung.Abgelehnt("Der Text ist leer oder länger als 4000 Zeichen.")
        // The target is resolved before anything is stored, so an unknown chat id leaves no
        // waiting message behind.
        val ziel = zielVon(chatId) ?: return Handlung.Abgelehnt("Diesen Chat gibt es nicht.")
        // The same conditions that sendeWartende checks again later, so a blocked chat is refused
        // before it gets a pending message.
        val ablehnung = sperrgrund(ziel)
        if (ablehnung != null) return Handlung.Abgelehnt(ablehnung)
        // A fresh random 32-character id, chat kind Group only for group targets, and state
        // Pending with no accepted sequence yet.
        val nachricht = Message(
            Hex.neueKennzeichnung(), chatId,
            if (ziel is Ziel.Gruppe) ChatKind.Group else ChatKind.Direct,
            profil.identityId, SenderRole.Child, System.currentTimeMillis(), bereinigt,
            MessageState.Pending, null,
        )
        // Stored first, so offline it stays waiting for the next fetch.
        ablage.setzeNachricht(nachricht)
        // Takes the same lock as abholen, so sending never interleaves with a fetch of this
        // profile. It sends every waiting message of this identity, not just the new one.
        val veraltet = synchronized(sperren.abholen) { sendeWartende() }
        // On 409 the local state is stale: fetching sends the waiting message again afterwards.
        if (veraltet) abholen()
        // The message is read again because sendeWartende may already have set it to Sent with its
        // sequence. If the read finds nothing, the locally built object is returned.
        return Handlung.Erledigt(ablage.nachricht(chatId, nachricht.id) ?: nachricht)
    }

    /**
     * The three kinds of chat a message can go to, as resolved by zielVon and checked by
     * sperrgrund.
     */
    internal sealed class Ziel {
        class Guardian(val kontakt: GuardianContact) : Ziel()
        class Kontakt(val kontakt: Kinderkontakt) : Ziel()
        class Gruppe(val gruppe: ChatGroup) : Ziel()
    }

    /** Warum in dieses Ziel nicht gesendet wird; `null`, wenn es geht. */
    internal fun sperrgrund(ziel: Ziel): String? = when (ziel) {
        is Ziel.Guardian -> if (ziel.kontakt.beendet) "Dieser Chat ist beendet." else null
        is Ziel.Kontakt -> if (!ziel.kontakt.verbunden || ziel.kontakt.nestVerlassen) "Dieser Kontakt ist getrennt." else null
        is Ziel.Gruppe -> if (ziel.gruppe.beendet || !ziel.gruppe.darfSenden) "In dieser Gruppe wird nicht geschrieben." else null
    }

    /**
     * The first match wins: guardian chat, then contact chat, then group. A chat id found in none
     * of them gives null.
     */
    internal fun zielVon(chatId: String): Ziel? =
        ablage.guardianZuChat(chatId)?.let { Ziel.Guardian(it) }
            ?: kontaktZuChat(chatId)?.let { Ziel.Kontakt(it) }
            ?: ablage.gruppe(chatId)?.let { Ziel.Gruppe(it) }

    /**
     * Schickt die wartenden Texte ab, mit dem Einreichungsschutz wie beim Guard.
     * `true`, wenn der Server den lokalen Stand als veraltet abgewiesen hat (409).
     */
    private fun sendeWartende(): Boolean {
        // Lets the calls made after a fetch return quietly once the session has closed.
        if (!offen.get()) return false
        // Set by any 409 in this pass; the remaining messages are still attempted.
        var veraltet = false
        val p = profil
        // Waits on nothing in between: each message is either handed to the mailbox, skipped until
        // a later pass, or given a final state.
        for (nachricht in ablage.wartende()) {
            // Only this identity's own messages are sent from this session.
            if (nachricht.senderIdentityId != p.identityId) continue
            // A message whose chat no longer resolves to a target stays waiting.
            val (gruppeId, textNutzlast) = when (val ziel = zielVon(nachricht.chatId) ?: continue) {
                is Ziel.Guardian -> {
                    // An ended chat gets nothing; beendeGuardian already marked what was not sent.
                    if (ziel.kontakt.beendet) continue
                    // Guardian chats are carried by the supervision group as a TextMessage.
                    p.supervisionGroupId to Nutzlast.TextMessage(
                        chatId = nachricht.chatId, messageId = nachricht.id,
                        senderIdentityId = p.identityId, senderRole = SenderRole.Child,
                        sentAt = nachricht.sentAt, text = nachricht.text,
                    )
                }
                is Ziel.Kontakt -> {
                    // A disconnected contact, or one whose peer left the nest, keeps the message
                    // pending instead of marking it.
                    if (!ziel.kontakt.verbunden || ziel.kontakt.nestVerlassen) continue
                    ziel.kontakt.groupId to Nutzlast.TextMessage(
                        chatId = nachricht.chatId, messageId = nachricht.id,
                        senderIdentityId = p.identityId, senderRole = SenderRole.Child,
                        sentAt = nachricht.sentAt, text = nachricht.text,
                    )
                }
                is Ziel.Gruppe -> {
                    // An ended group marks the message NotSent, so it is not attempted again as
                    // pending.
                    if (ziel.gruppe.beendet) {
                        ablage.setzeNachricht(nachricht.copy(state = MessageState.NotSent))
                        continue
                    }
                    // While sending is not allowed the message stays pending, unlike in an ended
                    // group.
                    if (!ziel.gruppe.darfSenden) continue
                    // The group payload carries the sender's name, which receivers remember for
                    // that group.
                    ziel.gruppe.id to Nutzlast.GroupTextMessage(
                        ziel.gruppe.id, nachricht.id, p.identityId, SenderRole.Child,
                        p.name, nachricht.sentAt, nachricht.text,
                    )
                }
            }
            // Until the mailbox knows the group, the message waits for a later pass.
            if (!postfach.kenntGruppe(gruppeId)) continue
            // Media messages replace the prepared text payload. A null from medienNachricht means
            // not uploaded yet or not approved, and the message keeps waiting.
            val nutzlast = if (nachricht.istMedien) medienNachricht(nachricht) ?: continue else textNutzlast
            // An earlier submission is cleared up first, so nothing goes out twice.
            val frueher = ablage.offeneEinreichung(nachricht.chatId, nachricht.id)
            // An earlier submission key is settled before a new one is made. A found value means
            // the earlier one was accepted, so the state is recorded, the key confirmed and
            // sending skipped. Success without a value falls through to a new submission.
            if (frueher != null) {
                when (val geklaert = postfach.einreichungGeklaert(frueher)) {
                    is ApiErgebnis.Erfolg -> {
                        // The stored key is cleared as soon as the answer is known, whether or not
                        // the earlier submission was accepted.
                        ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
                        if (geklaert.wert != null) {
                            angenommen(nachricht, geklaert.wert.sequence)
                            // Confirmed only after the state and sequence are stored.
                            postfach.einreichungBestaetigen(frueher)
                            continue
                        }
                    }
                    is ApiErgebnis.NichtErreichbar, is ApiErgebnis.Abgelehnt -> continue
                }
            }
            // A new key per attempt, stored before sending. If the send is lost after the server
            // took it, the next pass finds the key and asks about it instead of sending twice.
            val kennung = Hex.neueKennzeichnung()
            ablage.merkeEinreichung(nachricht.chatId, nachricht.id, kennung)
            // Plain texts go without a purpose. Media go as GroupMedia in groups and as
            // DirectMedia in every other chat.
            val zweck = when {
                !nachricht.istMedien -> null
                nachricht.chatKind == ChatKind.Group -> Zweck.GroupMedia
                else -> Zweck.DirectMedia
            }
            // The media id list holds one id for a media message and is empty for text.
            when (val ergebnis = postfach.sende(gruppeId, nutzlast, kennung, zweck = zweck, medienIds = listOfNotNull(nachricht.media?.mediaId))) {
                is ApiErgebnis.Erfolg -> {
                    // Order on success: set state and sequence, drop the remembered key, then
                    // confirm the key with the mailbox.
                    angenommen(nachricht, ergebnis.wert.sequence)
                    ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
                    // The same key that was remembered for this message.
                    postfach.einreichungBestaetigen(kennung)
                }
                is ApiErgebnis.NichtErreichbar -> Unit
                is ApiErgebnis.Abgelehnt -> {
                    // A rejection forgets the key. The message stays in its state and gets a fresh
                    // key on the next attempt.
                    ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
                    // Only status 409 marks the local state as stale; other rejections just leave
                    // the message for later.
                    if (ergebnis.status == 409) veraltet = true
                    // Without its file on the server, the file is uploaded again under a new media id.
                    if (medienFehlenBeimBetreiber(ergebnis)) {
                        // An empty media id makes medienNachricht return null until the planned
                        // upload stores a new id.
                        ablage.setzeNachricht(nachricht.copy(media = nachricht.media?.copy(mediaId = "")))
                        medienPlanen()
                    }
                }
            }
        }
        // Tells nachrichtSenden whether to fetch again.
        return veraltet
    }

    /**
     * Called both after a direct send and after an earlier submission turns out accepted.
     */
    private fun angenommen(nachricht: Message, sequence: Long) {
        // A receipt may already have arrived for this message; Delivered stays.
        val aktuell = ablage.nachricht(nachricht.chatId, nachricht.id) ?: nachricht
        // A Delivered message is never moved back to Sent.
        if (aktuell.state == MessageState.Delivered) return
        // Stores the server sequence with the Sent state.
        ablage.setzeNachricht(aktuell.copy(state = MessageState.Sent, acceptedSequence = sequence))
    }

    /**
     * Receipts are recorded when a new message is received and sent here after each fetch.
     */
    private fun sendeWartendeBestaetigungen() {
        // Processes every outstanding receipt, not only those recorded in this fetch.
        for (b in ablage.offeneBestaetigungen()) {
            // A receipt for a group the mailbox does not know stays outstanding for a later pass.
            if (!postfach.kenntGruppe(b.groupId)) continue
            // auftragsausgang turns the send result into an outcome; only Erledigt removes the
            // receipt.
            val ausgang = auftragsausgang(
                postfach.sende(b.groupId, Nutzlast.DeliveryReceipt(b.chatId, b.messageId, b.bestaetigtAt)),
            )
            // Any other outcome keeps the receipt for the next fetch.
            if (ausgang == Auftragsausgang.Erledigt) ablage.erledigeBestaetigung(b.chatId, b.messageId)
        }
    }

    /** Meldet dem Guardian Version und Installation dieses Geräts, wenn sie sich geändert haben. */
    private fun meldeVersion() {
        // Compares the stored values against the installed version code and installation id.
        val p = profil
        // Both the version code and the installation id must match to skip sending; a change in
        // either sends a new report.
        if (ablage.gemeldeteVersion() == installiert.versionCode &&
            ablage.gemeldeteInstallation() == installationskennung
        ) return
        // Without the supervision group in the mailbox there is no one to report to yet.
        if (!postfach.kenntGruppe(p.supervisionGroupId)) return
        // The report carries the device id, the installation id, both version fields and the
        // current time.
        val meldung = Nutzlast.DeviceVersion(
            p.deviceId, installationskennung, installiert.versionCode, installiert.versionName,
            System.currentTimeMillis(),
        )
        // The reported values are stored only after a successful send, so a failure is retried
        // after the next fetch.
        if (postfach.sende(p.supervisionGroupId, meldung) is ApiErgebnis.Erfolg) {
            // Stores both values that the check above compares.
            ablage.setzeGemeldeteVersion(installiert.versionCode, installationskennung)
        }
    }

    // ---- Abholen ----

    /**
     * Holt das Postfach ab, verarbeitet es und sendet danach, was wartet.
     * Ist die Sitzung geschlossen, kommt sofort ein Erfolg mit 0.
     */
    fun abholen(): ApiErgebnis<Int> = synchronized(sperren.abholen) {
        // A closed session does no network work and reports zero.
        if (!offen.get()) return ApiErgebnis.Erfolg(0)
        // Opens a refresh round for this fetch before any item is handled.
        abgleiche.beginne()
        // One SQL handle for the callbacks below.
        val sql = alsSql(db)
        // Groups marked deleted are never joined again. A welcome into a group not yet known here
        // queues both refreshes for later. onNachher lets the mailbox run the queued refreshes at
        // a point it chooses.
        val ergebnis = postfach.abholen(
            // Groups deleted from this device are not joined again.
            istVerlassen = { Gruppenloeschung.istGeloescht(sql, it) },
            onWillkommen = {
                if (!kenntGruppe(it)) {
                    abgleiche.nachher(KindAbgleich.Kontakte)
                    abgleiche.nachher(KindAbgleich.Gruppen)
                }
            },
            onNachher = { abgleiche.fuehreAus() },
        ) { empfang ->
            if (!offen.get()) throw Abgebrochen()
            // The closed check just above throws Abgebrochen, so a session closed mid-fetch stops
            // handling items.
            empfange(empfang)
        }
        // Runs refreshes still queued for after the fetch.
        abgleiche.fuehreNachherAus()
        // A session closed during the fetch skips every step that sends.
        if (!offen.get()) return ergebnis
        // A 409 leaves the message waiting for the next fetch.
        sendeWartende()
        // Receipts go after the waiting messages.
        sendeWartendeBestaetigungen()
        // Then the version report, if something changed.
        meldeVersion()
        // Key packages are topped up by the mailbox when needed.
        postfach.fuelleKeyPackagesBeiBedarf()
        // Media work is scheduled only when downloads are outstanding.
        if (db.offeneDownloads().isNotEmpty()) medienPlanen()
        // Runs the follow-up callback once per fetch of an open session.
        nachArbeit(this)
        // Returns the fetch result, regardless of how sending went.
        ergebnis
    }

    /**
     * Known means the supervision group, a child-contact group or a stored chat group.
     */
    private fun kenntGruppe(gruppe: String): Boolean =
        gruppe == profil.supervisionGroupId || kontaktZuGruppe(gruppe) != null || ablage.gruppe(gruppe) != null

    /**
     * Scans this child's contacts by group id; null when none uses it.
     */
    private fun kontaktZuGruppe(gruppe: String): Kinderkontakt? =
        ablage.kindkontakte(profil.childAccountId).firstOrNull { it.groupId == gruppe }

    /**
     * Routes every item by the group it arrived in.
     */
    private fun empfange(empfang: Empfang) {
        // Supervision-group items never reach the contact or group handlers.
        if (empfang.gruppe == profil.supervisionGroupId) return aufsichtEmpfang(empfang)
        // An unknown group requests both refreshes, with a reason for the request.
        if (!kenntGruppe(empfang.gruppe)) {
            abgleiche.verlange(
                "Gruppe ${empfang.gruppe} noch unbekannt", KindAbgleich.Kontakte, KindAbgleich.Gruppen,
            )
        }
        // Contact groups are checked before chat groups; the first match takes the item.
        kontaktZuGruppe(empfang.gruppe)?.let { return kontaktEmpfang(it, empfang) }
        // If neither lookup finds the group, the item is dropped.
        ablage.gruppe(empfang.gruppe)?.let { gruppenEmpfang(it, empfang) }
    }

    // ---- Aufsichtsgruppe: Stand, Guardian-Chats ----

    private fun aufsichtEmpfang(empfang: Empfang) {
        // Payloads not listed here are ignored by this device.
        when (val n = empfang.nutzlast) {
            is Nutzlast.ChildStateSnapshot -> empfangeStandsSnapshot(empfang.absenderKennung, n)
            // As while pairing: any member of the supervision group, a contact only its sender's own.
            is Nutzlast.ChildStateUpdate -> uebernimmInsVerzeichnis(ablage.uebernimmStandsaenderung(empfang, n))
            is Nutzlast.TextMessage -> empfangeAufsichtstext(empfang, n)
            is Nutzlast.DeliveryReceipt -> {
                // A receipt for a chat without a guardian is ignored.
                val guardian = ablage.guardianZuChat(n.chatId) ?: return
                // Only the chat's own guardian can mark a message delivered.
                if (guardian.identityId == empfang.absenderKennung) zugestellt(n)
            }
            is Nutzlast.GuardianLeft -> {
                // Notices meant for another child are ignored.
                if (n.childAccountId != profil.childAccountId) return
                // The actor must be the sender and the notice must pass Loesehinweis.echt.
                if (n.actorIdentityId != empfang.absenderKennung || !Loesehinweis.echt(n)) return
                // The chat must exist as a guardian chat.
                val guardian = ablage.guardianZuChat(n.chatId) ?: return
                // The actor must be that chat's guardian.
                if (guardian.identityId != n.actorIdentityId) return
                // Ends the chat with the server's accepted time. A zero or negative time falls
                // back to the device clock.
                ablage.beendeGuardian(
                    n.chatId, empfang.angenommenAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
                    n.operationId, empfang.sequence, n.actorDisplayName, profil.identityId,
                )
            }
            is Nutzlast.ChildLeftNestNotice -> {
                // Same checks as for GuardianLeft: this child, actor equals sender, the notice
                // passes Nesthinweis.echt, and the actor is the chat's guardian.
                if (n.childAccountId != profil.childAccountId) return
                if (n.actorIdentityId != empfang.absenderKennung || !Nesthinweis.echt(n)) return
                if (ablage.guardianZuChat(n.chatId)?.identityId != n.actorIdentityId) return
                // The device clock stands in when the server time is not positive.
                val am = empfang.angenommenAt.takeIf { it > 0 } ?: System.currentTimeMillis()
                // The last guardian is gone with it: that chat ends like on GuardianLeft.
                db.imBlock {
                    // The nest state and the chat end are written inside one db.imBlock.
                    Nestende.merkeVerlassen(alsSql(db), n.operationId, am)
                    // Ends the chat with an empty actor name.
                    ablage.beendeGuardian(n.chatId, am, n.operationId, empfang.sequence, "", profil.identityId)
                }
            }
            is Nutzlast.MediaMessage -> empfangeAufsichtsmedien(empfang, n)
            is Nutzlast.MediaDecision -> empfangeEntscheidung(empfang.absenderKennung, n)
            // Feed and own reports (review requests among them) are not for this device.
            else -> Unit
        }
    }

    /**
     * Applied through empfangeStandsSnapshot, which checks the sender and the revision first.
     */
    private fun empfangeStandsSnapshot(absender: String, snapshot: Nutzlast.ChildStateSnapshot) {
        // Snapshots for another child are ignored.
        if (snapshot.childAccountId != profil.childAccountId) return
        // A known guardian, one the snapshot itself lists, or another device of this child.
        val bekannt = (ablage.guardians() + snapshot.guardianContacts).any { it.identityId == absender } ||
            snapshot.profiles.any { it.identityId == absender }
        // An unknown sender, or a revision below the stored one, discards the snapshot. An equal
        // revision is applied again.
        if (!bekannt || snapshot.stateRevision < ablage.stateRevision()) return
        // Rules and revision are set together.
        ablage.setzeRules(snapshot.rules, snapshot.stateRevision)
        // Every listed guardian contact is stored.
        snapshot.guardianContacts.forEach { ablage.setzeGuardian(it) }
        // The snapshot's child name goes on to the profile directory.
        uebernimmInsVerzeichnis(snapshot.childName)
    }

    /** Name und Regeln gehen auch ins Profilverzeichnis, das die Profilauswahl liest. */
    private fun uebernimmInsVerzeichnis(name: String?) {
        // A profile missing from the directory is neither written nor updated in memory.
        val eintrag = verzeichnis.profile().firstOrNull { it.profil.identityId == profil.identityId } ?: return
        // A null name keeps the current one. The rules always come from the store, so rules
        // applied just before are taken over.
        val neu = eintrag.profil.copy(name = name ?: eintrag.profil.name, rules = ablage.rules())
        // The directory is written only when something differs.
        if (neu != eintrag.profil) verzeichnis.setzeProfil(eintrag.copy(profil = neu))
        // The in-memory profile follows whenever the entry exists.
        profil = profil.copy(name = neu.name, rules = neu.rules)
    }

    /**
     * Handles TextMessage items from the supervision group.
     */
    private fun empfangeAufsichtstext(empfang: Empfang, n: Nutzlast.TextMessage) {
        // The sender as identified for this item, not as the payload claims.
        val absender = empfang.absenderKennung
        // The claimed sender must be the real sender.
        if (n.senderIdentityId != absender) return
        // Texts for a chat that is not a guardian chat are dropped.
        val guardian = ablage.guardianZuChat(n.chatId) ?: return
        // A chat flagged hinweisEmpfangen takes no further texts.
        if (guardian.hinweisEmpfangen) return
        // From the chat's guardian, or from another device of this child (not a guardian).
        val vomGuardian = n.senderRole == SenderRole.Guardian && guardian.identityId == absender
        // Or with the Child role from an identity that is none of the guardians.
        val vomKind = n.senderRole == SenderRole.Child && ablage.guardians().none { it.identityId == absender }
        // Anything else is dropped.
        if (!vomGuardian && !vomKind) return
        // Only guardian texts count as new and get a receipt. Copies from the child's other
        // devices are stored as already read.
        empfangeText(n, ChatKind.Direct, profil.supervisionGroupId, vomGuardian, null)
    }

    /** Legt einen empfangenen Text ab; ein neuer bekommt eine Zustellbestätigung. */
    private fun empfangeText(
        n: Nutzlast.TextMessage, chatKind: ChatKind, gruppeId: String, neu: Boolean, sequence: Long?,
    ) {
        // A known message id is dropped, so a repeated delivery changes nothing.
        if (ablage.nachricht(n.chatId, n.messageId) != null) return
        // Becomes the receipt's timestamp.
        val jetzt = System.currentTimeMillis()
        // Message and receipt are stored in one call. No receipt is recorded when the message is
        // not new.
        ablage.setzeNachrichtMitBestaetigung(
            Message(
                n.messageId, n.chatId, chatKind, n.senderIdentityId, n.senderRole, n.sentAt, n.text,
                MessageState.Sent, null, acceptedSequence = sequence, inChatAngelegt = neu,
            ),
            if (neu) OffeneBestaetigung(n.chatId, n.messageId, gruppeId, jetzt) else null,
        )
        // Marks the chat for the next neues.
        if (neu) neuSeither += n.chatId
    }

    /**
     * Handles MediaMessage items from the supervision group.
     */
    private fun empfangeAufsichtsmedien(empfang: Empfang, n: Nutzlast.MediaMessage) {
        // The sender as identified for this item.
        val absender = empfang.absenderKennung
        // Only DirectMedia whose claimed sender is the real sender.
        if (empfang.zweck != Zweck.DirectMedia || n.senderIdentityId != absender) return
        // The chat must be a guardian chat.
        val guardian = ablage.guardianZuChat(n.chatId) ?: return
        // A chat flagged hinweisEmpfangen takes no further media.
        if (guardian.hinweisEmpfangen) return
        // As with texts: from the chat's guardian, or from another device of this child.
        val vomGuardian = n.senderRole == SenderRole.Guardian && guardian.identityId == absender
        // Or with the Child role from an identity that is none of the guardians.
        val vomKind = n.senderRole == SenderRole.Child && ablage.guardians().none { it.identityId == absender }
        // Anything else is dropped.
        if (!vomGuardian && !vomKind) return
        // Media in guardian chats are never held for review.
        empfangeMedien(n, ChatKind.Direct, profil.supervisionGroupId, vomGuardian, empfang.sequence, false)
    }

    /**
     * Legt empfangene Medien ab und merkt ihre Datei zum Laden vor. Mit [halten] erscheinen sie erst,
     * wenn die Erwachsenen sie freigeben; [gruppeId] bekommt die Zustellbestätigung.
     */
    private fun empfangeMedien(
        n: Nutzlast.MediaMessage, chatKind: ChatKind, gruppeId: String?, neu: Boolean, sequence: Long, halten: Boolean,
    ) {
        // A known message id is dropped.
        if (ablage.nachricht(n.chatId, n.messageId) != null) return
        // The guardian's decision may have arrived first.
        val halt = if (!halten) null else db.zurueckgehalten(n.chatId, n.messageId)
            ?: Zurueckgehalten(n.chatId, n.messageId, ReviewDirection.Incoming, ReviewState.Waiting)
        // Visible only if new and either not held or already approved. Example: held with no
        // earlier decision gives Waiting, so visible is false and the message stays hidden from
        // nachrichten.
        val sichtbar = neu && (halt == null || halt.state == ReviewState.Approved)
        // Message, receipt, review record and download note are written inside one db.imBlock.
        db.imBlock {
            // Stored with an empty text and Loading availability until the file arrives.
            ablage.setzeNachrichtMitBestaetigung(
                Message(
                    n.messageId, n.chatId, chatKind, n.senderIdentityId, n.senderRole, n.sentAt, "", MessageState.Sent,
                    null, n.kind, n.media, MediaAvailability.Loading, n.createdAt, sequence, inChatAngelegt = sichtbar,
                ),
                if (neu && gruppeId != null) OffeneBestaetigung(n.chatId, n.messageId, gruppeId, System.currentTimeMillis()) else null,
            )
            // The review record is written only when the media is held.
            halt?.let { db.halteZurueck(it) }
            // The file is noted for download even while held.
            db.merkeDownload(n.media)
        }
        // Only visible media mark the chat as new.
        if (sichtbar) neuSeither += n.chatId
    }

    /**
     * Der Entscheid eines Erwachsenen über eine Datei: eine eigene geht danach hinaus oder bleibt
     * ungesendet, eine empfangene erscheint mit der Freigabe.
     */
    private fun empfangeEntscheidung(absender: String, n: Nutzlast.MediaDecision) {
        // Decisions count from any stored guardian, ended chats included.
        if (ablage.guardians().none { it.identityId == absender }) return
        // The existing review record, if one was kept for this message.
        val bisher = db.zurueckgehalten(n.chatId, n.messageId)
        // Only own files wait for an outgoing decision; a received file may still be on its way.
        if (bisher == null && n.direction == ReviewDirection.Outgoing) return
        // The new state is merged with the stored one, or with Waiting when no record exists.
        val stand = Medienkontrolle.zusammenfuehren(bisher?.state ?: ReviewState.Waiting, n.decision)
        // Creates the record with the incoming direction when none existed.
        db.halteZurueck((bisher ?: Zurueckgehalten(n.chatId, n.messageId, n.direction, stand)).copy(state = stand))
        // Without the message itself only the record is kept; empfangeMedien picks it up later.
        val nachricht = ablage.nachricht(n.chatId, n.messageId) ?: return
        // Outgoing decisions change the message's state; incoming ones change its visibility.
        if (n.direction == ReviewDirection.Outgoing) {
            // Messages already Sent or Delivered are left alone.
            if (nachricht.state != MessageState.Pending && nachricht.state != MessageState.NotSent) return
            // An approved file goes out with the next send step.
            ablage.setzeNachricht(
                nachricht.copy(state = if (stand == ReviewState.Approved) MessageState.Pending else MessageState.NotSent),
            )
        } else if (stand == ReviewState.Approved && bisher?.state != ReviewState.Approved) {
            // Shown as new only on the change to approved; a repeated approval notifies nobody.
            ablage.setzeNachricht(nachricht.copy(inChatAngelegt = true))
            // Marks the chat for the next neues.
            neuSeither += nachricht.chatId
        }
    }

    /**
     * Die Nutzlast einer eigenen Mediennachricht, sobald ihre Datei hochgeladen und, wo die
     * Erwachsenen prüfen, freigegeben ist; bis dahin `null`. Die Freigabebitte (mit der hochgeladenen
     * Datei, die der Guardian lädt) geht einmal an die Aufsichtsgruppe.
     */
    private fun medienNachricht(nachricht: Message): Nutzlast.MediaMessage? {
        // An empty or blank media id means the file is not uploaded yet.
        val ref = nachricht.media?.takeIf { it.mediaId.isNotBlank() } ?: return null
        // A local copy for the payloads below.
        val p = profil
        // No review record means the file goes out without review.
        val halt = db.zurueckgehalten(nachricht.chatId, nachricht.id)
        // Any state other than Approved keeps the message back.
        if (halt != null && halt.state != ReviewState.Approved) {
            // angefragt is set only after a successful send, so a failed request is retried on the
            // next pass.
            if (!halt.angefragt) {
                // The request carries the uploaded file reference and this device's id.
                val bitte = Nutzlast.MediaReviewRequest(
                    nachricht.id, nachricht.chatId, nachricht.chatKind, nachricht.createdAt, nachricht.kind, ref, p.deviceId,
                )
                if (postfach.sende(p.supervisionGroupId, bitte) is ApiErgebnis.Erfolg) db.halteZurueck(halt.copy(angefragt = true))
            }
            // Still not approved, so nothing goes out yet.
            return null
        }
        // Only group messages carry the sender's display name.
        return Nutzlast.MediaMessage(
            nachricht.chatId, nachricht.id, p.identityId, SenderRole.Child, nachricht.sentAt, nachricht.createdAt,
            nachricht.kind, ref, senderDisplayName = if (nachricht.chatKind == ChatKind.Group) p.name else null,
        )
    }

    /** Eine Zustellbestätigung macht die eigene Nachricht zugestellt. */
    private fun zugestellt(n: Nutzlast.DeliveryReceipt) {
        // A receipt for an unknown message is ignored.
        val nachricht = ablage.nachricht(n.chatId, n.messageId) ?: return
        // Only own messages that are not yet Delivered change.
        if (nachricht.senderIdentityId != profil.identityId || nachricht.state == MessageState.Delivered) return
        // Stores the delivery time from the receipt.
        ablage.setzeNachricht(nachricht.copy(state = MessageState.Delivered, deliveredAt = n.deliveredAt))
    }

    // ---- Kontakt-Chats ----

    private fun kontaktEmpfang(kontakt: Kinderkontakt, empfang: Empfang) {
        // The sender as identified for this item.
        val absender = empfang.absenderKennung
        // Payloads not listed here are ignored.
        when (val n = empfang.nutzlast) {
            is Nutzlast.ContactInit ->
                ablage.gespraeche.setzeNamen(empfang.gruppe, n.childAId, n.childAName, n.childBId, n.childBName)
            is Nutzlast.TextMessage -> {
                // A text must come from its claimed child sender and belong to this contact's
                // chat.
                if (n.senderIdentityId != absender || n.senderRole != SenderRole.Child || n.chatId != kontakt.chatId) return
                // Starts from the contact passed in.
                var peer = kontakt
                // An unknown sender requests a contact refresh, and the contact is then read again
                // from the store.
                if (absender !in peer.peerProfileIds) {
                    // The peer may have paired a new device: the contacts are refreshed once.
                    abgleiche.verlange("Profil im Kinder-Gespraech noch unbekannt", KindAbgleich.Kontakte)
                    // If the contact is gone after that, the text is dropped.
                    peer = kontaktZuGruppe(empfang.gruppe) ?: return
                }
                // Decides whether the text counts as new and gets a receipt.
                val vomPeer = absender in peer.peerProfileIds
                // Otherwise it is another device of this child, as guardians do not write here.
                if (!vomPeer && ablage.guardians().any { it.identityId == absender }) return
                // Receipts go through the contact's group, and only peer texts are new.
                empfangeText(n, ChatKind.Direct, peer.groupId, vomPeer, null)
            }
            is Nutzlast.DeliveryReceipt -> if (absender in kontakt.peerProfileIds) zugestellt(n)
            is Nutzlast.MediaMessage -> {
                // Same checks as for texts, plus the DirectMedia purpose.
                if (empfang.zweck != Zweck.DirectMedia || n.senderIdentityId != absender ||
                    n.senderRole != SenderRole.Child || n.chatId != kontakt.chatId
                ) return
                // An unknown sender requests a contact refresh.
                if (absender !in kontakt.peerProfileIds) {
                    abgleiche.verlange("Profil im Kinder-Gespraech noch unbekannt", KindAbgleich.Kontakte)
                }
                // The contact is read again after the request; if it is gone, the item is dropped.
                val peer = kontaktZuGruppe(empfang.gruppe) ?: return
                // Decides whether the media counts as new and gets a receipt.
                val vomPeer = absender in peer.peerProfileIds
                // A guardian identity that is not the peer is dropped.
                if (!vomPeer && ablage.guardians().any { it.identityId == absender }) return
                // Whether the media is held comes from the child's media rules and whether it came
                // from the peer.
                empfangeMedien(
                    n, ChatKind.Direct, peer.groupId, vomPeer, empfang.sequence,
                    Medienkontrolle.wartetEingehend(rules().mediaControl, false, !vomPeer),
                )
            }
            is Nutzlast.MediaReviewState -> {
                // The peer's guardian reviewed an own file.
                val nachricht = ablage.nachricht(n.chatId, n.messageId) ?: return
                // Only this child's own media messages take a peer review state.
                if (!nachricht.istMedien || nachricht.senderIdentityId != profil.identityId) return
                // The state is applied only when Medienkontrolle.pruefstandGilt accepts the sender
                // against this child's identity.
                if (!Medienkontrolle.pruefstandGilt(absender, listOf(profil.identityId))) return
                // Merges the peer's review state with the stored one.
                val neu = Medienkontrolle.peerStand(nachricht.peerReview, n.state)
                // Written only when the merge changed something.
                if (neu != nachricht.peerReview) ablage.setzeNachricht(nachricht.copy(peerReview = neu))
            }
            is Nutzlast.ChildLeftNest -> {
                // Only the peer child's own nest exit counts.
                if (n.childAccountId != kontakt.peerChildId) return
                // Stores the exit with the server time, or the device clock when that time is not
                // positive.
                ablage.gespraeche.setzeNestVerlassen(
                    empfang.gruppe, n.operationId, empfang.angenommenAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
                )
                // Updates the waiting state for this contact chat.
                Nestende.peerWartetNichtMehr(alsSql(db), kontakt.chatId)
            }
            is Nutzlast.ChildContactSeparated -> {
                // Notices failing Trennungssiegel.hinweisEcht are ignored.
                if (!Trennungssiegel.hinweisEcht(
                        n.operationId, n.contactId, n.actorIdentityId, n.actorDisplayName,
                        n.actorSigningPublicKey, n.signature,
                    )
                ) return
                // Records who separated the contact for this group.
                ablage.gespraeche.setzeGetrenntVon(empfang.gruppe, n.actorDisplayName)
                // The server's contact list brings the separated state.
                abgleiche.nachher(KindAbgleich.Kontakte)
            }
            else -> Unit
        }
    }

    /** Lädt die Kontakte dieses Kindes vom Server. */
    private fun kontakteAktualisieren(): Boolean {
        // Replaces the whole contact list with the server's answer.
        val liste = api.getListe("/children/${profil.childAccountId}/contacts")
        // A failed request keeps the stored contacts and reports false.
        if (liste !is ApiErgebnis.Erfolg) return false
        // Converts the JSON list for this child's account.
        ablage.setzeKindkontakte(kinderkontakteAus(liste.wert, profil.childAccountId))
        // Tells the refresh round that it succeeded.
        return true
    }

    // ---- Gruppen ----

    private fun eigen() = EigeneZugehoerigkeit(profil.identityId, setOf(profil.childAccountId))

    /**
     * Handles items that arrive in a stored chat group.
     */
    private fun gruppenEmpfang(gruppe: ChatGroup, empfang: Empfang) {
        // The sender as identified for this item.
        val absender = empfang.absenderKennung
        // Payloads not listed here are ignored.
        when (val n = empfang.nutzlast) {
            is Nutzlast.ChatGroupInitialized -> {
                // Only the creator names the group, and only once.
                if (n.groupId != gruppe.id || gruppe.creatorIdentityId != absender || gruppe.name != null) return
                // Members are given the group's creation time as their join time.
                ablage.setzeGruppe(
                    gruppe.copy(
                        name = n.name,
                        members = n.members.map { GroupMember(it.memberKind, it.memberId, it.displayName, gruppe.createdAt) },
                    ),
                )
                // History events are added with the group's creation time.
                n.events.forEach {
                    // Each event keeps its own id and order.
                    ablage.ergaenzeGruppenEreignis(
                        GroupHistoryEvent(
                            it.id, gruppe.id, it.kind, it.memberKind, it.memberId, it.displayName,
                            gruppe.createdAt, it.order,
                        ),
                    )
                }
                // The group state is taken over from the payload with this child's own membership.
                ablage.uebernimmStandAusDaten(
                    gruppe.id, n.name, n.groupGuardians?.let(::alsGruppenGuardians).orEmpty(),
                    n.detailsRevision, eigen(),
                )
            }
            is Nutzlast.ChatGroupSnapshot -> if (n.groupId == gruppe.id) uebernimmSnapshot(ablage, gruppe, n)
            is Nutzlast.GroupDetailsChanged -> {
                // Only a change made by its sender that passes GruppenStand.echt is applied.
                if (n.groupId != gruppe.id || n.actorIdentityId != absender || !GruppenStand.echt(n)) return
                // Applied with the item's sequence, index and accepted time.
                ablage.uebernimmStand(gruppe, n, empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigen())
            }
            is Nutzlast.GroupTextMessage -> {
                // The claimed sender must be the real sender, and the message must be for this
                // group.
                if (n.senderIdentityId != absender || n.chatId != gruppe.id) return
                // A known message id is dropped.
                if (ablage.nachricht(gruppe.id, n.messageId) != null) return
                // The sender's name is remembered before the message is stored.
                ablage.merkeGruppenAbsender(gruppe.id, absender, n.senderDisplayName)
                // Group texts are stored as new with their sequence, and no receipt is recorded.
                ablage.setzeNachricht(
                    Message(
                        n.messageId, gruppe.id, ChatKind.Group, n.senderIdentityId, n.senderRole, n.sentAt,
                        n.text, MessageState.Sent, null, acceptedSequence = empfang.sequence, inChatAngelegt = true,
                    ),
                )
                // Marks the group for the next neues.
                neuSeither += gruppe.id
            }
            is Nutzlast.MediaMessage -> {
                // Only GroupMedia from its real sender, for this group.
                if (empfang.zweck != Zweck.GroupMedia || n.senderIdentityId != absender || n.chatId != gruppe.id) return
                // A name is remembered only when the payload carries one.
                n.senderDisplayName?.let { ablage.merkeGruppenAbsender(gruppe.id, absender, it) }
                // True when the sender is one of this child's guardians whose chat has not ended.
                val eigentuemer = ablage.guardians().any { it.identityId == absender && !it.beendet }
                // No receipt is recorded; holding depends on the rules, the guardian check and
                // whether the sender is this identity.
                empfangeMedien(
                    n, ChatKind.Group, null, true, empfang.sequence,
                    Medienkontrolle.wartetEingehend(rules().mediaControl, eigentuemer, absender == profil.identityId),
                )
            }
            is Nutzlast.GuardianDisplayNameChanged -> {
                // Changes that fail Namensmeldung.gueltig are ignored.
                if (!Namensmeldung.gueltig(gruppe, empfang.gruppe, absender, n)) return
                // Applies the name change together with its history event.
                Namensmeldungen.uebernimm(
                    alsSql(db), gruppe.id, n.identityId, n.displayName,
                    Namensmeldung.ereignis(n, empfang.sequence, empfang.itemIndex, empfang.angenommenAt),
                )
            }
            is Nutzlast.GroupMembersJoined -> if (n.groupId == gruppe.id) {
                // Applied only for this group's id.
                ablage.uebernimmBeitritt(gruppe, n, empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigen())
            }
            is Nutzlast.GroupMemberRemoved -> {
                // A removal must come from its actor and pass Mitgliedschaft.echt.
                if (n.groupId != gruppe.id || n.actorIdentityId != absender || !Mitgliedschaft.echt(n)) return
                // Applied with the actor and the item's position data.
                ablage.uebernimmAustritt(
                    gruppe, n.operationId, n.memberKind, n.memberId, n.memberDisplayName, n.actorIdentityId,
                    n.actorDisplayName, empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigen(),
                )
            }
            is Nutzlast.GroupMemberLeft -> if (n.groupId == gruppe.id) {
                // A voluntary leave has no actor.
                ablage.uebernimmAustritt(
                    gruppe, n.operationId, n.memberKind, n.memberId, n.memberDisplayName, null, null,
                    empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigen(),
                )
            }
            is Nutzlast.GroupMemberLeftNest -> if (n.groupId == gruppe.id) {
                // Recorded as a Child leaving, with an empty name and the nest flag set.
                ablage.uebernimmAustritt(
                    gruppe, n.operationId, GroupMemberKind.Child, n.childAccountId, "", null, null,
                    empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigen(), nestVerlassen = true,
                )
            }
            else -> Unit
        }
    }

    /** Lädt die Gruppen dieses Kindes vom Server; nicht mehr gelistete gelten als beendet. */
    private fun gruppenAktualisieren(): Boolean {
        // One request for all groups this child is listed in.
        val antwort = api.getListe("/chat-groups")
        // A failed request changes nothing and reports false.
        if (antwort !is ApiErgebnis.Erfolg) return false
        // Used for the deletion check in the loop.
        val sql = alsSql(db)
        // Collects every id the server lists.
        val gelistet = mutableSetOf<String>()
        // Walks the server's list.
        for (i in 0 until antwort.wert.length()) {
            // One group entry from the server's list.
            val g = antwort.wert.getJSONObject(i)
            // The group's id from the entry.
            val id = g.getString("id")
            // Deleted groups still count as listed, so they are not marked ended below.
            gelistet += id
            // Groups deleted from the device are not stored again.
            if (Gruppenloeschung.istGeloescht(sql, id)) continue
            // Merged with the stored copy, so the local name and display names stay.
            ablage.setzeGruppe(gruppeAusServer(g, ablage.gruppe(id)))
        }
        // Example: stored groups a and b, server lists only a, so b gets accessState Ended. Groups
        // already ended are not rewritten.
        ablage.gruppen().filter { it.id !in gelistet && !it.beendet }
            .forEach { ablage.setzeGruppe(it.copy(accessState = "Ended")) }
        // Tells the refresh round that it succeeded.
        return true
    }

    // ---- Vom Gerät löschen ----

    /** Löscht einen beendeten Guardian-Chat oder einen getrennten Kontakt-Chat vom Gerät. */
    fun chatVomGeraetLoeschen(chatId: String): Handlung<Unit> {
        // A closed session changes nothing.
        if (!offen.get()) return Handlung.Abgelehnt("Dieses Profil ist nicht mehr offen.")
        // Looked up first; the guardian check takes precedence.
        val guardian = ablage.guardianZuChat(chatId)
        // Used only when the chat is not a guardian chat.
        val kontakt = kontaktZuChat(chatId)
        // Only guardian and contact chats can be deleted here.
        when {
            // Guardian chats must have ended.
            guardian != null -> if (!guardian.beendet) {
                return Handlung.Abgelehnt("Nur ein beendeter Chat lässt sich vom Gerät löschen.")
            }
            // Contact chats qualify once disconnected or once the peer has left the nest.
            kontakt != null -> if (kontakt.verbunden && !kontakt.nestVerlassen) {
                return Handlung.Abgelehnt("Nur ein getrennter Kontakt lässt sich vom Gerät löschen.")
            }
            else -> return Handlung.Abgelehnt("Diesen Chat gibt es nicht.")
        }
        // Runs under the fetch lock, so a fetch in progress cannot store the chat again in
        // between.
        synchronized(sperren.abholen) {
            // Marked as deleted, so setzeGuardian and setzeKindkontakte never bring it back.
            Chatloeschung.entferne(alsSql(db), chatId, System.currentTimeMillis())
        }
        // Follow-up work runs after the lock is released.
        nachArbeit(this)
        // Reports success.
        return Handlung.Erledigt(Unit)
    }

    /** Löscht eine Gruppe vom Gerät, in der das Kind nicht mehr ist. */
    fun gruppeVomGeraetLoeschen(gruppeId: String): Handlung<Unit> {
        // A closed session changes nothing.
        if (!offen.get()) return Handlung.Abgelehnt("Dieses Profil ist nicht mehr offen.")
        // The group must exist in the store.
        val gruppe = ablage.gruppe(gruppeId) ?: return Handlung.Abgelehnt("Diese Gruppe gibt es nicht.")
        // Only ended groups can be deleted here.
        if (!gruppe.beendet) return Handlung.Abgelehnt("Nur eine beendete Gruppe lässt sich vom Gerät löschen.")
        // Runs under the fetch lock, like chat deletion.
        synchronized(sperren.abholen) {
            // Marked as deleted by the child device.
            Gruppenloeschung.entferne(alsSql(db), gruppeId, Gruppenloeschung.Geraet.Kind)
        }
        // Follow-up work runs after the lock is released.
        nachArbeit(this)
        // Reports success.
        return Handlung.Erledigt(Unit)
    }

    // ---- Medien, Weckruf ----

    /**
     * Lädt wartende Medien hoch und herunter und räumt danach auf. `false` heißt: es ist noch
     * etwas offen geblieben.
     */
    fun medienUebertragen(): Boolean = synchronized(sperren.medien) {
        // A closed session reports nothing left open.
        if (!offen.get()) return true
        // A new transfer object per call, with this identity.
        val transfer = Medientransfer(api, db, speicher, profil.identityId, false)
        // Uploads run before downloads.
        val hochgeladen = transfer.hochladen()
        // Uploads set new media ids, so waiting messages are sent again only after one went through.
        if (hochgeladen.hochgeladen > 0) synchronized(sperren.abholen) { sendeWartende() }
        // Downloads run after any sending.
        val geladen = transfer.herunterladen()
        // Forgets downloads that no message needs any more.
        db.vergissVerwaisteDownloads(false)
        // Then removes stored files that no message uses.
        speicher.raeumeAuf(db.benutzteMedien(false))
        // True only when neither direction left anything open.
        !hochgeladen.offen && !geladen.offen
    }

    /**
     * Passed to the mailbox only while the session is open.
     */
    fun weckrufAdresse(token: String?) {
        if (offen.get()) postfach.setzeWeckrufAdresse(token)
    }

    /**
     * Holds the lock objects shared across sessions.
     */
    private companion object {
        /**
         * Keyed by identity id; computeIfAbsent hands every session of an identity the same lock
         * objects.
         */
        val SPERREN = ConcurrentHashMap<String, Profilsperren>()
    }
}

/**
 * Übernimmt eine Standsänderung vom Guardian: Regeln und Revision nach der
 * Standsregel, den Kontakt nur vom Absender selbst. Liefert den neuen Namen
 * des Kindes, wenn er gilt.
 */
internal fun ProfilAblage.uebernimmStandsaenderung(empfang: Empfang, aenderung: Nutzlast.ChildStateUpdate): String? {
    // Stays null unless the change is taken over and its name counts.
    var name: String? = null
    // Decides from the stored revision, the item's revision, the change's base revision and
    // whether it carries full rules.
    val wirkung = Standsregel.wirkung(
        standsRevision = stateRevision(),
        eingangsRevision = empfang.standsRevision,
        grundrevision = aenderung.baseStateRevision,
        vollrevision = aenderung.rules != null,
    )
    // Any other outcome leaves rules and revision unchanged.
    if (wirkung is Standswirkung.Uebernehmen) {
        // The name counts only when wirkung.nameGilt allows it.
        name = aenderung.childName?.takeIf { wirkung.nameGilt }
        val bisher = rules()
        // When regelnAuf gives null the old rules are kept, but the new revision is still stored.
        setzeRules(aenderung.regelnAuf(bisher) ?: bisher, wirkung.revision)
    }
    // Ein Kontakt gilt nur, wenn er vom Absender selbst stammt.
    aenderung.guardianContact
        ?.takeIf { it.identityId == empfang.absenderKennung }
        ?.let { setzeGuardian(it) }
    // The caller passes this on to uebernimmInsVerzeichnis.
    return name
}

/**
 * Legt beim Koppeln eine Gruppe an, in die der Guardian das neue Gerät
 * aufgenommen hat: Serverdaten (sofern erreichbar) und der Snapshot.
 */
internal fun uebernehmeSnapshotBeimKoppeln(api: ApiClient, ablage: ProfilAblage, snapshot: Nutzlast.ChatGroupSnapshot) {
    // A failed request is treated like an empty list.
    val liste = (api.getListe("/chat-groups") as? ApiErgebnis.Erfolg)?.wert ?: JSONArray()
    // Picks the server entry for the snapshot's group, if there is one.
    val daten = (0 until liste.length()).map { liste.getJSONObject(it) }
        .firstOrNull { it.optString("id") == snapshot.groupId }
    // Without the server's data the device was admitted as a member of an open group.
    val gruppe = daten?.let { gruppeAusServer(it, ablage.gruppe(snapshot.groupId)) }
        ?: ablage.gruppe(snapshot.groupId)
        ?: ChatGroup(
            id = snapshot.groupId, name = null, status = "Open", members = emptyList(), isOwnMember = true,
            isOwnGroupGuardian = false, ownChildIds = emptyList(), creatorIdentityId = "",
            createdAt = System.currentTimeMillis(), accessState = "Active", endedEventId = null,
        )
    // Applies name, members and state from the snapshot.
    uebernimmSnapshot(ablage, gruppe, snapshot)
    // The server's detailsRevision is stored only when the entry carries one.
    daten?.takeIf { it.has("detailsRevision") }?.let { ablage.setzeServerStand(gruppe.id, it.optLong("detailsRevision")) }
}

/** Ein Snapshot setzt Name und Mitglieder nur bei einer namenlosen Gruppe; den Stand immer. */
private fun uebernimmSnapshot(ablage: ProfilAblage, gruppe: ChatGroup, snapshot: Nutzlast.ChatGroupSnapshot) {
    // Name and members are written for an unnamed group or one not yet stored. A named, stored
    // group keeps them.
    if (gruppe.name == null || ablage.gruppe(gruppe.id) == null) {
        ablage.setzeGruppe(
            gruppe.copy(
                name = snapshot.name,
                members = snapshot.members.map { GroupMember(it.memberKind, it.memberId, it.displayName, gruppe.createdAt) },
            ),
        )
    }
    // Uses the group's own child ids with no own identity.
    ablage.uebernimmStandAusDaten(
        gruppe.id, snapshot.name, snapshot.groupGuardians?.let(::alsGruppenGuardians).orEmpty(),
        snapshot.detailsRevision, EigeneZugehoerigkeit(null, gruppe.ownChildIds.toSet()),
    )
}

/** Eine Gruppe aus der Serverliste `/chat-groups`; Name und Anzeigenamen bleiben lokal. */
internal fun gruppeAusServer(g: JSONObject, vorhanden: ChatGroup?): ChatGroup {
    // A missing members array makes getJSONArray throw.
    val mitglieder = g.getJSONArray("members")
    // May be null when the entry has no ownChildIds.
    val kinder = g.optJSONArray("ownChildIds")
    // Builds the group from the server entry plus what is kept locally.
    return ChatGroup(
        id = g.getString("id"),
        name = vorhanden?.name,
        status = g.optString("status", "Open"),
        members = (0 until mitglieder.length()).map { j ->
            val m = mitglieder.getJSONObject(j)
            // valueOf throws IllegalArgumentException for a kind it does not know.
            val art = GroupMemberKind.valueOf(m.getString("memberKind"))
            // Used together with the kind to find the stored display name.
            val id = m.getString("memberId")
            // The display name comes from the stored member with the same kind and id, otherwise
            // empty. An unreadable joinedAt becomes 0.
            GroupMember(
                art, id,
                vorhanden?.members?.firstOrNull { it.memberKind == art && it.memberId == id }?.displayName.orEmpty(),
                zeitpunktAus(m.optString("joinedAt")),
            )
        },
        isOwnMember = g.optBoolean("isOwnMember"),
        isOwnGroupGuardian = g.optBoolean("isOwnGroupGuardian"),
        ownChildIds = (0 until (kinder?.length() ?: 0)).map { kinder!!.getString(it) },
        creatorIdentityId = g.optString("creatorIdentityId"),
        createdAt = zeitpunktAus(g.optString("createdAt")),
        accessState = "Active",
        endedEventId = null,
    )
}

/** Die Kinderkontakte aus der Serverliste `/children/{id}/contacts`. */
internal fun kinderkontakteAus(wert: JSONArray, kindId: String): List<Kinderkontakt> =
    (0 until wert.length()).map { index ->
        val kontakt = wert.getJSONObject(index)
        // A missing array gives no peer profiles.
        val peerProfile = kontakt.optJSONArray("peerProfileIdentityIds")
        // The peer name and one other field stay empty. separatedAt and separationKind are null
        // when the JSON holds null.
        Kinderkontakt(
            kontakt.getString("contactId"), kindId, kontakt.getString("peerChildAccountId"), "",
            kontakt.getString("chatId"), kontakt.getString("groupId"), kontakt.getString("state"),
            zeitpunktAus(kontakt.getString("createdAt")),
            if (kontakt.isNull("separatedAt")) null else zeitpunktAus(kontakt.getString("separatedAt")),
            "",
            (0 until (peerProfile?.length() ?: 0)).map { peerProfile!!.getString(it) },
            if (kontakt.isNull("separationKind")) null else kontakt.optString("separationKind"),
        )
    }

/** Ein ISO-Zeitpunkt in Millisekunden; ein nicht lesbarer wird 0. */
internal fun zeitpunktAus(iso: String): Long = runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)
