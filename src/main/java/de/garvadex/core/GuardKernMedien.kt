/*
 * Covers the guardian's side of media: sending its own files, moving bytes up and down, taking in
 * media from a child's supervision chat, from groups and from mirrored child conversations, and
 * the approval flow for a child's files. Outgoing media is stored as a Pending message, then
 * posted by sendeWartendeMedien under a submission id kept in ablage, so a later call can check an
 * earlier send before it sends again. Incoming handlers compare the payload with the Empfang
 * envelope and the child's profiles, then write the message and its download entry in one
 * db.imBlock call and may create MediaReview entries that raise neueFreigabe. A decision is queued
 * as AusstehendeEntscheidung, sent one at a time under a lock and, once accepted, merged into the
 * review, queued as a review state for the child's conversation and recorded as a feed entry. Most
 * public entry points return an empty or rejected result while offen is false.
 */
package de.garvadex.core

import android.content.Context

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.MediaReview
import de.garvadex.core.daten.Medienkontrolle
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.db.AusstehendeEntscheidung
import de.garvadex.core.db.OffeneBestaetigung
import de.garvadex.core.db.OffenerPruefstand
import de.garvadex.core.db.benutzteMedien
import de.garvadex.core.db.erledigePruefstand
import de.garvadex.core.db.hochzuladen
import de.garvadex.core.db.merkeDownload
import de.garvadex.core.db.merkePruefstand
import de.garvadex.core.db.offenePruefstaende
import de.garvadex.core.db.offeneDownloads
import de.garvadex.core.db.vergissVerwaisteDownloads
import de.garvadex.core.medien.Galerie
import de.garvadex.core.medien.Medienangaben
import de.garvadex.core.medien.Medientransfer
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Auftragsausgang
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.auftragsausgang
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Zweck

/**
 * Runs four checks in a fixed order: the chat exists, sending is allowed, the source fits the
 * kind, and the size is within the limit. It then copies the file into speicher and stores a
 * Pending message. Nothing goes over the network here: medienPlanen is handed the work, and
 * sendeWartendeMedien sends the message later.
 */
fun GuardKern.medienSenden(
    chatId: String,
    art: MessageKind,
    quelle: Medienquelle,
    angaben: Medienangaben,
): Handlung<Message> {
    // When sending is blocked, the view's own hinweis is used as the reason, and a fixed text is
    // used only when it is null.
    val sicht = chat(chatId) ?: return Handlung.Abgelehnt("Diesen Chat gibt es nicht.")
    if (!sicht.darfSenden) {
        return Handlung.Abgelehnt(sicht.hinweis ?: "In diesem Chat wird nicht geschrieben.")
    }
    if (!Medienkontrolle.passt(quelle, art)) {
        return Handlung.Abgelehnt("Diese Datei passt nicht zu ihrer Quelle.")
    }
    // The limit is checked on the file's byte length; a video gets its own wording, and every
    // other kind gets the generic one.
    if (!Medienkontrolle.passtInGrenze(angaben.datei.length())) {
        return Handlung.Abgelehnt(
            if (art == MessageKind.Video) "Das Video ist zu groß."
            else "Die Datei ist zu groß.",
        )
    }

    // The returned reference is stored on the message and later sent as its media; its mediaId
    // decides whether sendeWartendeMedien can send yet.
    val ref = speicher.nimmAuf(
        datei = angaben.datei,
        mimeType = angaben.mimeType,
        durationMs = angaben.durationMs,
        width = angaben.width,
        height = angaben.height,
        thumbnail = angaben.thumbnail,
    )
    // The same timestamp fills both sentAt and createdAt, so the two are equal for a message the
    // guardian sends.
    val jetzt = System.currentTimeMillis()
    val nachricht = Message(
        id = Hex.neueKennzeichnung(),
        chatId = chatId,
        chatKind = sicht.chatKind,
        senderIdentityId = self().identityId,
        senderRole = SenderRole.Guardian,
        sentAt = jetzt,
        text = "",
        state = MessageState.Pending,
        deliveredAt = null,
        kind = art,
        media = ref,
        mediaAvailability = MediaAvailability.Available,
        createdAt = jetzt,
    )
    // The message is stored as Pending with Available media; only sendeWartendeMedien moves it on
    // to Sent or NotSent.
    ablage.setzeNachricht(nachricht)
    medienPlanen()
    return Handlung.Erledigt(nachricht)
}

/**
 * Sendet eine wartende Mediennachricht an die Gruppe oder an das Gespräch des Kindes. Eine noch
 * offene Einreichung wird zuerst geklärt.
 */
