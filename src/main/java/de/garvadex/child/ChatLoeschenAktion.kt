package de.garvadex.child

import de.garvadex.core.Handlung
import de.garvadex.core.KindSitzung

/** Loescht den Chat vom Geraet und kehrt danach in die Chatliste zurueck. */
internal suspend fun MainActivity.chatLoeschenAktion(sitzung: KindSitzung, chatId: String) {
    val handlung = sitzung.chatVomGeraetLoeschen(chatId)
    imVordergrund {
        // Only a completed deletion leaves the chat; a rejection or missing connection just shows
        // a message.
        when (handlung) {
            is Handlung.Erledigt -> oeffneTab(Tab.Chats)
            is Handlung.Abgelehnt -> melde(handlung.meldung)
            Handlung.KeineVerbindung -> melde(getString(R.string.keine_verbindung))
        }
    }
}
