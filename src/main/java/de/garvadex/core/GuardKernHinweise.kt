package de.garvadex.core

import de.garvadex.core.daten.Child
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten

// What GuardKern reports as new, and how the end of a contact or a group membership reaches the
// child's waiting media reviews.

/** Meldet an [GuardKern.beiBenachrichtigung], was seit der letzten Meldung neu ist. */
internal fun GuardKern.benachrichtigen() {
    // Without a receiver nothing counts as reported, so the news waits for one.
    val weiterreichen = beiBenachrichtigung ?: return
    synchronized(hinweisSperre) {
        val chats = synchronized(neuSeither) { neuSeither.toSet().also { neuSeither.clear() } }
        val meldung = GuardBenachrichtigungen(chats, neueFreigabe.getAndSet(false), feedNeuSeither.getAndSet(false))
        if (!meldung.neu) return
        zuletztGemeldet = meldung
        // An exception from the receiver is swallowed; the news counts as reported anyway.
        runCatching { weiterreichen(meldung) }
    }
}

/**
 * Ob eine empfangene Nachricht im Chat [chatId] als neu gilt: nur in einem eigenen Chat und nur,
 * wenn sie nicht von einem selbst kommt. Neue Chats merkt sich die nächste Meldung.
 */
internal fun GuardKern.neuImChat(chatId: String, imEigenenChat: Boolean, absenderKennung: String): Boolean {
    val neu = imEigenenChat && absenderKennung != self?.identityId
    if (neu) neuSeither += chatId
    return neu
}

/** Ein Feedeintrag gilt als neu, wenn ein anderer als man selbst gehandelt hat. */
internal fun GuardKern.neuImFeed(actorIdentityId: String): Boolean = actorIdentityId != self?.identityId

/**
 * Ein Kontakt des Kindes [kindId] ist im Vorgang [operationId] getrennt worden: die noch
 * wartenden Medienprüfungen seines Chats enden mit diesem Vorgang.
 */
internal fun GuardKern.kontaktDesKindesGetrennt(kindId: String, chatId: String, operationId: String) {
    ablage.pruefungen.beendeWartende(kindId, chatId, operationId)
}

/** Das Kontaktgespräch der Gruppe [gruppeId] ist getrennt: für jedes eigene Kind darin. */
internal fun GuardKern.gespraechGetrennt(gruppeId: String, operationId: String) {
    ablage.kinderkontakteZuGruppe(gruppeId).forEach {
        kontaktDesKindesGetrennt(it.eigenesKindId, it.chatId, operationId)
    }
}

/**
 * Eine Trennung aus dem Feed lokal nachziehen. Die Kennung eines Trennungsereignisses beginnt mit
 * der Kennung seines Vorgangs („vorgang:…“).
 */
internal fun GuardKern.trennungImFeed(kindId: String, eventId: String, contactId: String?) {
    val kontakt = ablage.kinderkontakte(kindId).firstOrNull { it.contactId == contactId } ?: return
    kontaktDesKindesGetrennt(kindId, kontakt.chatId, eventId.substringBefore(':'))
}

/** Die Mitgliedschaft in der Gruppe [gruppeId] endet; betrifft sie ein eigenes Kind, enden seine Prüfungen dort. */
internal fun GuardKern.mitgliedschaftDesKindesEndet(
    memberKind: GroupMemberKind,
    memberId: String,
    gruppeId: String,
    operationId: String,
) {
    if (memberKind != GroupMemberKind.Child || ablage.kind(memberId) == null) return
    ablage.pruefungen.beendeWartende(memberId, gruppeId, operationId)
}

/**
 * Ob ein Feedereignis, das das Kind aus einer Gruppe nimmt, belegt ist: die Gruppe muss die
 * Entfernung unter derselben Vorgangskennung gemeldet haben, für dieses Kind, diese Gruppe und
 * denselben Handelnden.
 */
internal fun GuardKern.entfernenBelegt(kind: Child, ereignis: Nutzlast.FeedEvent): Boolean {
    val beleg = ablage.beitritt.entferntBeleg(ereignis.eventId)?.let(Nutzlasten::lies) as? Nutzlast.GroupMemberRemoved
        ?: return false
    return beleg.memberKind == GroupMemberKind.Child && beleg.memberId == kind.id &&
        beleg.groupId == ereignis.details["groupId"] && beleg.actorIdentityId == ereignis.actorIdentityId
}