internal fun GuardKern.sendeWartendeMedien(nachricht: Message) {
    // A message without media, or whose mediaId is still blank, cannot be sent yet and stays
    // Pending; the rejection branch below blanks the id on purpose to force a new transfer.
    val ref = nachricht.media ?: return
    if (ref.mediaId.isBlank()) return
    val self = self()
    val ziel: String
    val zweck: Zweck
    // A group message goes to the group itself with purpose GroupMedia. A direct message goes to
    // the child's supervisionGroupId with purpose DirectMedia.
    if (nachricht.chatKind == ChatKind.Group) {
        val gruppe = ablage.gruppe(nachricht.chatId) ?: return
        // An ended group marks the message NotSent for good. A group that merely may not send
        // right now leaves it Pending for a later call.
        if (gruppe.beendet) {
            ablage.setzeNachricht(nachricht.copy(state = MessageState.NotSent))
            return
        }
        if (!gruppe.darfSenden) return
        ziel = gruppe.id
        zweck = Zweck.GroupMedia
    } else {
        val kind = ablage.kindZuChat(nachricht.chatId) ?: return
        // Only the child's own chat qualifies, and only once the child has a profile; otherwise
        // the message waits.
        if (kind.chatId != nachricht.chatId || !kind.hatProfil) return
        ziel = kind.supervisionGroupId
        zweck = Zweck.DirectMedia
    }
    // While a preparation or a name report is still open for the target, nothing is sent and the
    // message stays Pending.
    if (ablage.hatVorbereitungFuer(ziel)) return
    if (namensmeldungOffen(ziel)) return
    // An earlier send whose outcome was lost is checked first. An answer with a value means the
    // server took it, so the message becomes Sent with that sequence and is not sent twice. Erfolg
    // with null means it never arrived, so a new submission follows. Any other result returns and
    // keeps the old submission for the next try.
    val abgesandt = ablage.offeneEinreichung(nachricht.chatId, nachricht.id)
    if (abgesandt != null) {
        when (val ergebnis = postfach.einreichungGeklaert(abgesandt)) {
            is ApiErgebnis.Erfolg -> {
                val bestaetigt = ergebnis.wert
                if (bestaetigt != null) {
                    ablage.setzeNachricht(
                        nachricht.copy(state = MessageState.Sent, acceptedSequence = bestaetigt.sequence.toLong()),
                    )
                    ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
                    postfach.einreichungBestaetigen(abgesandt)
                    return
                }
                // Die alte Einreichung ist nicht angekommen: sie wird verworfen und neu gesendet.
                ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
            }
            else -> return
        }
    }
    // The new submission id is stored before the send. If the answer is lost, the next call finds
    // it through offeneEinreichung and checks it instead of sending a duplicate.
    val einreichung = Hex.neueKennzeichnung()
    ablage.merkeEinreichung(nachricht.chatId, nachricht.id, einreichung)
    val inhalt = Nutzlast.MediaMessage(
        chatId = nachricht.chatId,
        messageId = nachricht.id,
        senderIdentityId = self.identityId,
        senderRole = SenderRole.Guardian,
        sentAt = nachricht.sentAt,
        createdAt = nachricht.createdAt,
        kind = nachricht.kind,
        media = ref,
        // Den Anzeigenamen trägt nur die Gruppennachricht.
        senderDisplayName = if (zweck == Zweck.GroupMedia) self.displayName else null,
    )
    // The single uploaded mediaId is listed with the payload, and the envelope purpose matches the
    // chat kind chosen above.
    when (
        val ergebnis = postfach.sende(
            groupId = ziel,
            nutzlast = inhalt,
            einreichung = einreichung,
            zweck = zweck,
            medienIds = listOf(ref.mediaId),
        )
    ) {
        is ApiErgebnis.Erfolg -> {
            // The server's sequence becomes acceptedSequence. The local submission is cleared
            // before the server is told the acknowledgement, mirroring the branch above.
            ablage.setzeNachricht(
                nachricht.copy(state = MessageState.Sent, acceptedSequence = ergebnis.wert.sequence.toLong()),
            )
            ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
            postfach.einreichungBestaetigen(einreichung)
        }
        is ApiErgebnis.Abgelehnt -> {
            // A rejection always drops the submission, so the next attempt gets a fresh id. An
            // unreachable server keeps it instead, so that send can be checked later.
            ablage.erledigeEinreichung(nachricht.chatId, nachricht.id)
            when {
                // When the operator lacks the media, blanking mediaId keeps sendeWartendeMedien
                // from sending. A new transfer must upload again, and the send can follow after
                // that.
                medienFehlenBeimBetreiber(ergebnis) -> {
                    // Die Medien-ID verwerfen und die Übertragung neu planen.
                    ablage.setzeNachricht(
                        nachricht.copy(media = ref.copy(mediaId = ""))
                    )
                    medienPlanen()
                }
                // A 409 triggers abholen. The message stays Pending and the next call sends it
                // with a new submission; other statuses leave it Pending as well.
                ergebnis.status == 409 -> abholen()
                else -> Unit
            }
        }
        is ApiErgebnis.NichtErreichbar -> Unit
    }
}

// --- Die Bytes unterwegs -----------------------------------------------------------------------

/**
 * Lädt wartende Medien hoch und herunter und räumt danach auf. `false` heißt: es ist noch etwas
 * offen geblieben.
 */
internal fun GuardKern.medienUebertragen(): Boolean = synchronized(medienSperre) {
    // A closed core or a missing identity counts as nothing left open, so callers get true and do
    // not retry.
    if (!offen.get()) return true
    val selbst = self ?: return true
    // Holds medienSperre for the whole run, so two runs never upload or download at the same time.
    val transfer = Medientransfer(api, db, speicher, selbst.identityId, true)
    val hochgeladen = transfer.hochladen()
    // Uploads go first, so messages that just received a mediaId can be sent in the same run,
    // before any downloads.
    if (hochgeladen.hochgeladen > 0) sendeWartende()
    val geladen = transfer.herunterladen()
    // Cleanup runs after both directions, so nothing it keeps or drops is changed mid-transfer.
    medienAufraeumen()
    !hochgeladen.offen && !geladen.offen
}

/** Warten noch Downloads oder Uploads? */
internal fun GuardKern.hatOffeneUebertragungen(): Boolean =
    db.offeneDownloads().isNotEmpty() ||
        self?.let { db.hochzuladen(it.identityId).isNotEmpty() } == true

