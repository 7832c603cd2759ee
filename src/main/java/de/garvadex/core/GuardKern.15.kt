package de.garvadex.core

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.Regeln
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.net.Abgebrochen
import de.garvadex.core.net.Abgleiche
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Postfach
import de.garvadex.core.protokoll.Nutzlast
import java.util.concurrent.atomic.AtomicBoolean

class GuardKern(
    private val ablage: GuardAblage,
    private val postfach: Postfach,
    private var self: GuardianSelf?,
    private val medienPlanen: () -> Unit,
    /** Solange gesetzt, wird gesendet und abgeholt. */
    private val offen: AtomicBoolean,
    /**
     * Der eine Abgleich pro Abholung. Die Phasen geben ihre Verlangen hinein, statt je einen eigenen
     * Abgleich loszuschicken.
     */
    private val abgleiche: Abgleiche<GuardAbgleich>,
) : AutoCloseable {

    /**
     * Baut die Sicht auf den Kind-Chat mit der Kennung [chatId].
     *
     * Hat das Kind keinen Guardian-Kontakt zu diesem Chat, kommt null.
     */
    private fun chatSicht(kind: Child, chatId: String): ChatSicht? {
        val self = self()
        val chat = kind.guardianContacts.firstOrNull { it.chatId == chatId } ?: return null

        val eigener = chat.identityId == self.identityId
        val name = kind.name.ifBlank { "" }

        // Gesetzt, wenn es der Chat eines anderen Guardians ist und Mitlesen ausgeschaltet ist.
        val mitlesend = !eigener && !kind.rules.readAlong

        val titelzeile = if (eigener) {
            name
        } else {
            name + " und " + chat.displayName.ifBlank { "einem weiteren Guardian" }
        }

        // Ohne Mitlesen bleiben die Nachrichten stehen, Text und Medium werden aber geschwärzt.
        val mitlesender = if (mitlesend) {
            // The list keeps every message so order and count stay visible; only content is
            // removed.
            ablage.nachrichten(chatId).map { it.copy(text = "", media = null) }
        } else {
            ablage.nachrichten(chatId)
        }

        // Geschrieben wird nur im eigenen Chat, wenn das Kind ein Profil hat und der Chat nicht beendet ist.
        val allein = eigener && kind.hatProfil && !chat.beendet

        // Warum hier nicht geschrieben werden kann oder was noch fehlt.
        val hinweis = when {
            // The first matching case wins, so missing child data hides every other hint.
            name.isBlank() -> "Die Daten dieses Kindes werden noch übertragen."
            // A finished foreign chat with read-along off gets its own text before the general
            // finished case.
            !eigener && chat.beendet && mitlesend -> "Beendet – Mitlesen ist ausgeschaltet."
            !eigener && chat.beendet -> "Beendet – der Verlauf bleibt lesbar."
            !eigener -> "Gespiegelt – hier wird nicht geschrieben."
            !kind.hatProfil -> name + " hat noch kein Gerät."
            else -> null
        }
        // With map plus, later entries win on equal keys. Child profiles override guardian
        // contacts, which override the own entry.
        return ChatSicht(chatId, ChatKind.Direct, titelzeile, kind.id, name,
            if (eigener) name else chat.displayName, !eigener,
            allein, mitlesend, hinweis, mitlesender, mapOf(self.identityId to self.displayName) +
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
        // Non-media messages never qualify, so their text is always blacked out.
        if (!nachricht.istMedien) return false
        // These ids are collected once so each review is checked by set lookup.
        val kindWissen = kinder.map { it.id }.toSet()
        // 1) Zu einem dieser Kinder liegt eine Prüfung der Nachricht vor.
        if (ablage.pruefungen.pruefungenZu(nachricht.id).any { it.childAccountId in kindWissen }) {
            return true
        }
        // 2) In einer Gruppe: der Absender ist aktiver Guardian eines Kindes mit Medienkontrolle.
        if (inGruppe) {
            for (kind in kinder) {
                // Children without media control do not make group media visible.
                if (!kind.rules.mediaControl) continue
                if (kind.aktiveGuardians.any { it.identityId == nachricht.senderIdentityId }) {
                    return true
                }
            }
        }
        return false
    }

    /** Die Sicht auf einen Gruppen-Chat. */
    private fun gruppenSicht(gruppe: ChatGroup): ChatSicht {
        // Die eigenen Kinder, die in der Gruppe dabei sind.
        val eigeneKinder = gruppe.ownChildIds.mapNotNull { ablage.kind(it) }

        // Gesetzt, wenn das Gerät weder Mitglied noch Gruppen-Guardian ist und keines der eigenen Kinder
        // Mitlesen eingeschaltet hat.
        val mitlesend = !gruppe.beendet
            && !gruppe.isOwnMember && !gruppe.isOwnGroupGuardian
            && eigeneKinder.none { it.rules.readAlong }

        val ende = gruppenEndeEreignis(gruppe)
        val ordnung = gruppe.roleVisibleUntilSequence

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
            mitlesend,
            when {
                gruppe.name == null -> "Die Gruppendaten werden noch übertragen."
                gruppe.beendet -> "Nicht mehr in dieser Gruppe – der Verlauf bleibt lesbar."
                mitlesend -> "Gespiegelt – Mitlesen ist ausgeschaltet."
                !gruppe.isOwnMember -> "Kein eigenes Mitglied – hier wird nicht geschrieben."
                else -> null
            },
            ablage.nachrichten(gruppe.id).map { message ->
                if (sichtbarFuerGruppe(mitlesend, ordnung, message)) {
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
     * Ist [mitlesend] gesetzt, sind nur Nachrichten sichtbar, die bis zur Sequenz [ordnung] angenommen
     * wurden; ohne [ordnung] keine. Sonst ist jede Nachricht sichtbar.
     */
    private fun sichtbarFuerGruppe(mitlesend: Boolean, ordnung: Long?, nachricht: Message): Boolean {
        if (!mitlesend) return true
        // A missing accepted sequence counts as 0. With ordnung 12, sequence 12 stays visible, 13
        // is blacked out, and a message without a sequence stays visible.
        return ordnung != null && (nachricht.acceptedSequence ?: 0L) <= ordnung
    }

    /** Ein Gruppenereignis als Text. Unbekannte Arten ergeben null. */
    fun ereignisText(ereignis: GroupHistoryEvent): String? {
        val name = ereignis.displayName.ifBlank {
            if (ereignis.memberKind == GroupMemberKind.Child) "Ein Kind" else "Ein Guardian"
        }
        // A blank actor name is treated like a missing one.
        val durch = ereignis.actorDisplayName?.ifBlank { null } ?: "Ein Gruppen-Guardian"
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
        // Only children with a non-blank name contribute. If an identity appears twice, toMap
        // keeps the last one.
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
        val sicht = chat(chatId)
            ?: return Handlung.Abgelehnt("Diesen Chat gibt es nicht.")
        if (!sicht.darfSenden) {
            return Handlung.Abgelehnt(sicht.hinweis
                ?: "In diesem Chat wird nicht geschrieben.")
        }
        // Null means the text was rejected by Regeln.text, and nothing is stored.
        val bereinigt = Regeln.text(text)
            ?: return Handlung.Abgelehnt("Der Text ist leer oder länger als 4000 Zeichen.")
        val self = self()

        val nachricht = Message(
            id = Hex.neueKennzeichnung(), chatId = chatId,
            chatKind = sicht.chatKind,
            senderIdentityId = self.identityId,
            senderRole = SenderRole.Guardian,
            sentAt = System.currentTimeMillis(), text = bereinigt,
            state = MessageState.Pending,
            null,
        )
        // Erst speichern, dann ausliefern: offline bleibt die Nachricht wartend liegen.
        ablage.setzeNachricht(nachricht)
        // This sends every waiting message, not only the new one.
        sendeWartende()
        // Re-read so the returned state reflects the send attempt. The local object is the
        // fallback if it is no longer stored.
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
        // Without an open core or an own identity nothing is sent. nachrichtSenden still stores
        // the message as pending.
        if (!offen.get() || self == null) return
        // Name announcements go first, because a message whose target group still has one open is
        // held back below.
        sendeNamensmeldungen()
        val me = self()
        for (nachricht in ablage.wartende()) {
            // Medien gehen über einen eigenen Weg.
            if (nachricht.istMedien) { sendeWartendeMedien(nachricht); continue }
            val kindId: String
            val nutzlast: Nutzlast
            if (nachricht.chatKind == ChatKind.Group) {
                // If the group is unknown locally, the message stays waiting.
                val gruppe = ablage.gruppe(nachricht.chatId) ?: continue
                // Eine beendete Gruppe bekommt nichts mehr; die Nachricht gilt als nicht gesendet.
                if (gruppe.beendet) {
                    ablage.setzeNachricht(
                        nachricht.copy(state = MessageState.NotSent)
                    )
                    continue
                }
                // Ohne Sendeerlaubnis bleibt die Nachricht liegen.
                if (!gruppe.darfSenden) continue
                kindId = gruppe.id
                nutzlast = Nutzlast.GroupTextMessage(
                    gruppe.id, nachricht.id,
                    me.identityId, SenderRole.Guardian,
                    me.displayName, nachricht.sentAt,
                    nachricht.text
                )
            } else {
                val kind = ablage.kindZuChat(nachricht.chatId)
                // Only the child's own direct chat is sent through here. A match on any other chat
                // leaves the message waiting.
                if (kind == null || kind.chatId != nachricht.chatId) continue
                // Ohne Profil des Kindes gibt es noch keine Gruppe zum Senden.
                if (!kind.hatProfil) continue
                // Direct messages are addressed to the child's supervision group, not to the chat
                // identifier.
                kindId = kind.supervisionGroupId
                nutzlast = Nutzlast.TextMessage(
                    chatId = nachricht.chatId, messageId = nachricht.id,
                    senderIdentityId = me.identityId,
                    senderRole = SenderRole.Guardian, sentAt = nachricht.sentAt,
                    text = nachricht.text
                )
            }

            // Solange für die Zielgruppe noch etwas vorbereitet wird oder eine Namensmeldung offen ist,
            // wartet die Nachricht.
            if (ablage.hatVorbereitungFuer(kindId) || namensmeldungOffen(kindId)) continue

            // Eine offene Einreichung eines früheren Versuchs wird zuerst geklärt.
            val geloest = ablage.offeneEinreichung(nachricht.chatId, nachricht.id)
            // A submission from an earlier attempt is resolved before any resend. A non-null
            // answer means it arrived: the message is marked sent and the record is dropped. A
            // null answer means it did not arrive: the record is dropped and the message goes out
            // again under a new identifier. If the mailbox is unreachable or refuses, the message
            // is skipped this round and keeps its record, so it is never sent twice blindly.
            if (geloest != null) {
                when (val zweit = postfach.einreichungGeklaert(geloest)) {
                    is ApiErgebnis.Erfolg -> {
                        if (zweit.wert != null) {
                            ablage.setzeNachricht(
                                nachricht.copy(
                                    state = MessageState.Sent
                                )
                            )
                            ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
                            postfach.einreichungBestaetigen(geloest)
                            continue
                        }
                        // Nicht angekommen: die alte Einreichung verwerfen und neu senden.
                        ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
                    }
                    is ApiErgebnis.NichtErreichbar -> continue
                    is ApiErgebnis.Abgelehnt -> continue
                }
            }
            val kennung = Hex.neueKennzeichnung()
            // The identifier is stored before sending. If delivery succeeds but the answer is
            // lost, the next pass resolves it through the open submission instead of sending
            // again.
            ablage.merkeEinreichung(nachricht.chatId, nachricht.id, kennung)
            when (val ergebnis = postfach.sende(kindId, nutzlast, kennung)) {
                is ApiErgebnis.Erfolg -> {
                    ablage.setzeNachricht(nachricht.copy(state = MessageState.Sent))
                    ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
                    postfach.einreichungBestaetigen(kennung)
                }
                is ApiErgebnis.NichtErreichbar -> { /* bleibt liegen für den nächsten Versuch */ }
                is ApiErgebnis.Abgelehnt -> {
                    // The record is dropped but the state is not changed here, so the message
                    // stays waiting for a later pass.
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
        // Closed or without identity counts as success with 0 rather than as failure.
        if (!offen.get()) return ApiErgebnis.Erfolg(0)
        if (self == null) return ApiErgebnis.Erfolg(0)

        // Started before fetching so that every demand raised in onEmpfang collects into one
        // reconciliation. It runs through onNachher and fuehreNachherAus.
        abgleiche.beginne()
        val ergebnis = postfach.abholen(
            onWillkommen = { uebernehmeWelcome(it) },
            onNachher = { abgleiche.fuehreAus() },
            // Verlassene Gruppen werden nicht wieder angelegt.
            istVerlassen = { id -> ablage.hatVerlassen(id) },
            onEmpfang = { empfang ->
                if (!offen.get()) throw Abgebrochen()
                // Eine noch unbekannte Gruppe verlangt einen Abgleich von Kindern, Gruppen und Kontakten.
                if (!kenntGruppeFachlich(empfang.gruppe)) {
                    // All three reconciliations are only demanded here. They run once per fetch,
                    // however many unknown groups arrive.
                    abgleiche.verlange(
                        "Gruppe ${empfang.gruppe} noch unbekannt",
                        GuardAbgleich.Kinder, GuardAbgleich.Gruppen, GuardAbgleich.Kontakte
                    )
                }
                val feedGruppe = ablage.kindZuFeedGruppe(empfang.gruppe)
                if (feedGruppe != null) {
                    feedEmpfang(feedGruppe, empfang)
                    return@abholen Unit
                }
                val kind = ablage.kindZuGruppe(empfang.gruppe)
                if (kind == null) {
                    // Kein Kind-Chat: erst als Kontaktgespräch versuchen, sonst als Gruppe.
                    if (!kontaktgespraechEmpfang(empfang)) {
                        gruppenEmpfang(empfang)
                    }
                    return@abholen Unit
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
                Unit
            },
        )
        abgleiche.fuehreNachherAus()
        // Stehen noch Medien-Downloads aus, wird ihr Laden eingeplant.
        if (hatOffeneDownloads()) {
            // Media loading is scheduled only while downloads are outstanding.
            medienPlanen()
        }
        benachrichtigen()
        return ergebnis
    }

}
