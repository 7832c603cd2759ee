package de.garvadex.child

import android.widget.LinearLayout

import de.garvadex.core.Handlung
import de.garvadex.core.KindSitzung
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.Message
import de.garvadex.core.ui.Chatrahmen

import kotlin.jvm.internal.Ref

/**
 * Sendet eine Nachricht in einem Chat und baut danach den Verlauf neu auf.
 *
 * @param chatId In diesen Chat geht die Nachricht.
 * @param text Diese Nachricht wird verschickt.
 * @param fertig Erfaehrt, ob das Senden geklappt hat.
 * @param rahmen Dieser Rahmen wird nach erfolgreichem Senden nach unten gescrollt.
 * @param gezeigt Diese Nachrichten stehen bereits im Verlauf.
 */
internal suspend fun MainActivity.sendeChatNachricht(
    sitzung: KindSitzung,
    chatId: String,
    text: String,
    fertig: (Boolean) -> Unit,
    rahmen: Chatrahmen,
    gezeigt: Ref.ObjectRef<List<Message>>,
    verlauf: LinearLayout,
    guardian: GuardianContact?,
    kontakt: Kinderkontakt?,
    partner: String,
    eigeneKennung: String,
    zumChat: () -> Unit,
) {
    // The send runs in the calling coroutine; only the result handling below switches to the
    // foreground.
    val handlung = sitzung.nachrichtSenden(chatId, text)
    imVordergrund {
        // Only a rejection counts as failure; every other result reports success and rebuilds the
        // history.
        if (handlung is Handlung.Abgelehnt) {
            melde(handlung.meldung)
            fertig(false)
        } else {
            fertig(true)
            chatFuelleVerlauf(
                gezeigt, verlauf, guardian, sitzung, chatId, this, kontakt,
                partner, eigeneKennung, zumChat, sitzung.nachrichten(chatId),
            )
            // Scrolls only after the rebuild, so the bottom it reaches includes the new rows.
            rahmen.nachUnten()
        }
    }
}