/** Vergisst verwaiste Downloads und räumt nicht mehr benutzte Dateien aus dem Speicher. */
internal fun GuardKern.medienAufraeumen() {
    // Orphaned downloads are forgotten first, so benutzteMedien is read from the updated state
    // before speicher deletes the files that are not listed.
    db.vergissVerwaisteDownloads(true)
    speicher.raeumeAuf(db.benutzteMedien(true))
}

/** Legt die Datei einer Nachricht im Album des Geräts ab. */
fun GuardKern.speichern(context: Context, chatId: String, messageId: String): Handlung<Unit> {
    // Rejects in order: unknown chat, a chat that forbids saving, an unknown message, and a file
    // that Medienkontrolle.speicherbar refuses.
    val sicht = chat(chatId) ?: return Handlung.Abgelehnt("Diesen Chat gibt es nicht.")
    if (!sicht.darfSpeichern) return Handlung.Abgelehnt("Hier wird nichts gespeichert.")
    val nachricht = ablage.nachricht(chatId, messageId)
        ?: return Handlung.Abgelehnt("Diese Nachricht gibt es nicht.")
    // The message counts as own when it was sent from this guardian's identity, and speicherbar
    // gets that flag.
    val eigene = nachricht.senderIdentityId == self().identityId
    if (!Medienkontrolle.speicherbar(nachricht, eigene)) {
        return Handlung.Abgelehnt("Diese Datei lässt sich nicht speichern.")
    }
    val gespeichert = Galerie.ablegen(context, speicher, nachricht.media!!, nachricht.kind, "Garvadex Guard")
    // A false result from Galerie.ablegen turns into a rejection with its own text.
    return if (gespeichert) Handlung.Erledigt(Unit) else Handlung.Abgelehnt("Speichern ist fehlgeschlagen.")
}

// --- Eingänge ----------------------------------------------------------------------------------

/** Empfängt Medien aus dem Aufsichtsgespräch eines Kindes. */
internal fun GuardKern.empfangeAufsichtsmedien(
    kind: Child,
    empfang: Empfang,
    nachricht: Nutzlast.MediaMessage,
) {
    // Only DirectMedia envelopes count, and only when the payload names the same sender as the
    // envelope.
    if (empfang.zweck != Zweck.DirectMedia) return
    if (nachricht.senderIdentityId != empfang.absenderKennung) return
    // The chat must belong to one of the child's adult contacts, and a contact already marked
    // hinweisEmpfangen takes no more media.
    val kontakt = kind.guardianContacts.firstOrNull { it.chatId == nachricht.chatId } ?: return
    if (kontakt.hinweisEmpfangen) return
    // The sender must be either a device of the child or the adult of this very contact.
    if (!kind.profiles.any { it.identityId == empfang.absenderKennung } &&
        kontakt.identityId != empfang.absenderKennung
    ) {
        // Weder ein Gerät des Kindes noch der Erwachsene dieses Gesprächs.
        return
    }
    // The claimed role must match the sender. A Guardian role needs the contact's adult, and a
    // Child role needs one of the child's profiles.
    if (nachricht.senderRole == SenderRole.Guardian &&
        kontakt.identityId != empfang.absenderKennung
    ) {
        return
    }
    if (nachricht.senderRole == SenderRole.Child && empfang.absenderKennung !in kind.profiles.map { it.identityId }) {
        return
    }
    // A message already in ablage is dropped, so a redelivered envelope adds nothing.
    if (ablage.nachricht(nachricht.chatId, nachricht.messageId) != null) return
    // A confirmation is queued only for media in the child's own chat that did not come from the
    // contact's adult. A child's file there gets one, while the adult's reply gets null.
    val bestaetigung = if (nachricht.chatId == kind.chatId && kontakt.identityId != empfang.absenderKennung) {
        OffeneBestaetigung(
            chatId = nachricht.chatId,
            messageId = nachricht.messageId,
            groupId = kind.supervisionGroupId,
            bestaetigtAt = System.currentTimeMillis(),
        )
    } else {
        null
    }
    // The flag tells neuImChat whether this chat is the child's own.
    val neu = neuImChat(nachricht.chatId, nachricht.chatId == kind.chatId, empfang.absenderKennung)
    // The message, its confirmation and the download entry are written in one db.imBlock call.
    db.imBlock {
        ablage.setzeNachrichtMitBestaetigung(
            empfangeneNachricht(
                nachricht = nachricht,
                chatKind = ChatKind.Direct,
                sequence = empfang.sequence,
                neuImChat = neu,
            ),
            bestaetigung,
        )
        // Die Bytes zum Herunterladen vormerken.
        db.merkeDownload(nachricht.media)
    }
}

