/*
 * Holds five arguments as fields and, when invoked as a no-argument function, passes them
 * unchanged to ladeAnzeige.
 */
package de.garvadex.child

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

private class LadeAnzeigeAufruf(
    private val bar: ProgressBar,
    private val view: TextView,
    private val wert: Long,
    private val bild: ImageView,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke(): Unit =
        ladeAnzeige(bar, view, wert, bild, activity)
}
