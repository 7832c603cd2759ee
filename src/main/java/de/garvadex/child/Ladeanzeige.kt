package de.garvadex.child

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

/** Zeigt den Ladestand [wert] in Prozent in Balken und Text; das Bild bleibt sichtbar, bis alles geladen ist. */
fun ladeAnzeige(bar: ProgressBar, view: TextView, wert: Long, bild: ImageView, activity: MainActivity) {
    val prozent = wert.coerceIn(0, 100).toInt()
    bar.progress = prozent
    view.text = activity.getString(R.string.lade_fortschritt, prozent)
    bild.visibility = if (prozent < 100) View.VISIBLE else View.GONE
}