/** Legt zur Freigabebitte eines Kindes die Prüfung an. */
internal fun GuardKern.empfangeFreigabebitte(
    kind: Child,
    empfang: Empfang,
    bitte: Nutzlast.MediaReviewRequest,
) {
    // Only a request sent from one of the child's own profiles is taken.
    val absenderKennung = empfang.absenderKennung
    if (kind.profiles.none { it.identityId == absenderKennung }) return
    // Aus dem Gespräch mit einem Erwachsenen wird keine Freigabebitte angenommen.
    if (kind.guardianContacts.any { it.chatId == bitte.chatId }) return
    // An unknown child contact for a direct chat only asks for a contact sync; the review is still
    // created.
    if (bitte.chatKind == ChatKind.Direct) {
        val bekannt = ablage.kinderkontakteZuChat(bitte.chatId).any { it.childAccountId == kind.id }
        if (!bekannt) abgleiche.verlange("Kinderkontakt der Freigabebitte noch unbekannt", GuardAbgleich.Kontakte)
    }
    // When zielBeendet reports the target as ended, the review is stored as Ended with its
    // guardianOperationId. No download is marked and neueFreigabe stays unset.
    val zielende = zielBeendet(kind.id, bitte.chatId, bitte.chatKind)
    if (zielende != null) {
        // Das Ziel ist schon beendet: die Prüfung wird gleich als beendet angelegt.
        ablage.pruefungen.legeAn(
            MediaReview(
                messageId = bitte.messageId,
                childAccountId = kind.id,
                chatId = bitte.chatId,
                chatKind = bitte.chatKind,
                direction = ReviewDirection.Outgoing,
                state = ReviewState.Ended,
                openedAt = empfang.angenommenAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
                decidedByIdentityId = null,
                decidedByDisplayName = null,
                decidedAt = null,
                decisionCount = 0,
                senderIdentityId = absenderKennung,
                kind = bitte.kind,
                media = bitte.media,
                mediaAvailability = MediaAvailability.Loading,
                createdAt = bitte.createdAt,
                guardianOperationId = zielende.operationId,
            ),
        )
        return
    }
    // openedAt takes the server's acceptance time when it is positive, and the local clock
    // otherwise.
    val pruefung = MediaReview(
        messageId = bitte.messageId,
        childAccountId = kind.id,
        chatId = bitte.chatId,
        chatKind = bitte.chatKind,
        direction = ReviewDirection.Outgoing,
        state = ReviewState.Waiting,
        openedAt = empfang.angenommenAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
        decidedByIdentityId = null,
        decidedByDisplayName = null,
        decidedAt = null,
        decisionCount = 0,
        // Der Absender neben dem Bild ist das Kind, das es geschickt hat.
        senderIdentityId = absenderKennung,
        kind = bitte.kind,
        media = bitte.media,
        mediaAvailability = MediaAvailability.Loading,
        createdAt = bitte.createdAt,
    )
    // legeAn returns false for a review that already exists. A repeated request therefore neither
    // marks a second download nor raises neueFreigabe again.
    if (ablage.pruefungen.legeAn(pruefung)) {
        db.merkeDownload(bitte.media)
        neueFreigabe.set(true)
    }
}

/** Übernimmt die Entscheidung eines Erwachsenen über eine Datei. */
internal fun GuardKern.empfangeEntscheidung(
    kind: Child,
    empfang: Empfang,
    entscheidung: Nutzlast.MediaDecision,
) {
    // Only this guardian or one of the child's adult contacts may decide; any other sender is
    // ignored, and so is a review the ablage does not know.
    val geber = empfang.absenderKennung
    val eigene = geber == self?.identityId
    val gegenstelle = kind.guardianContacts.firstOrNull { it.identityId == geber }
    if (!eigene && gegenstelle == null) return
    val pruefung = ablage.pruefungen.pruefung(entscheidung.messageId, kind.id) ?: return
    // For a contact, identityDisplayName is used and displayName only when it is blank; for this
    // guardian, self().displayName is used.
    val name = if (eigene) {
        self().displayName
    } else {
        gegenstelle!!.identityDisplayName.ifBlank { gegenstelle.displayName }
    }
    // The time is the server's acceptance time when positive, and else the decidedAt carried in
    // the payload.
    uebernimmEntscheidung(
        pruefung = pruefung,
        entscheidung = entscheidung.decision,
        kennung = geber,
        name = name,
        at = empfang.angenommenAt.takeIf { it > 0 } ?: entscheidung.decidedAt,
    )
}

/**
 * Übernimmt einen Entscheid in die Prüfung und zählt ihn mit. Setzt er sich nicht durch, bleibt
 * die bisherige Entscheidung stehen. Gibt die neue Anzahl zurück.
 */
private fun GuardKern.uebernimmEntscheidung(
    pruefung: MediaReview,
    entscheidung: ReviewState,
    kennung: String,
    name: String,
    at: Long,
): Int {
    // zusammenfuehren merges the current state with the new decision. When the result equals the
    // new decision, it is stored with its decider and time. Otherwise the old state, decider and
    // time stay, with null names written as "" and a null time replaced by at. The count rises
    // either way, so a review at 2 goes to 3 even when the new decision loses.
    val neu = Medienkontrolle.zusammenfuehren(pruefung.state, entscheidung)
    val anzahl = pruefung.decisionCount + 1
    if (neu == entscheidung) {
        ablage.pruefungen.setzeEntscheidung(pruefung.messageId, pruefung.childAccountId, neu, kennung, name, at, anzahl)
    } else {
        ablage.pruefungen.setzeEntscheidung(
            pruefung.messageId, pruefung.childAccountId, pruefung.state,
            pruefung.decidedByIdentityId ?: "", pruefung.decidedByDisplayName ?: "",
            pruefung.decidedAt ?: at, anzahl,
        )
    }
    // The returned count makes each decision's feed key unique in uebernimmEigeneEntscheidung.
    return anzahl
}

/**
 * Spiegelt Medien aus dem Gespräch eines eigenen Kindes. `false` heißt: zu dieser Gruppe ist kein
 * Kinderkontakt bekannt.
 */
