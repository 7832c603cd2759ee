/*
 * Builds the screen for one chat with a guardian or another child: a header whose delete button
 * leads to a confirmation, a history column inside a Chatrahmen, and a send bar with media buttons
 * only while the chat is open. The history is first filled from the session's current messages and
 * then again by every result of the background polling started in holeImTakt. Both paths, and the
 * send path, share the Ref `gezeigt`, which holds the last list drawn so that an unchanged list is
 * not rebuilt. Each message becomes a bubble whose look, text, status line and media come from
 * blasenart, vorschau, zustandText and medienInhalt.
 */
package de.garvadex.child

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.garvadex.core.KindSitzung
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.daten.SendVoice
import de.garvadex.core.ui.Chatrahmen
import de.garvadex.core.ui.Knopfart
import java.util.Date
import kotlin.jvm.internal.Ref

/** Ein Chat mit einem Guardian oder einem Kind: Verlauf, Schreiben, Löschen. */
internal fun chat(activity: MainActivity, chatId: String): View {
    // Without a session there is nothing to show, so an empty column is returned and no polling
    // starts.
    val sitzung = activity.sitzung ?: return activity.spalte()
    // The chat id is looked up both as a guardian chat and as a child contact. The partner name
    // prefers the guardian's display name, then the contact's peer name, else an empty string,
    // which the header replaces with kontakt_name_fehlt.
    val guardian = sitzung.guardianZuChat(chatId)
    val kontakt = sitzung.kontaktZuChat(chatId)
    val partner = guardian?.displayName ?: kontakt?.peerName.orEmpty()
    val eigeneKennung = sitzung.profil.identityId
    // Starts with no list. The first fill still builds, because the early return in
    // chatFuelleVerlauf also needs the column to have children.
    val gezeigt = Ref.ObjectRef<List<Message>>()
    // Going back builds the whole chat screen anew, with fresh state. It serves as the way back
    // from the confirmation and the media screens.
    val zumChat = { activity.zeige(chat(activity, chatId), Tab.Chats) }

    val w = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    w.addView(activity.chatkopf(partner.ifBlank { activity.getString(R.string.kontakt_name_fehlt) }) {
        // Confirming runs the delete action in the background. Going back rebuilds this chat
        // through zumChat.
        activity.zeige(activity.bestaetigung(
            activity.getString(R.string.chat_loeschen_titel),
            listOf(activity.getString(R.string.chat_loeschen_folge_verlauf), activity.getString(R.string.chat_loeschen_folge_andere)),
            activity.getString(R.string.loeschen),
            zurueck = zumChat,
        ) { activity.imHintergrund { activity.chatLoeschenAktion(sitzung, chatId) } })
    })
    val verlauf = verlaufsspalte(activity)
    val rahmen = Chatrahmen(activity).apply { addView(verlauf) }
    // Height 0 with weight 1 lets the frame take all the room left between the header and the send
    // bar.
    w.addView(rahmen, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    chatFuelleVerlauf(
        gezeigt, verlauf, guardian, sitzung, chatId, activity, kontakt,
        partner, eigeneKennung, zumChat, sitzung.nachrichten(chatId),
    )
    // Only an open chat can be written to.
    if (guardian?.beendet == false || (kontakt != null && kontakt.verbunden && !kontakt.nestVerlassen)) {
        // The send callback runs in the background and passes `fertig` on, so the bar's button is
        // enabled again once sending reports back. It gets the same frame, history column and
        // `gezeigt` reference as the fill below.
        w.addView(activity.sendeleiste(medienknoepfe(activity, sitzung, chatId, zumChat)) { text, fertig ->
            activity.imHintergrund {
                activity.sendeChatNachricht(
                    sitzung, chatId, text, fertig, rahmen, gezeigt, verlauf, guardian, kontakt,
                    partner, eigeneKennung, zumChat,
                )
            }
        })
    }
    rahmen.nachUnten()
    // In the background, the chat is first marked as shown and the counters are updated. Only then
    // does polling start. Each polled list goes through chatFuelleVerlauf, which returns early
    // when it equals the list already drawn.
    activity.imHintergrund {
        ChatAngezeigtAktion(sitzung, chatId)()
        AktualisiereZaehlerAktion(sitzung, activity)()
        activity.holeImTakt(sitzung, w, { sitzung.nachrichten(chatId) }) {
            chatFuelleVerlauf(gezeigt, verlauf, guardian, sitzung, chatId, activity, kontakt, partner, eigeneKennung, zumChat, it)
        }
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
    // A rebuild is skipped only when something is already shown and the new list equals the last
    // one by List equality. A list in which any message compares unequal is drawn again from
    // scratch.
    if (verlauf.childCount > 0 && gezeigt.element == nachrichten) return
    gezeigt.element = nachrichten
    verlauf.removeAllViews()
    // The placeholder line for an empty chat means the column has a child afterwards. A later
    // empty poll is then skipped by the check above.
    if (nachrichten.isEmpty()) verlauf.addView(activity.fliesstext(activity.getString(R.string.chat_leer), Farbe.GEDAEMPFT))
    for (nachricht in nachrichten) {
        // A message counts as one's own when its sender identity equals the profile's identity.
        // Only one's own bubbles get a status line.
        val eigen = nachricht.senderIdentityId == eigeneKennung
        verlauf.addView(blase(activity, blasenart(nachricht, eigen), activity.vorschau(nachricht),
            if (eigen) zustandText(activity, nachricht.state) else null, medien = medienInhalt(activity, sitzung, nachricht)))
    }
    // When the contact's child left the nest, else who separated the contact.
    val nestAm = kontakt?.let { sitzung.ablage.nestEreignisse()[it.chatId] }
    when {
        // The first matching case wins. A stored nest event names the date, formatted for the
        // device locale from its millisecond value. Guardian chats, connected contacts and
        // contacts that left the nest without a stored event get no line. A separated contact gets
        // the separator's name when it is not blank.
        nestAm != null -> activity.getString(R.string.nest_ereignis_kontakt, partner, DateFormat.getDateFormat(activity).format(Date(nestAm)))
        kontakt == null || kontakt.verbunden || kontakt.nestVerlassen -> null
        kontakt.separatedByName.isNotBlank() -> activity.getString(R.string.kontakt_getrennt_von, kontakt.separatedByName)
        else -> activity.getString(R.string.kontakt_getrennt_ohne_namen)
    }?.let { verlauf.addView(ereigniszeile(activity, it)) }
    // The footer says why an ended chat can no longer be written to.
    val fuss = when {
        // The footer cases follow the condition for the send bar. Example: a guardian chat with
        // `beendet == false` gets the bar and no footer. A contact that is not connected gets no
        // bar and the kontakt_getrennt_fuss footer, unless it has left the nest, which takes
        // nest_fuss_kontakt first.
        guardian?.beendet == true -> R.string.guardian_geloest_fuss
        kontakt?.nestVerlassen == true -> R.string.nest_fuss_kontakt
        kontakt != null && !kontakt.verbunden -> R.string.kontakt_getrennt_fuss
        else -> null
    }
    fuss?.let { verlauf.addView(activity.mitAbstand(hinweisfeld(activity, activity.getString(it)), oben = 12)) }
}

/**
 * A message from the partner is always FREMD, whatever its state. Only one's own messages are told
 * apart by state, and every state other than Pending and NotSent looks the same.
 */
internal fun blasenart(nachricht: Message, eigen: Boolean): Blasenart = when {
    !eigen -> Blasenart.FREMD
    nachricht.state == MessageState.Pending -> Blasenart.WARTEND
    nachricht.state == MessageState.NotSent -> Blasenart.NICHT_GESENDET
    else -> Blasenart.EIGEN
}

/**
 * Any state not listed here, such as a sent one, shows the zustand_sent text.
 */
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
internal fun blase(activity: MainActivity, art: Blasenart, text: String, zustand: String?, absender: String? = null, medien: View? = null): View {
    // The background and text colours are picked as a pair for each kind of bubble.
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
    // The children go in this order: sender, media, text, status. The status line is smaller and
    // right-aligned.
    absender?.let { b.addView(activity.fliesstext(it, Farbe.AKZENT_TEXT).apply { textSize = 13f }) }
    medien?.let { b.addView(it) }
    b.addView(activity.fliesstext(text, schrift))
    zustand?.let { b.addView(activity.fliesstext(it, schrift).apply { textSize = 12f; gravity = Gravity.END }) }
    b.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = activity.dp(8)
        // Only FREMD bubbles sit at the start. Pending and unsent own bubbles also sit at the end.
        gravity = if (art == Blasenart.FREMD) Gravity.START else Gravity.END
    }
    return b
}

/** Die Knöpfe zur Galerie und zur Sprachaufnahme, soweit die Regeln des Kindes sie erlauben. */
internal fun medienknoepfe(activity: MainActivity, sitzung: KindSitzung, chatId: String, zumChat: () -> Unit): List<View> {
    // Both buttons are built, but only the allowed ones are returned. The gallery needs
    // CameraAndGallery, and Camera alone is not enough. Voice needs Record. With neither allowed,
    // the list is empty and the bar holds only the field and the send button.
    val regeln = sitzung.rules()
    val galerie = symbolknopf(activity, R.drawable.symbol_image, R.string.medien_galerie) {
        // The view shown when the button is tapped is captured before the gallery opens and handed
        // to ausDerGalerieAnzeigen. Without a current view the tap does nothing.
        val ansicht = activity.aktuelleAnsicht ?: return@symbolknopf
        activity.galerieWaehlen { uris -> activity.imHintergrund { ausDerGalerieAnzeigen(activity, uris, ansicht, chatId, zumChat) } }
    }
    val stimme = symbolknopf(activity, R.drawable.symbol_mic, R.string.stimme_aufnehmen) {
        activity.zeige(sprachaufnahme(activity, chatId, zumChat))
    }
    return listOfNotNull(
        galerie.takeIf { regeln.sendImagesAndVideos == SendMedia.CameraAndGallery },
        stimme.takeIf { regeln.sendVoice == SendVoice.Record },
    )
}

/** Ein Knopf mit seinem Wort auf dem [symbol]. */
private fun symbolknopf(activity: MainActivity, symbol: Int, beschreibung: Int, beiTipp: () -> Unit): View = TextView(activity).apply {
    text = activity.getString(beschreibung)
    setTextColor(Farbe.AUF_AKZENT)
    setBackgroundResource(symbol)
    // Small and in two lines at most, so the text field keeps its room.
    textSize = 12f
    // The width is capped at 112 dp with 12 sp text. The same string serves as both the visible
    // label and the content description.
    maxWidth = activity.dp(112)
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { rightMargin = activity.dp(6) }
    contentDescription = activity.getString(beschreibung)
    setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8))
    setOnClickListener { beiTipp() }
}

