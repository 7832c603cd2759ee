package de.garvadex.child

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** Zentriert den Inhalt und begrenzt ihn auf [hoechstbreite] dp. */
class MaxBreite(context: Context, private val hoechstbreite: Int = 720) : FrameLayout(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val breite = View.MeasureSpec.getSize(widthMeasureSpec)
        val max = (hoechstbreite * resources.displayMetrics.density).toInt()
        // Example: at density 1 and 1000 px wide, max is 720, so each side gets 140.
        val seitenRand = if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED && breite > max) {
            (breite - max) / 2
        } else {
            0
        }
        // Padding is set only when it changes, because setPadding requests another layout.
        if (paddingLeft != seitenRand || paddingRight != seitenRand) {
            setPadding(seitenRand, paddingTop, seitenRand, paddingBottom)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