internal fun GuardKern.spiegelMedien(empfang: Empfang, nachricht: Nutzlast.MediaMessage): Boolean {
    // With no contacts, or a sender not yet known, a contact sync is requested and the contacts
    // are read again.
    var kontakte = ablage.kinderkontakteZuGruppe(empfang.gruppe)
    if (kontakte.isEmpty() || !absenderBekannt(kontakte, empfang.absenderKennung, this)) {
        abgleiche.verlange("Kinder-Gespraech oder Profil noch unbekannt", GuardAbgleich.Kontakte)
        kontakte = ablage.kinderkontakteZuGruppe(empfang.gruppe)
    }
    // false only means no child contact is known for the group. Every other skip returns true, so
    // the envelope counts as handled.
    if (kontakte.isEmpty()) return false
    // Only DirectMedia from a child whose payload sender matches the envelope is mirrored.
    if (empfang.zweck != Zweck.DirectMedia) return true
    if (nachricht.senderIdentityId != empfang.absenderKennung ||
        nachricht.senderRole != SenderRole.Child
    ) {
        return true
    }
    // The chat must belong to one of these contacts and the sender must be known, and an already
    // stored message is skipped.
    if (kontakte.none { it.chatId == nachricht.chatId }) return true
    if (!absenderBekannt(kontakte, empfang.absenderKennung, this)) return true
    if (ablage.nachricht(nachricht.chatId, nachricht.messageId) != null) return true

    // The message goes in with the default neuImChat of false, together with its download entry.
    db.imBlock {
        ablage.setzeNachricht(
            empfangeneNachricht(nachricht, ChatKind.Direct, empfang.sequence),
        )
        db.merkeDownload(nachricht.media)
        // Eigene Kinder in diesem Gespräch, die nicht selbst gesendet haben, bekommen eine Prüfung.
        kontakte.filter { it.chatId == nachricht.chatId }.forEach { kontakt ->
            val kind = ablage.kind(kontakt.childAccountId) ?: return@forEach
            // The child who sent the file gets no review of it.
            if (kind.profiles.any { it.identityId == empfang.absenderKennung }) return@forEach
            // Both flags are false here because the sender is neither an adult guardian of the
            // child nor the child itself, unlike the group case where they are computed.
            if (!Medienkontrolle.wartetEingehend(kind.rules.mediaControl, false, false)) return@forEach
            legeEingehendAn(kind, nachricht, ChatKind.Direct, empfang)
        }
    }
    return true
}

/**
 * A sender is known when it is among a contact's peerProfileIds, or is a profile of that contact's
 * child; one match in any contact is enough. It takes the core as a parameter to reach ablage.
 */
private fun absenderBekannt(kontakte: List<Kinderkontakt>, kennung: String, kern: GuardKern): Boolean =
    kontakte.any { kontakt ->
        kennung in kontakt.peerProfileIds ||
            kern.ablage.kind(kontakt.childAccountId)?.profiles
                ?.any { it.identityId == kennung } == true
    }

/** Übernimmt den Prüfstand, den die Gegenseite zu einer Datei eines eigenen Kindes meldet. */
internal fun GuardKern.spiegelPruefstand(empfang: Empfang, stand: Nutzlast.MediaReviewState): Boolean {
    // Returns false only when the group has no child contacts. An unknown or non-media message, or
    // a sender who is not one of the child's profiles, ends with true.
    val kontakte = ablage.kinderkontakteZuGruppe(empfang.gruppe)
    if (kontakte.isEmpty()) return false
    val nachricht = ablage.nachricht(stand.chatId, stand.messageId) ?: return true
    if (!nachricht.istMedien) return true
    // The child is found by the message's sender among the profiles of the children behind these
    // contacts.
    val kind = kontakte.mapNotNull { ablage.kind(it.childAccountId) }
        .firstOrNull { k -> k.profiles.any { it.identityId == nachricht.senderIdentityId } }
        ?: return true
    val absender = empfang.absenderKennung
    // pruefstandGilt weighs the reporting sender against that child's profile ids before the state
    // is taken over.
    if (!Medienkontrolle.pruefstandGilt(absender, kind.profiles.map { it.identityId })) return true
    uebernimmPeerStand(nachricht, stand.state)
    return true
}

/**
 * peerStand merges the stored peer review with the reported state, and the message is written only
 * when the result differs.
 */
private fun GuardKern.uebernimmPeerStand(nachricht: Message, stand: ReviewState) {
    val neu = Medienkontrolle.peerStand(nachricht.peerReview, stand)
    if (neu != nachricht.peerReview) {
        ablage.setzeNachricht(nachricht.copy(peerReview = neu))
    }
}

/**
 * Sends each queued review state to its group. An entry for a group the postfach no longer knows
 * is dropped, and one whose group has an open preparation is kept for a later call.
 */
internal fun GuardKern.sendeWartendePruefstaende() {
    if (!offen.get()) return
    for (eintrag in db.offenePruefstaende()) {
        // Ein Stand für eine Gruppe, die das Postfach nicht mehr kennt, wird verworfen.
        if (!postfach.kenntGruppe(eintrag.groupId)) { db.erledigePruefstand(eintrag); continue }
        if (ablage.hatVorbereitungFuer(eintrag.groupId)) continue
        val ergebnis = postfach.sende(
            groupId = eintrag.groupId,
            nutzlast = Nutzlast.MediaReviewState(eintrag.chatId, eintrag.messageId, eintrag.state),
        )
        // An entry is removed whenever the outcome counts as Erledigt and stays queued otherwise.
        // Only an actual Erfolg also updates the local peer review, and only for a message sent by
        // one of the own children.
        if (ergebnis.auftragsausgang() == Auftragsausgang.Erledigt) {
            db.erledigePruefstand(eintrag)
            if (ergebnis is ApiErgebnis.Erfolg) {
                ablage.nachricht(eintrag.chatId, eintrag.messageId)?.let { nachricht ->
                    if (ablage.kinder().any { k -> k.profiles.any { it.identityId == nachricht.senderIdentityId } }) {
                        uebernimmPeerStand(nachricht, eintrag.state)
                    }
                }
            }
        }
    }
}

