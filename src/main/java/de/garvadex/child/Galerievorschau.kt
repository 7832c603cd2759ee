/*
 * Shows the files picked in the gallery full-screen, with paging, zooming and a bar that sends
 * them in one series. The state lives in Ref holders and lists shared by the screen builder, the
 * bar rebuild held in `baueLeiste`, the stage and galerieVorschauWeiter, which runs the series in
 * the background. Vollflaeche clears `offen` when the screen leaves the window, so a running
 * series can tell that the preview is gone. The stage is built first, then the bar, then any
 * notice about videos that are too long.
 */
package de.garvadex.child

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.medien.GewaehlteDatei
import de.garvadex.core.ui.Knopfart
import de.garvadex.core.ui.ZoomBild
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** Die Anfrage, mit der [MainActivity.galerieWaehlen] die Galerie öffnet. */
internal const val GALERIE = 1

/** Die ganze Fläche einer Vorschau; verlässt sie das Fenster, ist die Vorschau nicht mehr [offen]. */
class Vollflaeche(context: Context, private val offen: AtomicBoolean) : FrameLayout(context) {
    /**
     * The flag is cleared before the superclass runs, as soon as the view detaches.
     */
    override fun onDetachedFromWindow() {
        offen.set(false)
        super.onDetachedFromWindow()
    }
}

/** Eine neue leere Datei mit [endung] für Aufbereitetes und Aufnahmen, im Cache der App. */
internal fun neueRohdatei(activity: Context, endung: String): File =
    File.createTempFile("roh", ".$endung", File(activity.cacheDir, "roh").apply { mkdirs() })

/** Die Vorschau der in der Galerie gewählten [dateien]: blättern, vergrößern und nacheinander senden. */
internal fun galerieVorschau(activity: MainActivity, chatId: String, dateien: List<GewaehlteDatei>, zumChat: () -> Unit): View {
    val sitzung = activity.sitzung ?: return activity.spalte()
    val offen = AtomicBoolean(true)
    val flaeche = Vollflaeche(activity, offen).apply { setBackgroundColor(Farbe.GRUND) }
    // `verbleibend` is a mutable copy, so the caller's list stays unchanged while the series works
    // through the files.
    val verbleibend = dateien.toMutableList()
    val einzeln = dateien.size == 1
    val inhalt = FrameLayout(activity).apply { setBackgroundColor(Farbe.TEXT) }
    val bild = Ref.ObjectRef<ZoomBild?>()
    val steuerung = Ref.ObjectRef<View?>()
    val aktuell = Ref.IntRef()
    val laeuft = Ref.BooleanRef()
    val nurNichtGesendete = Ref.BooleanRef()
    val senden = Ref.ObjectRef<Button?>()
    val baueLeiste = Ref.ObjectRef<(() -> Unit)?>()
    val meldung = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val stand = activity.fliesstext("", Farbe.GEDAEMPFT)
    val leiste = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
    // Leaving the preview stops a running series (Vollflaeche).
    val zurueckKnopf = activity.knopf(activity.getString(R.string.abbrechen), Knopfart.TEXT) { zumChat() }
    // The bar offers sending until a series has run; after it only the way back is left.
    baueLeiste.element = {
        leiste.removeAllViews()
        zurueckKnopf.text = activity.getString(if (nurNichtGesendete.element) R.string.zurueck else R.string.abbrechen)
        leiste.addView(zurueckKnopf)
        val knopf = activity.knopf(
            activity.getString(R.string.galerie_senden_n, verbleibend.count { !it.zuLang }), Knopfart.HAUPT
        ) {
            // `laeuft` stops a second tap from starting another series. Send and back are disabled
            // and old notices cleared before the work starts. The background work gets a snapshot
            // list, not `verbleibend` itself.
            if (laeuft.element) return@knopf
            laeuft.element = true
            senden.element?.isEnabled = false
            zurueckKnopf.isEnabled = false
            meldung.removeAllViews()
            stand.text = activity.getString(R.string.wird_vorbereitet)
            val liste = verbleibend.toList()
            activity.imHintergrund {
                galerieVorschauWeiter(
                    liste, activity, sitzung, chatId, offen, stand, laeuft, flaeche, zumChat, verbleibend, aktuell,
                    nurNichtGesendete, senden, zurueckKnopf, baueLeiste, einzeln, inhalt, bild, steuerung, meldung,
                )
            }
        }
        knopf.isEnabled = verbleibend.any { !it.zuLang }
        senden.element = knopf
        if (!nurNichtGesendete.element) leiste.addView(knopf, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }
    val w = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // Height 0 with weight 1 lets the stage fill the room above the notice, the status line and
    // the bar.
    w.addView(inhalt, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    w.addView(meldung)
    w.addView(stand)
    w.addView(leiste)
    w.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12))
    flaeche.addView(w)
    galerieVorschauZeigeBuehne(inhalt, bild, steuerung, verbleibend, aktuell, activity)
    baueLeiste.element?.invoke()
    val zuLang = dateien.count { it.zuLang }
    if (zuLang > 0) {
        // One video that is too long gets the singular text. More get the plural text with their
        // count.
        galerieVorschauZeigeMeldung(
            meldung, activity,
            if (zuLang == 1) activity.getString(R.string.video_zu_lang_eins) else activity.getString(R.string.video_zu_lang_n, zuLang),
        )
    }
    return flaeche
}

