package de.garvadex.child

import android.widget.LinearLayout

import de.garvadex.core.Handlung
import de.garvadex.core.KindSitzung
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.Message
import de.garvadex.core.ui.Chatrahmen

import kotlin.jvm.internal.Ref

/**
 * Sendet eine Gruppennachricht und baut danach die Ansicht neu auf.
 *
 * @param gruppeId Diese Gruppe empfaengt die Nachricht.
 * @param text Diese Nachricht wird verschickt.
 * @param fertig Erfaehrt, ob das Senden geklappt hat.
 * @param rahmen Dieser Rahmen wird nach erfolgreichem Senden nach unten gescrollt.
 * @param gezeigteTexte Diese Nachrichten stehen bereits im Verlauf.
 * @param gezeigteEreignisse Diese Verlaufszeilen stehen bereits im Verlauf.
 */
internal suspend fun MainActivity.gruppenNachrichtSenden(
    sitzung: KindSitzung,
    gruppeId: String,
    text: String,
    fertig: (Boolean) -> Unit,
    rahmen: Chatrahmen,
    gezeigteTexte: Ref.ObjectRef<List<Message>>,
    gezeigteEreignisse: Ref.ObjectRef<List<GroupHistoryEvent>>,
    verlauf: LinearLayout,
) {
    // Groups use the same send call as single chats, with the group id in place of the chat id.
    val handlung = sitzung.nachrichtSenden(gruppeId, text)
    imVordergrund {
        // Only a rejection counts as failure; any other result is reported as success.
        if (handlung is Handlung.Abgelehnt) {
            melde(handlung.meldung)
            fertig(false)
        } else {
            fertig(true)
            gruppenAnsichtFuelleVerlauf(
                sitzung, gruppeId, gezeigteTexte, gezeigteEreignisse, verlauf, this,
            )
            // Scrolling follows the rebuild so the new rows are already in place.
            rahmen.nachUnten()
        }
    }
}