/** Empfängt Medien aus einer Gruppe und legt für die eigenen Kinder darin Prüfungen an. */
internal fun GuardKern.empfangeGruppenmedien(
    gruppe: ChatGroup,
    empfang: Empfang,
    nachricht: Nutzlast.MediaMessage,
) {
    // Only GroupMedia counts, and only when the payload sender matches the envelope and the
    // payload chatId is this group's id.
    if (empfang.zweck != Zweck.GroupMedia) return
    if (nachricht.senderIdentityId != empfang.absenderKennung ||
        nachricht.chatId != gruppe.id
    ) {
        return
    }
    // A repeat of a stored message is dropped before anything is written.
    if (ablage.nachricht(gruppe.id, nachricht.messageId) != null) return
    val neu = neuImChat(gruppe.id, gruppe.isOwnMember, empfang.absenderKennung)
    db.imBlock {
        // A display name, when present, is remembered for this sender in this group. freigabekarte
        // later reads it as the sender name.
        nachricht.senderDisplayName?.let {
            ablage.merkeGruppenAbsender(gruppe.id, empfang.absenderKennung, it)
        }
        ablage.setzeNachricht(
            empfangeneNachricht(
                nachricht = nachricht,
                chatKind = ChatKind.Group,
                sequence = empfang.sequence,
                neuImChat = neu,
            ),
        )
        db.merkeDownload(nachricht.media)
        // Each own child in the group is checked. eigentuemer is set when the sender is one of its
        // active guardians, and sender when it is one of its profiles. wartetEingehend decides
        // from the child's mediaControl and both flags whether a review is needed.
        gruppe.ownChildIds.mapNotNull { ablage.kind(it) }.forEach { kind ->
            val eigentuemer = kind.aktiveGuardians.any { it.identityId == empfang.absenderKennung }
            val sender = kind.profiles.any { it.identityId == empfang.absenderKennung }
            if (Medienkontrolle.wartetEingehend(kind.rules.mediaControl, eigentuemer, sender)) {
                legeEingehendAn(kind, nachricht, ChatKind.Group, empfang)
            }
        }
    }
}

/** Legt für ein Kind die Prüfung einer eingehenden Datei an. */
private fun GuardKern.legeEingehendAn(
    kind: Child,
    nachricht: Nutzlast.MediaMessage,
    chatKind: ChatKind,
    empfang: Empfang,
) {
    // neueFreigabe is raised only when legeAn reports a newly created review, so duplicates stay
    // silent.
    if (ablage.pruefungen.legeAn(
            MediaReview(
                messageId = nachricht.messageId,
                childAccountId = kind.id,
                chatId = nachricht.chatId,
                chatKind = chatKind,
                direction = ReviewDirection.Incoming,
                state = ReviewState.Waiting,
                openedAt = empfang.angenommenAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
                decidedByIdentityId = null,
                decidedByDisplayName = null,
                decidedAt = null,
                decisionCount = 0,
                senderIdentityId = nachricht.senderIdentityId,
                kind = nachricht.kind,
                media = nachricht.media,
                mediaAvailability = MediaAvailability.Loading,
                createdAt = nachricht.createdAt,
            ),
        )
    ) {
        neueFreigabe.set(true)
    }
}

/**
 * Builds a Sent message with the envelope's sequence and availability Loading, which holds until
 * the download is done. neuImChat defaults to false.
 */
private fun empfangeneNachricht(
    nachricht: Nutzlast.MediaMessage,
    chatKind: ChatKind,
    sequence: Long,
    neuImChat: Boolean = false,
): Message =
    Message(
        id = nachricht.messageId,
        chatId = nachricht.chatId,
        chatKind = chatKind,
        senderIdentityId = nachricht.senderIdentityId,
        senderRole = nachricht.senderRole,
        sentAt = nachricht.sentAt,
        text = "",
        state = MessageState.Sent,
        deliveredAt = null,
        acceptedSequence = sequence,
        kind = nachricht.kind,
        media = nachricht.media,
        mediaAvailability = MediaAvailability.Loading,
        createdAt = nachricht.createdAt,
        inChatAngelegt = neuImChat,
    )

// --- Die Freigabe-Übersicht --------------------------------------------------------------------

/** Was auf eine Antwort des Erwachsenen wartet, quer über alle Kinder. */
fun GuardKern.wartendeFreigaben(): List<Freigabekarte> {
    // Reviews whose child is not in ablage are dropped by the mapNotNull lookup.
    if (!offen.get()) return emptyList()
    val kinder = ablage.kinder().associateBy { it.id }
    return ablage.pruefungen.wartende(kinder.keys)
        .mapNotNull { pruefung -> kinder[pruefung.childAccountId]?.let { freigabekarte(pruefung, it) } }
}

/** Die Anzahl der wartenden Freigaben über alle Kinder. */
fun GuardKern.anzahlWartenderFreigaben(): Int =
    if (offen.get()) ablage.pruefungen.anzahlWartend(ablage.kinder().map { it.id }) else 0

/** Die Freigabekarte einer abgelehnten Datei. */
fun GuardKern.abgelehnteZuEintrag(messageId: String, kindId: String): Freigabekarte? {
    // Returns null unless the review exists and is Rejected, or when its child is unknown.
    if (!offen.get()) return null
    val pruefung = ablage.pruefungen.pruefung(messageId, kindId)
    if (pruefung == null || pruefung.state != ReviewState.Rejected) return null
    return ablage.kind(kindId)?.let { freigabekarte(pruefung, it) }
}

