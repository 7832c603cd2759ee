/*
 * Signs and verifies a guardian-left notice. unterschreibe serialises five fields through daten
 * and signs them. echt rebuilds the same bytes from a Nutzlast.GuardianLeft and checks the
 * signature against the public key carried in the notice itself. That key is only accepted if the
 * identity derived from it equals actorIdentityId, so a notice cannot name another guardian while
 * using its own key.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren

/** Signatur des Löse-Hinweises. Das Domänenpräfix trennt sie von Signaturen
 *  über andere Nachrichten. */
object Loesehinweis {

    fun unterschreibe(
        operationId: String,
        childAccountId: String,
        chatId: String,
        actorIdentityId: String,
        actorDisplayName: String,
        geheimerSchluessel: ByteArray,
    ): ByteArray =
        garvadexSignieren(
            geheimerSchluessel,
            daten(operationId, childAccountId, chatId, actorIdentityId, actorDisplayName),
        )

    /**
     * Hat der behauptete Handelnde diesen Löse-Hinweis wirklich unterschrieben?
     * Kennung muss zum Signierschlüssel passen und die Signatur muss stimmen.
     */
    fun echt(hinweis: Nutzlast.GuardianLeft): Boolean =
        runCatching { garvadexKennungAusSchluessel(hinweis.actorSigningPublicKey) }.getOrNull() == hinweis.actorIdentityId &&
            runCatching {
                // This runs only when the identity matches, because && short-circuits. An
                // exception from a malformed key or signature becomes false instead of
                // propagating.
                garvadexPruefeSignatur(
                    hinweis.actorSigningPublicKey,
                    daten(
                        hinweis.operationId,
                        hinweis.childAccountId,
                        hinweis.chatId,
                        hinweis.actorIdentityId,
                        hinweis.actorDisplayName,
                    ),
                    hinweis.signature,
                )
            }.getOrDefault(false)

    private fun daten(
        operationId: String,
        childAccountId: String,
        chatId: String,
        actorIdentityId: String,
        actorDisplayName: String,
    ): ByteArray = buildString {
        append("garvadex/guardian-left/v1\n")
        // Each field is written as length, colon, value, newline. So "ab","c" gives 2:ab\n1:c\n
        // and "a","bc" gives 1:a\n2:bc\n, and shifting a boundary between fields never yields
        // equal bytes.
        feld(operationId)
        feld(childAccountId)
        feld(chatId)
        feld(actorIdentityId)
        feld(actorDisplayName)
    }.encodeToByteArray()

    private fun StringBuilder.feld(wert: String): StringBuilder =
        append(wert.length).append(':').append(wert).append('\n')
}
