package de.garvadex.core.daten

import de.garvadex.core.protokoll.Nutzlast

/**
 * Die Namen in einer Gruppe nach bestem Wissen: der eigene Name zuerst, dann der zuletzt von einem
 * Absender gehörte, dann der in der Gruppe gespeicherte.
 */
class Gruppennamen private constructor(
    private val gruppe: ChatGroup,
    private val eigene: Map<String, String>,
    private val absender: Map<String, String>,
) {
    private fun gespeichert(id: String): String? =
        (gruppe.groupGuardians.firstOrNull { it.identityId == id }?.displayName
            ?: gruppe.members.firstOrNull { it.memberId == id }?.displayName)?.ifBlank { null }

    private fun name(id: String): String? = eigene[id] ?: absender[id]?.ifBlank { null } ?: gespeichert(id)

    /** Der Name einer Kindvertretung oder eines Guardians der Gruppe. */
    fun guardian(identityId: String): String? = name(identityId)

    /** Ergänzt fehlende Namen eines Ereignisses; gespeicherte Namen (etwa der alte bei einer Umbenennung) bleiben. */
    fun ereignis(ereignis: GroupHistoryEvent): GroupHistoryEvent = ereignis.copy(
        displayName = ereignis.displayName.ifBlank { name(ereignis.memberId).orEmpty() },
        actorDisplayName = ereignis.actorDisplayName?.ifBlank { null }
            ?: ereignis.actorIdentityId?.let { name(it) },
    )

    fun ereignisse(ereignisse: List<GroupHistoryEvent>): List<GroupHistoryEvent> = ereignisse.map(::ereignis)

    /** Die aktiven Mitglieder mit Namen für einen Gruppenstand. */
    fun mitgliedAngaben(gruppe: ChatGroup): List<Nutzlast.MitgliedAngabe> = gruppe.aktiveMitglieder.map {
        Nutzlast.MitgliedAngabe(it.memberKind, it.memberId, it.displayName.ifBlank { name(it.memberId).orEmpty() })
    }

    fun gruppenGuardians(guardians: List<GroupGuardian>): List<GroupGuardian> =
        guardians.map { it.copy(displayName = eigene[it.identityId] ?: it.displayName.ifBlank { name(it.identityId).orEmpty() }) }

    /** Alle bekannten Namen je Identität, ergänzt um [weitere] (etwa die Profile eigener Kinder). */
    fun absenderNamen(weitere: Map<String, String>): Map<String, String> =
        gruppe.members.filter { it.memberKind == GroupMemberKind.Guardian && it.displayName.isNotBlank() }
            .associate { it.memberId to it.displayName } +
            gruppe.groupGuardians.filter { it.displayName.isNotBlank() }.associate { it.identityId to it.displayName } +
            absender.filterValues { it.isNotBlank() } + weitere + eigene

    companion object {
        fun fuer(gruppe: ChatGroup, eigene: Map<String, String>, absender: Map<String, String>): Gruppennamen =
            Gruppennamen(gruppe, eigene, absender)
    }
}

/** Wohin ein Guardian seinen neuen Anzeigenamen meldet und was daraus in der Gruppenhistorie wird. */
object Namensmeldung {
    /** Ein Ziel: eine Chatgruppe ([chatGruppe]) oder die Aufsichtsgruppe eines Kindes. */
    data class Ziel(val groupId: String, val chatGruppe: Boolean)

    /**
     * Chatgruppen, in denen man Mitglied oder Kindvertretung ist und die weder beendet noch
     * gelöscht sind, dazu die Aufsichtsgruppen der Kinder mit gekoppeltem Gerät.
     */
    fun ziele(gruppen: List<ChatGroup>, kinder: List<Child>, istGeloescht: (String) -> Boolean): List<Ziel> =
        gruppen.filter { (it.isOwnMember || it.isOwnGroupGuardian) && !it.beendet && !istGeloescht(it.id) }
            .map { Ziel(it.id, true) } +
            kinder.filter { it.hatProfil }.map { Ziel(it.supervisionGroupId, false) }

    /** Das Historienereignis "GuardianRenamed": mit altem Namen als Anzeige und neuem als [GroupHistoryEvent.newName]. */
    fun ereignis(
        meldung: Nutzlast.GuardianDisplayNameChanged,
        sequence: Long,
        itemIndex: Int,
        angenommenAt: Long,
    ): GroupHistoryEvent = GroupHistoryEvent(
        id = "${meldung.operationId}:${meldung.groupId}",
        groupId = meldung.groupId,
        kind = "GuardianRenamed",
        memberKind = GroupMemberKind.Guardian,
        memberId = meldung.identityId,
        displayName = meldung.previousDisplayName,
        occurredAt = angenommenAt.takeIf { it > 0 } ?: meldung.changedAt,
        order = 0,
        actorIdentityId = meldung.identityId,
        actorDisplayName = meldung.displayName,
        operationId = meldung.operationId,
        sequence = sequence,
        itemIndex = itemIndex,
        newName = meldung.displayName,
    )

    /** Gültig nur in ihrer eigenen Gruppe, vom Umbenannten selbst, mit Namen, von einem Guardian der Gruppe. */
    fun gueltig(gruppe: ChatGroup, empfangsGruppe: String, absender: String, meldung: Nutzlast.GuardianDisplayNameChanged): Boolean =
        meldung.groupId == empfangsGruppe && gruppe.id == empfangsGruppe && meldung.identityId == absender &&
            meldung.displayName.isNotBlank() &&
            (gruppe.members.any { it.memberKind == GroupMemberKind.Guardian && it.memberId == absender } ||
                gruppe.groupGuardians.any { it.identityId == absender })
}