/** Die Prüfungen zu einer Nachricht, soweit ihr Kind bekannt ist. */
fun GuardKern.pruefungenZu(messageId: String): List<MediaReview> =
    if (offen.get()) ablage.pruefungen.pruefungenZu(messageId).filter { ablage.kind(it.childAccountId) != null }
    else emptyList()

/**
 * Builds the card's names. A group review uses the group's name, and other reviews use the
 * peerName of this child's contact in the chat, or "" when there is none.
 */
private fun GuardKern.freigabekarte(pruefung: MediaReview, kind: Child): Freigabekarte {
    val gruppe = if (pruefung.chatKind == ChatKind.Group) ablage.gruppe(pruefung.chatId) else null
    val gegenstelle = if (gruppe == null) {
        ablage.kinderkontakteZuChat(pruefung.chatId)
            .firstOrNull { it.childAccountId == kind.id }?.peerName ?: ""
    } else {
        ""
    }

    // The sender is the child for outgoing files, the group member for group files, and otherwise
    // the contact. hatEntwurf shows that a decision for this review is still queued.
    return Freigabekarte(
        pruefung = pruefung,
        kindName = kind.name,
        absenderName = when {
            pruefung.direction == ReviewDirection.Outgoing -> kind.name
            gruppe != null -> gruppenabsenderName(gruppe, pruefung.senderIdentityId)
            else -> gegenstelle
        },
        zielName = gruppe?.name ?: gegenstelle,
        gruppenName = gruppe?.name,
        hatEntwurf = ablage.pruefungen.ausstehend(pruefung.messageId, pruefung.childAccountId) != null,
    )
}

/**
 * Yields "" when the chat view or the sender's name is missing.
 */
private fun GuardKern.gruppenabsenderName(gruppe: ChatGroup, kennung: String): String =
    chat(gruppe.id)?.absenderNamen?.get(kennung).orEmpty()

// --- Der Entscheid -----------------------------------------------------------------------------

/** Die Datei ist erst freigebbar, wenn ihre Bytes da sind. */
fun GuardKern.medienEntscheiden(messageId: String, kindId: String, freigeben: Boolean): Handlung<Unit> {
    // Checks in order: closed core, unknown review, already approved, ended. Rejecting an already
    // rejected file succeeds without doing anything, while approving one is allowed.
    if (!offen.get()) return Handlung.Abgelehnt("Garvadex Guard ist geschlossen.")
    val pruefung = ablage.pruefungen.pruefung(messageId, kindId)
        ?: return Handlung.Abgelehnt("Diese Datei wartet nicht auf Freigabe.")
    if (pruefung.state == ReviewState.Approved) return Handlung.Abgelehnt("Diese Datei ist schon freigegeben.")
    if (pruefung.state == ReviewState.Ended) return Handlung.Abgelehnt("Diese Datei wird nicht mehr gesendet.")
    if (!freigeben && pruefung.state == ReviewState.Rejected) return Handlung.Erledigt(Unit)
    // Only approval needs the bytes. Rejecting works while the file is still Loading.
    if (freigeben && pruefung.mediaAvailability != MediaAvailability.Available) {
        return Handlung.Abgelehnt("Die Datei ist noch nicht geladen.")
    }
    // When a decision is already queued, the new one is not stored and the queued one keeps its
    // place.
    if (ablage.pruefungen.ausstehend(messageId, kindId) != null) return Handlung.Erledigt(Unit)
    val eintrag = AusstehendeEntscheidung(
        messageId = messageId,
        childAccountId = kindId,
        decision = if (freigeben) ReviewState.Approved else ReviewState.Rejected,
        decidedAt = System.currentTimeMillis(),
        submissionId = null,
    )
    // Queued with no submissionId first, so a failed send leaves an entry that
    // sendeWartendeEntscheidungen retries.
    ablage.pruefungen.merkeAusstehend(eintrag)
    return entscheidungSenden(eintrag)
}

/**
 * Retries every queued decision. Each call takes the lock separately, so the entries go out one
 * after another.
 */
internal fun GuardKern.sendeWartendeEntscheidungen() {
    if (!offen.get()) return
    ablage.pruefungen.ausstehend().forEach { entscheidungSenden(it) }
}

/** Sendet eine Entscheidung; es wird immer nur eine zur Zeit gesendet. */
private fun GuardKern.entscheidungSenden(eintrag: AusstehendeEntscheidung): Handlung<Unit> =
    synchronized(this) { entscheidungSendenGesperrt(eintrag) }

/**
 * Runs under the lock on the core. A review or child that no longer exists drops the queued entry.
 */
