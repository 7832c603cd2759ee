/*
 * Signs and verifies a child-left-nest notice, using the same scheme as the guardian-left notice
 * but with four fields and no display name. unterschreibe signs what daten builds. echt rebuilds
 * those bytes from a Nutzlast.ChildLeftNestNotice and accepts it only if the identity derived from
 * the carried public key equals actorIdentityId and the signature verifies.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren

/** Signatur des Nest-Hinweises — wie [Loesehinweis], mit eigenem Domänenpräfix. */
object Nesthinweis {

    fun unterschreibe(
        operationId: String,
        childAccountId: String,
        chatId: String,
        actorIdentityId: String,
        geheimerSchluessel: ByteArray,
    ): ByteArray =
        garvadexSignieren(
            geheimerSchluessel,
            daten(operationId, childAccountId, chatId, actorIdentityId),
        )

    /**
     * Hat der behauptete Handelnde diesen Nest-Hinweis wirklich unterschrieben?
     * Gleiche Prüfung wie beim Löse-Hinweis: Kennung an den Schlüssel binden,
     * Signatur prüfen.
     */
    fun echt(hinweis: Nutzlast.ChildLeftNestNotice): Boolean =
        runCatching { garvadexKennungAusSchluessel(hinweis.actorSigningPublicKey) }.getOrNull() == hinweis.actorIdentityId &&
            runCatching {
                // Any exception during verification counts as a failed check.
                garvadexPruefeSignatur(
                    hinweis.actorSigningPublicKey,
                    daten(hinweis.operationId, hinweis.childAccountId, hinweis.chatId, hinweis.actorIdentityId),
                    hinweis.signature,
                )
            }.getOrDefault(false)

    private fun daten(
        operationId: String,
        childAccountId: String,
        chatId: String,
        actorIdentityId: String,
    ): ByteArray = buildString {
        // The separate prefix keeps these bytes distinct from bytes signed for other messages that
        // use the same field format.
        append("garvadex/child-left-nest/v1\n")
        feld(operationId)
        feld(childAccountId)
        feld(chatId)
        feld(actorIdentityId)
    }.encodeToByteArray()

    /**
     * The length is the UTF-16 character count of the value, not the UTF-8 byte count of the
     * encoded result.
     */
    private fun StringBuilder.feld(wert: String): StringBuilder =
        append(wert.length).append(':').append(wert).append('\n')
}
