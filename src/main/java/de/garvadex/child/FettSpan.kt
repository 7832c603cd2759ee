/*
 * Applies a given Typeface to a text span when drawing and when measuring; neither override calls
 * super, so the "sans-serif" family is never applied.
 */
package de.garvadex.child

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/** Setzt eine Textstelle im übergebenen Schnitt. */
private class FettSpan(private val schnitt: Typeface) : TypefaceSpan("sans-serif") {
    override fun updateDrawState(ds: TextPaint) {
        ds.typeface = schnitt
    }

    /**
     * Measuring with the same typeface as drawing keeps line breaks and widths matching the drawn
     * glyphs.
     */
    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = schnitt
    }
}
