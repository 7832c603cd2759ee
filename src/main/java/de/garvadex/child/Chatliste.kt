/*
 * Builds the list of chats. Guardian chats, child contacts and groups each become an entry paired
 * with the time of their last message. The entries are sorted newest first and drawn as cards with
 * a letter circle, a second line and an unread badge. Tapping a card opens the group view for
 * groups and the chat screen otherwise.
 */
package de.garvadex.child

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.garvadex.core.KindSitzung

/** Die Chats des Profils, der neueste zuerst, mit der Zahl ungelesener Nachrichten. */
internal fun MainActivity.chatliste(sitzung: KindSitzung): View {
    // These are the unread counts by chat id. A chat missing from the map counts as 0 and gets no
    // badge.
    val neu = sitzung.neueJeChat()
    val eintraege = mutableListOf<Pair<Long, Listeneintrag>>()
    fun eintrag(art: Chatart, chatId: String, name: String, kennung: String, beendet: Boolean, endeText: Int) {
        val letzte = sitzung.nachrichten(chatId).lastOrNull()
        // An ended chat says so in place of its last message.
        val zweite = when {
            beendet -> getString(endeText)
            letzte != null -> vorschau(letzte)
            else -> getString(R.string.chat_leer)
        }
        // A chat without messages sorts with time 0, so it lands at the end. `zustand` marks ended
        // or empty chats, whose second line is then coloured as an accent.
        eintraege += (letzte?.sentAt ?: 0L) to Listeneintrag(
            art, chatId, name.ifBlank { getString(R.string.kontakt_name_fehlt) }, zweite,
            zustand = beendet || letzte == null, kennung = kennung, beendet = beendet,
            ohneName = name.isBlank(), neu = neu[chatId] ?: 0,
        )
    }
    sitzung.guardians().forEach {
        eintrag(Chatart.GUARDIAN, it.chatId, it.displayName, it.identityId, it.beendet, R.string.guardian_geloest_liste)
    }
    sitzung.kontakte().forEach {
        // A contact counts as ended when it is not connected or has left the nest. The nest text
        // takes precedence over the separation text.
        val beendet = !it.verbunden || it.nestVerlassen
        eintrag(Chatart.KIND, it.chatId, it.peerName, it.peerChildId, beendet,
            if (it.nestVerlassen) R.string.nest_liste_kontakt else R.string.kontakt_getrennt)
    }
    sitzung.gruppen().forEach {
        // A null or blank group name falls back to the generic group word. The group id serves as
        // both chat id and colour key.
        eintrag(Chatart.GRUPPE, it.id, it.name?.ifBlank { null } ?: getString(R.string.gruppe), it.id, it.beendet,
            R.string.gruppe_beendet_liste)
    }

    val w = spalte()
    w.addView(titel(getString(R.string.tab_chats)))
    if (eintraege.isEmpty()) w.addView(mitAbstand(fliesstext(getString(R.string.chatliste_leer), Farbe.GEDAEMPFT), oben = 20))
    eintraege.sortedByDescending { it.first }.forEachIndexed { i, (_, e) ->
        val karte = listenKarte(buchstabenKreis(e.titel, e.kennung, 48), e.titel, e.zweite, innenabstand = 14) {
            zeige(if (e.art == Chatart.GRUPPE) gruppenAnsicht(this, e.chatId) else chat(this, e.chatId), Tab.Chats)
        }
        // This relies on the layout from listenKarte: child 1 is the text column, and its child 1
        // is the subtitle. The subtitle always exists here because `zweite` is never null.
        if (e.zustand) ((karte.getChildAt(1) as LinearLayout).getChildAt(1) as TextView).setTextColor(Farbe.AKZENT_TEXT)
        if (e.neu > 0) karte.addView(TextView(this).apply {
            text = getString(R.string.zaehlmarke_neu, e.neu)
            gravity = Gravity.CENTER
            setTextColor(Farbe.AUF_AKZENT)
            background = rund(Farbe.AKZENT, 10)
            setPadding(dp(8), dp(2), dp(8), dp(2))
        })
        // The first card gets 20 dp above it and every later card gets 10.
        w.addView(mitAbstand(karte, oben = if (i == 0) 20 else 10))
    }
    return w
}
