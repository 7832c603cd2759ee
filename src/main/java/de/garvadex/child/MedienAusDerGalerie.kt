package de.garvadex.child

import android.net.Uri
import android.view.View
import de.garvadex.core.medien.Galerieauswahl

/** Prüft die gewählten Galerie-Dateien und zeigt ihre Vorschau, solange die Ansicht noch aktuell ist. */
internal suspend fun ausDerGalerieAnzeigen(
    activity: MainActivity,
    uris: List<Uri>,
    ansicht: View,
    chatId: String,
    zumChat: () -> Unit
) {
    val liste = Galerieauswahl.pruefe(activity, uris)
    activity.imVordergrund {
        // Skips the preview if no file passed the check or another view has replaced this one in
        // the meantime.
        if (liste.isNotEmpty() && activity.aktuelleAnsicht === ansicht) {
            activity.zeige(galerieVorschau(activity, chatId, liste, zumChat))
        }
    }
}
