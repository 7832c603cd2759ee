package de.garvadex.child

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import de.garvadex.core.KindSitzung
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.ui.Chatrahmen
import kotlin.jvm.internal.Ref

/** Ein Chat mit einem Guardian oder einem Kind: Verlauf, Schreiben, Löschen. */
internal fun chat(activity: MainActivity, chatId: String): View {
    val sitzung = activity.sitzung ?: return activity.spalte()
    val guardian = sitzung.guardianZuChat(chatId)
    val kontakt = sitzung.kontaktZuChat(chatId)
    val partner = guardian?.displayName ?: kontakt?.peerName.orEmpty()
    val eigeneKennung = sitzung.profil.identityId
    val gezeigt = Ref.ObjectRef<List<Message>>()
    val zumChat = { activity.zeige(chat(activity, chatId), Tab.Chats) }

    val w = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    w.addView(activity.chatkopf(partner.ifBlank { activity.getString(R.string.kontakt_name_fehlt) }) {
        activity.zeige(activity.bestaetigung(
            activity.getString(R.string.chat_loeschen_titel),
            listOf(activity.getString(R.string.chat_loeschen_folge_verlauf), activity.getString(R.string.chat_loeschen_folge_andere)),
            activity.getString(R.string.loeschen),
            zurueck = zumChat,
        ) { activity.imHintergrund { activity.chatLoeschenAktion(sitzung, chatId) } })
    })
    val verlauf = verlaufsspalte(activity)
    val rahmen = Chatrahmen(activity).apply { addView(verlauf) }
    w.addView(rahmen, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    chatFuelleVerlauf(
        gezeigt, verlauf, guardian, sitzung, chatId, activity, kontakt,
        partner, eigeneKennung, zumChat, sitzung.nachrichten(chatId),
    )
    // Only an open chat can be written to.
    if (guardian?.beendet == false || (kontakt != null && kontakt.verbunden && !kontakt.nestVerlassen)) {
        w.addView(activity.sendeleiste { text, fertig ->
            activity.imHintergrund {
                activity.sendeChatNachricht(
                    sitzung, chatId, text, fertig, rahmen, gezeigt, verlauf, guardian, kontakt,
                    partner, eigeneKennung, zumChat,
                )
            }
        })
    }
    rahmen.nachUnten()
    activity.imHintergrund {
        ChatAngezeigtAktion(sitzung, chatId)()
        AktualisiereZaehlerAktion(sitzung, activity)()
    }
    return w
}

/** Die Spalte, in der ein Verlauf steht. */
internal fun verlaufsspalte(activity: MainActivity) = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
}

/** Baut den Verlauf aus [nachrichten] neu, wenn er sich gegenüber dem gezeigten geändert hat. */
internal fun chatFuelleVerlauf(
    gezeigt: Ref.ObjectRef<List<Message>>,
    verlauf: LinearLayout,
    guardian: GuardianContact?,
    sitzung: KindSitzung,
    chatId: String,
    activity: MainActivity,
    kontakt: Kinderkontakt?,
    partner: String,
    eigeneKennung: String,
    zumChat: () -> Unit,
    nachrichten: List<Message>,
) {
    if (verlauf.childCount > 0 && gezeigt.element == nachrichten) return
    gezeigt.element = nachrichten
    verlauf.removeAllViews()
    if (nachrichten.isEmpty()) verlauf.addView(activity.fliesstext(activity.getString(R.string.chat_leer), Farbe.GEDAEMPFT))
    for (nachricht in nachrichten) {
        val eigen = nachricht.senderIdentityId == eigeneKennung
        verlauf.addView(blase(activity, blasenart(nachricht, eigen), activity.vorschau(nachricht),
            if (eigen) zustandText(activity, nachricht.state) else null))
    }
    // The footer says why an ended chat can no longer be written to.
    val fuss = when {
        guardian?.beendet == true -> R.string.guardian_geloest_fuss
        kontakt?.nestVerlassen == true -> R.string.nest_fuss_kontakt
        kontakt != null && !kontakt.verbunden -> R.string.kontakt_getrennt_fuss
        else -> null
    }
    fuss?.let { verlauf.addView(activity.mitAbstand(hinweisfeld(activity, activity.getString(it)), oben = 12)) }
}

internal fun blasenart(nachricht: Message, eigen: Boolean): Blasenart = when {
    !eigen -> Blasenart.FREMD
    nachricht.state == MessageState.Pending -> Blasenart.WARTEND
    nachricht.state == MessageState.NotSent -> Blasenart.NICHT_GESENDET
    else -> Blasenart.EIGEN
}

private fun zustandText(activity: MainActivity, zustand: MessageState): String = activity.getString(
    when (zustand) {
        MessageState.Pending -> R.string.zustand_pending
        MessageState.Delivered -> R.string.zustand_delivered
        MessageState.NotSent -> R.string.zustand_nicht_gesendet
        else -> R.string.zustand_sent
    }
)

/** Der Text einer Nachricht, für Medien deren Art. */
internal fun MainActivity.vorschau(nachricht: Message): String = when (nachricht.kind) {
    MessageKind.Text -> nachricht.text
    MessageKind.Image -> getString(R.string.medien_bild)
    MessageKind.Video -> getString(R.string.medien_video)
    MessageKind.Voice -> getString(R.string.medien_sprachnachricht)
}

/** Eine Sprechblase; eigene stehen rechts, fremde links mit ihrem [absender]. */
internal fun blase(activity: MainActivity, art: Blasenart, text: String, zustand: String?, absender: String? = null): View {
    val (grund, schrift) = when (art) {
        Blasenart.EIGEN -> Farbe.AKZENT to Farbe.AUF_AKZENT
        Blasenart.FREMD -> Farbe.KARTE to Farbe.TEXT
        Blasenart.WARTEND -> Farbe.AKZENT_GRUND to Farbe.AKZENT_TEXT
        Blasenart.NICHT_GESENDET -> Farbe.NEUTRAL to Farbe.FEHLER
    }
    val b = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = activity.rund(grund, 16)
        setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8))
    }
    absender?.let { b.addView(activity.fliesstext(it, Farbe.AKZENT_TEXT).apply { textSize = 13f }) }
    b.addView(activity.fliesstext(text, schrift))
    zustand?.let { b.addView(activity.fliesstext(it, schrift).apply { textSize = 12f; gravity = Gravity.END }) }
    b.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = activity.dp(8)
        gravity = if (art == Blasenart.FREMD) Gravity.START else Gravity.END
    }
    return b
}