/**
 * Das Bild einer Mediennachricht (solange die Datei lädt, ihr Vorschaubild) oder der Knopf, der eine
 * Sprachnachricht abspielt; `null`, wo es nichts zu zeigen gibt.
 */
internal fun medienInhalt(activity: MainActivity, sitzung: KindSitzung, nachricht: Message): View? {
    // A message without media gets no view. The stored file is used only when the message reports
    // its media as Available and the file exists. Otherwise `datei` is null.
    val media = nachricht.media ?: return null
    val datei = sitzung.speicher.datei(media.sha256)
        .takeIf { nachricht.mediaAvailability == MediaAvailability.Available && it.exists() }
    if (nachricht.kind == MessageKind.Voice) {
        // A voice message has no preview picture, so without its file nothing is shown. Each tap
        // creates a new player, prepares it synchronously and releases it when playback completes.
        if (datei == null) return null
        return activity.knopf(activity.getString(R.string.abspielen), Knopfart.TEXT) {
            MediaPlayer().apply {
                setDataSource(datei.path)
                setOnCompletionListener { it.release() }
                prepare()
                start()
            }
        }
    }
    // A bubble needs no more than about 480 pixels; a video shows its preview picture.
    val optionen = BitmapFactory.Options().apply { inSampleSize = Integer.highestOneBit(maxOf(1, (media.width ?: 0) / 480)) }
    // The stored file is decoded only for images. Videos, and images whose file is missing, fall
    // back to the thumbnail bytes. With neither, nothing is shown.
    val bild = datei?.takeIf { nachricht.kind == MessageKind.Image }?.let { BitmapFactory.decodeFile(it.path, optionen) }
        ?: media.thumbnail?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        ?: return null
    return ImageView(activity).apply {
        setImageBitmap(bild)
        adjustViewBounds = true
        maxWidth = activity.dp(240)
        maxHeight = activity.dp(240)
    }
}
