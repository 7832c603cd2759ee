package de.garvadex.child

import de.garvadex.core.KindSitzung

/**
 * Rechnet die neuen Nachrichten über alle Chats zusammen und zeigt die Summe an, solange die
 * Sitzung noch die angezeigte ist.
 */
internal class AktualisiereZaehlerAktion(private val offen: KindSitzung, private val activity: MainActivity) {
    suspend operator fun invoke() {
        val gesamt = offen.neueJeChat().values.sum()
        // Identity check: if the session changed during the count, the newer display must not be
        // overwritten.
        activity.imVordergrund { if (activity.sitzung === offen) activity.zaehlerAnzeigen(gesamt) }
    }
}
