package de.garvadex.child

import android.view.View
import de.garvadex.core.KindSitzung

/**
 * Holt die Chats erneut ab und zeigt danach den zuletzt gewählten Tab neu — aber nur, solange die
 * Sitzung dieselbe ist und die Anzeige nicht schon durch eine andere als `vorher` ersetzt wurde.
 */
internal class ZeigeStandAktion(private val offen: KindSitzung, private val activity: MainActivity, private val vorher: View) {
    suspend operator fun invoke() {
        offen.abholen()
        activity.imVordergrund {
            // Both checks are needed: a newer session, or a view opened during the fetch, must not
            // be replaced.
            if (activity.sitzung === offen && activity.aktuelleAnsicht === vorher) {
                activity.zeige(activity.ansichtFuer(activity.letzterTab), activity.letzterTab)
            }
        }
    }
}
