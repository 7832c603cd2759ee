package de.garvadex.core.protokoll

import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren

/** Signatur einer Änderung der Gruppendetails (Name, Gruppen-Guardians) durch den Handelnden. */
object GruppenStand {

    fun unterschreibe(
        operationId: String,
        groupId: String,
        change: String,
        detailsRevision: Long,
        name: String,
        groupGuardians: List<Nutzlast.GruppenGuardianAngabe>,
        subjectIdentityId: String?,
        actorIdentityId: String,
        actorDisplayName: String,
        geheimerSchluessel: ByteArray,
    ): ByteArray = garvadexSignieren(
        geheimerSchluessel,
        daten(operationId, groupId, change, detailsRevision, name, groupGuardians, subjectIdentityId, actorIdentityId, actorDisplayName),
    )

    /** Passt der Schlüssel zur Kennung des Handelnden, und hat er genau diese Änderung unterschrieben? */
    fun echt(n: Nutzlast.GroupDetailsChanged): Boolean =
        runCatching { garvadexKennungAusSchluessel(n.actorSigningPublicKey) }.getOrNull() == n.actorIdentityId &&
            garvadexPruefeSignatur(
                n.actorSigningPublicKey,
                daten(
                    n.operationId, n.groupId, n.change, n.detailsRevision, n.name, n.groupGuardians,
                    n.subjectIdentityId, n.actorIdentityId, n.actorDisplayName,
                ),
                n.signature,
            )

    // subjectDisplayName is not signed; the guardian list is signed in its order.
    private fun daten(
        operationId: String,
        groupId: String,
        change: String,
        detailsRevision: Long,
        name: String,
        groupGuardians: List<Nutzlast.GruppenGuardianAngabe>,
        subjectIdentityId: String?,
        actorIdentityId: String,
        actorDisplayName: String,
    ): ByteArray = buildString {
        append("garvadex/group-details/v1\n")
        feld(operationId)
        feld(groupId)
        feld(change)
        feld(detailsRevision.toString())
        feld(name)
        feld(groupGuardians.size.toString())
        groupGuardians.forEach { feld(it.identityId); feld(it.displayName) }
        // "-" for no subject and "+id" for one, so null and "" stay apart.
        feld(subjectIdentityId?.let { "+$it" } ?: "-")
        feld(actorIdentityId)
        feld(actorDisplayName)
    }.encodeToByteArray()

    private fun StringBuilder.feld(wert: String): StringBuilder =
        append(wert.length).append(':').append(wert).append('\n')
}