private fun GuardKern.entscheidungSendenGesperrt(eintrag: AusstehendeEntscheidung): Handlung<Unit> {
    val pruefung = ablage.pruefungen.pruefung(eintrag.messageId, eintrag.childAccountId)
    val kind = ablage.kind(eintrag.childAccountId)
    if (pruefung == null || kind == null) {
        ablage.pruefungen.erledigeAusstehend(eintrag.messageId, eintrag.childAccountId)
        return Handlung.Abgelehnt("Diese Datei gibt es nicht mehr.")
    }
    // An open preparation for the supervision group reports Erledigt but keeps the entry for
    // later.
    if (ablage.hatVorbereitungFuer(kind.supervisionGroupId)) return Handlung.Erledigt(Unit)
    // Eine schon abgeschickte Einreichung wird zuerst geklärt.
    val submissionId = eintrag.submissionId
    // A known submission is checked first. An acceptance applies the decision and acknowledges it.
    // An Erfolg with null means it never arrived and falls through to a new send, and any other
    // result keeps the entry for a later try.
    if (submissionId != null) {
        when (val ergebnis = postfach.einreichungGeklaert(submissionId)) {
            is ApiErgebnis.Erfolg -> {
                val annahme = ergebnis.wert
                if (annahme != null) {
                    uebernimmEigeneEntscheidung(eintrag, pruefung, kind, annahme.angenommenAt)
                    postfach.einreichungBestaetigen(submissionId)
                    return Handlung.Erledigt(Unit)
                }
            }
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> return Handlung.KeineVerbindung
        }
    }
    // A review that ended meanwhile drops the entry instead of sending.
    if (pruefung.state == ReviewState.Ended) {
        ablage.pruefungen.erledigeAusstehend(eintrag.messageId, eintrag.childAccountId)
        return Handlung.Abgelehnt("Diese Datei wird nicht mehr gesendet.")
    }
    // The new submission id is stored before sending, so a lost answer can be checked on the next
    // call.
    val einreichung = Hex.neueKennzeichnung()
    ablage.pruefungen.merkeAusstehend(eintrag.copy(submissionId = einreichung))
    val nutzlast = Nutzlast.MediaDecision(
        messageId = eintrag.messageId,
        chatId = pruefung.chatId,
        direction = pruefung.direction,
        decision = eintrag.decision,
        decidedAt = eintrag.decidedAt,
    )
    val ergebnis = postfach.sende(
        groupId = kind.supervisionGroupId,
        nutzlast = nutzlast,
        einreichung = einreichung,
    )
    return when (ergebnis) {
        is ApiErgebnis.Erfolg -> {
            uebernimmEigeneEntscheidung(eintrag, pruefung, kind, ergebnis.wert.angenommenAt)
            postfach.einreichungBestaetigen(einreichung)
            Handlung.Erledigt(Unit)
        }
        is ApiErgebnis.Abgelehnt -> {
            // Any rejection clears the submission id. A 403 also drops the entry and returns the
            // server's message. A 409 calls abholen, and all other statuses keep the entry for
            // another send.
            ablage.pruefungen.merkeAusstehend(eintrag.copy(submissionId = null))
            when (ergebnis.status) {
                403 -> {
                    ablage.pruefungen.erledigeAusstehend(eintrag.messageId, eintrag.childAccountId)
                    Handlung.Abgelehnt(ergebnis.meldung)
                }
                409 -> {
                    abholen()
                    Handlung.KeineVerbindung
                }
                else -> Handlung.KeineVerbindung
            }
        }
        is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
    }
}

/**
 * Applies an accepted own decision. It merges the decision into the review and, for incoming
 * direct files, queues the merged state for the child's conversation. It then records a feed
 * entry, removes the queued decision and flushes feed entries, review states and notifications.
 */
private fun GuardKern.uebernimmEigeneEntscheidung(
    eintrag: AusstehendeEntscheidung,
    pruefung: MediaReview,
    kind: Child,
    angenommenAt: Long,
) {
    val self = self()
    // Nur bei eingehenden Direktmedien geht der Prüfstand an das Gespräch des Kindes zurück.
    val gruppeId = if (pruefung.direction == ReviewDirection.Incoming && pruefung.chatKind == ChatKind.Direct) {
        ablage.kinderkontakteZuChat(pruefung.chatId).firstOrNull { it.childAccountId == kind.id }?.groupId
    } else {
        null
    }
    // The count and the queued review state are written in one db.imBlock call. The state is
    // computed from the same merge, and only Approved or Rejected is queued.
    val anzahl = db.imBlock {
        val gezaehlt = uebernimmEntscheidung(
            pruefung = pruefung,
            entscheidung = eintrag.decision,
            kennung = self.identityId,
            name = self.displayName,
            at = angenommenAt.takeIf { it > 0 } ?: eintrag.decidedAt,
        )
        val stand = Medienkontrolle.zusammenfuehren(pruefung.state, eintrag.decision)
        if (gruppeId != null && (stand == ReviewState.Approved || stand == ReviewState.Rejected)) {
            db.merkePruefstand(OffenerPruefstand(pruefung.chatId, pruefung.messageId, gruppeId, stand))
        }
        gezaehlt
    }
    // The card is built from the review as it was read before this update. It supplies the
    // peerName, which is the group name first, then the target for outgoing files and the sender
    // for incoming ones.
    val karte = freigabekarte(pruefung, kind)
    // The key joins message, child and count, for example "m1:k7:2" for the second decision. Each
    // counted decision therefore gets its own feed entry.
    feedVormerken(
        kind,
        "${pruefung.messageId}:${kind.id}:$anzahl",
        if (eintrag.decision == ReviewState.Approved) "MediaApproved" else "MediaRejected",
        null,
        mapOf(
            "messageId" to pruefung.messageId,
            "chatId" to pruefung.chatId,
            "chatKind" to pruefung.chatKind.name,
            "mediaKind" to pruefung.kind.name,
            "direction" to pruefung.direction.name,
            "peerName" to (
                karte.gruppenName
                    ?: if (pruefung.direction == ReviewDirection.Outgoing) karte.zielName else karte.absenderName
                ),
            "previousState" to pruefung.state.name,
        ),
    )
    // The queued decision is removed only after the feed entry is recorded. Only then are waiting
    // feed entries and review states sent and the user notified.
    ablage.pruefungen.erledigeAusstehend(eintrag.messageId, eintrag.childAccountId)
    sendeWartendeFeedEintraege()
    sendeWartendePruefstaende()
    benachrichtigen()
}
