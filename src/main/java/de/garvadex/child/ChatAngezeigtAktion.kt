package de.garvadex.child

import de.garvadex.core.KindSitzung

/** Meldet der Sitzung, dass der Chat angezeigt wurde. */
internal class ChatAngezeigtAktion(private val offen: KindSitzung, private val chatId: String) {
    suspend operator fun invoke() {
        // Unlike the display actions, this has no session identity check.
        offen.chatAngezeigt(chatId)
    }
}
