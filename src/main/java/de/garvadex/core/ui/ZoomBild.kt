/*
 * Scales the view itself, not its drawable, by handing every touch to a ScaleGestureDetector.
 */
package de.garvadex.core.ui

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/** Ein Bild, das sich mit zwei Fingern bis auf das Vierfache vergrößern lässt. */
class ZoomBild(context: Context) : ImageView(context) {
    private val gesten = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Builds on the current scaleX: at 3.5 a factor of 1.2 would give 4.2 and is clamped
            // to 4; it never drops below 1.
            val faktor = (scaleX * detector.scaleFactor).coerceIn(1f, 4f)
            scaleX = faktor
            scaleY = faktor
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean = gesten.onTouchEvent(event)
}
