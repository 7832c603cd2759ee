package de.garvadex.child

import de.garvadex.core.Handlung
import de.garvadex.core.KindSitzung
import de.garvadex.core.daten.ChatGroup

/** Loescht eine Gruppe vom Geraet und kehrt danach in die Chatliste zurueck. */
internal suspend fun MainActivity.gruppeLoeschenAktion(sitzung: KindSitzung, gruppe: ChatGroup) {
    val handlung = sitzung.gruppeVomGeraetLoeschen(gruppe.id)
    imVordergrund {
        // Only a completed deletion switches to the chat list; a rejection or missing connection
        // only shows a message.
        when (handlung) {
            is Handlung.Erledigt -> oeffneTab(Tab.Chats)
            is Handlung.Abgelehnt -> melde(handlung.meldung)
            Handlung.KeineVerbindung -> melde(getString(R.string.keine_verbindung))
        }
    }
}