/** Zeigt die Datei Nummer [aktuell] aus [dateien] groß, bei mehreren mit Blättern und „Bild 1 von 3“. */
internal fun galerieVorschauZeigeBuehne(
    inhalt: FrameLayout,
    bild: Ref.ObjectRef<ZoomBild?>,
    steuerung: Ref.ObjectRef<View?>,
    dateien: MutableList<GewaehlteDatei>,
    aktuell: Ref.IntRef,
    activity: MainActivity,
) {
    inhalt.removeAllViews()
    // With an empty list or an index past its end, the stage stays empty.
    val datei = dateien.getOrNull(aktuell.element) ?: return
    bild.element = ZoomBild(activity).apply { setImageBitmap(vorschaubild(activity, datei)) }
    inhalt.addView(bild.element)
    if (dateien.size < 2) {
        steuerung.element = null
        return
    }
    // Paging wraps around. Example: with 3 files at index 0, a step of -1 gives (0 - 1 + 3) % 3 =
    // 2. The whole stage is then rebuilt for the new index.
    val blaettern = { schritt: Int ->
        aktuell.element = (aktuell.element + schritt + dateien.size) % dateien.size
        galerieVorschauZeigeBuehne(inhalt, bild, steuerung, dateien, aktuell, activity)
    }
    steuerung.element = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Farbe.KARTE)
        addView(activity.knopf("‹", Knopfart.TEXT) { blaettern(-1) })
        // The label shows a 1-based position, for example index 1 of 3 as 2 of 3, with a video or
        // picture wording after the shown file.
        addView(activity.fliesstext(activity.getString(
            if (datei.art == MessageKind.Video) R.string.vorschau_video_n else R.string.vorschau_bild_n,
            aktuell.element + 1, dateien.size,
        ), Farbe.TEXT).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(activity.knopf("›", Knopfart.TEXT) { blaettern(1) })
    }
    inhalt.addView(steuerung.element, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM,
    ))
}

/** Zeigt [text] als einzigen Hinweis über der Leiste. */
internal fun galerieVorschauZeigeMeldung(meldung: LinearLayout, activity: MainActivity, text: String) {
    // Any earlier notice is removed, so at most one shows at a time.
    meldung.removeAllViews()
    meldung.addView(activity.mitAbstand(hinweisfeld(activity, text), oben = 8))
}

/** Das Bild zu [datei], verkleinert geladen, bei einem Video sein erstes Bild; `null`, wenn es sich nicht lesen lässt. */
private fun vorschaubild(activity: MainActivity, datei: GewaehlteDatei): Bitmap? = runCatching {
    if (datei.art == MessageKind.Video) {
        val leser = MediaMetadataRetriever()
        try {
            leser.setDataSource(activity, datei.uri)
            leser.getFrameAtTime(0)
        } finally {
            leser.release()
        }
    } else {
        // An image is read twice. The first pass reads only the size, and the second decodes with
        // a power-of-two sample size. Example: 4000×3000 gives 4000/1024 = 3, which becomes 2.
        val grenzen = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        activity.contentResolver.openInputStream(datei.uri)?.use { BitmapFactory.decodeStream(it, null, grenzen) }
        // A screen needs no more than about 1024 pixels on the longer edge.
        val stufe = Integer.highestOneBit(maxOf(1, maxOf(grenzen.outWidth, grenzen.outHeight) / 1024))
        activity.contentResolver.openInputStream(datei.uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = stufe })
        }
    }
}.getOrNull()
