/*
 * Hands the chosen gallery files to Serienversand.sende with four callbacks: one converts each
 * file into a new jpg or mp4 raw file, one sends the converted data into the chat, one reads the
 * shared offen flag so sending can be cancelled, and one reports progress in the status text. When
 * sending returns, the remaining work runs through activity.imVordergrund, and only while the
 * full-screen surface is still attached. If every file was sent, the chat opens. Otherwise the
 * list, index and flags shared through the Ref objects are reset to the unsent files, the preview
 * and bar are rebuilt, and a message explains why. The caller must set senden and baueLeiste
 * before this point, or the code throws.
 */
package de.garvadex.child

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import de.garvadex.core.KindSitzung
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.medien.Aufbereitung
import de.garvadex.core.medien.GewaehlteDatei
import de.garvadex.core.medien.Serienversand
import de.garvadex.core.medienSenden
import de.garvadex.core.ui.ZoomBild
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Sendet die gewählten Dateien nacheinander und wechselt danach
 * in den Chat oder zeigt die nicht gesendeten Dateien mit einer Meldung.
 */
internal suspend fun galerieVorschauWeiter(
    liste: List<GewaehlteDatei>,
    activity: MainActivity,
    sitzung: KindSitzung,
    chatId: String,
    offen: AtomicBoolean,
    stand: TextView,
    laeuft: Ref.BooleanRef,
    flaeche: Vollflaeche,
    zumChat: () -> Unit,
    dateien: MutableList<GewaehlteDatei>,
    aktuell: Ref.IntRef,
    nurNichtGesendete: Ref.BooleanRef,
    senden: Ref.ObjectRef<Button?>,
    zurueckKnopf: Button,
    baueLeiste: Ref.ObjectRef<(() -> Unit)?>,
    einzeln: Boolean,
    inhalt: FrameLayout,
    bild: Ref.ObjectRef<ZoomBild?>,
    steuerung: Ref.ObjectRef<View?>,
    meldung: LinearLayout
) {
    // The result supplies alleGesendet, the unsent files, an optional rejection text and the
    // per-file outcomes that are read below.
    val ergebnis =
        Serienversand.sende(
            dateien = liste,
            aufbereiten = { datei ->
                val ziel =
                    neueRohdatei(
                        activity,
                        if (datei.art == MessageKind.Image) "jpg" else "mp4"
                    )
                val aufbereitung =
                    if (datei.art == MessageKind.Image) {
                        Aufbereitung.bild(activity, datei.uri, ziel)
                    } else {
                        Aufbereitung.video(activity, datei.uri, ziel)
                    }
                if (aufbereitung !is Aufbereitung.Ergebnis.Fertig) {
                    // A partial or failed conversion leaves no raw file behind; only a Fertig
                    // result keeps ziel on disk for sending.
                    ziel.delete()
                }
                aufbereitung
            },
            senden = { datei, angaben ->
                medienSenden(
                    sitzung,
                    chatId,
                    datei.art,
                    Medienquelle.Galerie,
                    angaben
                )
            },
            nichtAbgebrochen = { offen.get() },
            fortschritt = { gesendet, gesamt ->
                if (gesamt > 1) {
                    // View.post queues the text change on the UI thread. With a single file
                    // (gesamt 1) no counter is shown; with five files the text is filled with
                    // gesendet and 5.
                    stand.post {
                        stand.text =
                            activity.getString(
                                R.string.wird_vorbereitet_n,
                                gesendet,
                                gesamt
                            )
                    }
                }
            }
        )
    activity.imVordergrund {
        // The flag is cleared first, so sending counts as finished even when the surface has
        // already been detached.
        laeuft.element = false
        // If the preview was left in the meantime, nothing else is touched.
        if (flaeche.isAttachedToWindow) {
            if (ergebnis.alleGesendet) {
                // Alles gesendet: zurück in den Chat.
                zumChat()
            } else {
                // Nur zu lange und nicht gesendete Dateien bleiben in der Liste.
                val nichtGesendet = ergebnis.nichtGesendet.toSet()
                val verbleibend =
                    dateien.filter {
                        // Files marked zuLang stay in the list even if they are not among the
                        // unsent ones. Of five files, where two were not sent and a third is too
                        // long, three remain.
                        it.zuLang || it in nichtGesendet
                    }
                dateien.clear()
                dateien.addAll(verbleibend)
                // The preview starts again at the first remaining file and shows only unsent
                // files; the send button is hidden and back is enabled again.
                aktuell.element = 0
                nurNichtGesendete.element = true
                (senden.element
                    ?: throw UninitializedPropertyAccessException("lateinit property senden has not been initialized"))
                    .visibility = View.GONE
                zurueckKnopf.isEnabled = true
                // Die Vorschau zeigt nun die verbliebenen Dateien.
                galerieVorschauZeigeBuehne(inhalt, bild, steuerung, dateien, aktuell, activity)
                (baueLeiste.element
                    ?: throw UninitializedPropertyAccessException("lateinit property baueLeiste has not been initialized"))
                    .invoke()
                // A blank rejection text counts as none, so the later cases decide the message.
                val abweisung = ergebnis.abweisung?.takeIf { it.isNotBlank() }
                // Only the first outcome's skip reason is read; the as? cast yields null for any
                // other outcome, which leads to the unreadable message in the single-file case.
                val uebersprungen = ergebnis.ausgaenge.firstOrNull()?.second as? Serienversand.Ausgang.Uebersprungen
                val grund = uebersprungen?.grund
                galerieVorschauZeigeMeldung(
                    meldung,
                    activity,
                    when {
                        // This exact rejection text is replaced by the app's own string resource;
                        // any other non-blank rejection is shown as it is.
                        abweisung == "Das erlauben deine Erwachsenen nicht." ->
                            activity.getString(R.string.nicht_erlaubt)

                        abweisung != null ->
                            abweisung

                        // With a single file, the skip reason picks the message: too big
                        // (separately for video and other files), too long, or else unreadable.
                        einzeln &&
                            grund == Aufbereitung.Grund.ZuGross ->
                            activity.getString(
                                if (verbleibend.first().art == MessageKind.Video) {
                                    R.string.video_zu_gross
                                } else {
                                    R.string.datei_zu_gross
                                }
                            )

                        einzeln && grund == Aufbereitung.Grund.ZuLang ->
                            activity.getString(R.string.video_zu_lang)

                        einzeln ->
                            activity.getString(R.string.datei_unlesbar)

                        // With several files, the message only counts what is left: one file, or
                        // the number of remaining files.
                        verbleibend.size == 1 ->
                            activity.getString(R.string.nicht_gesendet_eins)

                        else ->
                            activity.getString(
                                R.string.nicht_gesendet_n,
                                verbleibend.size
                            )
                    }
                )
            }
        }
    }
}
