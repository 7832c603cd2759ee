/*
 * Lists the guardians whose link has not ended and the connected children who have not left the
 * nest. Both become the same name, id and chat triple with a role string, guardians first. Tapping
 * a card opens that chat under the Chats tab.
 */
package de.garvadex.child

import android.view.View
import de.garvadex.core.KindSitzung

/** Die Kontakte: die Guardians und die verbundenen Kinder; ein Tipp öffnet den Chat. */
internal fun MainActivity.kontakte(sitzung: KindSitzung): View {
    val w = spalte()
    w.addView(titel(getString(R.string.tab_kontakte)))
    w.addView(mitAbstand(fliesstext(getString(R.string.kontakte_hinweis), Farbe.TEXT_LANG), oben = 8))
    val guardians = sitzung.guardians().filter { !it.beendet }
        .map { Triple(it.displayName, it.identityId, it.chatId) to R.string.kontakt_guardian }
    val kinder = sitzung.kontakte().filter { it.verbunden && !it.nestVerlassen }
        .map { Triple(it.peerName, it.peerChildId, it.chatId) to R.string.kontakt_kind }
    // With nobody to show, two hint lines stand in for the list.
    if (guardians.isEmpty() && kinder.isEmpty()) {
        w.addView(mitAbstand(fliesstext(getString(R.string.kontakte_leer), Farbe.TEXT), oben = 20))
        w.addView(fliesstext(getString(R.string.kontakte_leer_hinweis), Farbe.GEDAEMPFT))
    }
    (guardians + kinder).forEachIndexed { i, (kontakt, rolle) ->
        val (name, kennung, chatId) = kontakt
        val titel = name.ifBlank { getString(R.string.kontakt_name_fehlt) }
        // Blank names fall back to a placeholder; the first card gets 20 of top spacing and each
        // later one 10.
        w.addView(mitAbstand(listenKarte(buchstabenKreis(titel, kennung, 44), titel, getString(rolle), innenabstand = 14) {
            zeige(chat(this, chatId), Tab.Chats)
        }, oben = if (i == 0) 20 else 10))
    }
    return w
}
