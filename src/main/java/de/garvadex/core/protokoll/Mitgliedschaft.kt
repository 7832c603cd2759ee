/*
 * Checks that a GroupMemberRemoved was signed by the actor it names, by rebuilding the signed text
 * from the message's own fields.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur

/** Prüfung einer vom Handelnden unterschriebenen Entfernung eines Gruppenmitglieds. */
object Mitgliedschaft {

    /**
     * If the key cannot be turned into an identity, runCatching yields null, which never equals
     * the non-null actorIdentityId, so the check is false before any signature work.
     */
    fun echt(n: Nutzlast.GroupMemberRemoved): Boolean =
        runCatching { garvadexKennungAusSchluessel(n.actorSigningPublicKey) }.getOrNull() == n.actorIdentityId &&
            garvadexPruefeSignatur(
                n.actorSigningPublicKey,
                buildString {
                    append("garvadex/group-member-removed/v1\n")
                    feld(n.operationId)
                    feld(n.groupId)
                    feld(n.memberKind.name)
                    feld(n.memberId)
                    feld(n.memberDisplayName)
                    feld(n.actorIdentityId)
                    feld(n.actorDisplayName)
                }.encodeToByteArray(),
                n.signature,
            )

    /**
     * Length, colon, value and newline per field keep field borders fixed: "ab","c" gives
     * "2:ab\n1:c\n" and "a","bc" gives "1:a\n2:bc\n".
     */
    private fun StringBuilder.feld(wert: String): StringBuilder =
        append(wert.length).append(':').append(wert).append('\n')
}
