/*
 * Checks two view helpers under Robolectric: Farbe.kreis gives a nonzero colour even for a string
 * whose hash is Int.MIN_VALUE, and MaxBreite splits any width beyond its density-scaled maximum
 * into equal left and right padding.
 */
package de.garvadex.child

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OberflaecheTest {

    @Test
    fun kreisfarbeAuchFuerDenKleinstenHash() {
        // "polygenelubricants" hashes to Int.MIN_VALUE: the one hash whose Int negation overflows.
        assertEquals(Int.MIN_VALUE, "polygenelubricants".hashCode())
        assertTrue(Farbe.kreis("polygenelubricants") != 0)
    }

    @Test
    fun maxBreiteVerteiltDenUeberschussAufBeideSeiten() {
        val context = RuntimeEnvironment.getApplication()
        val dichte = context.resources.displayMetrics.density
        val ansicht = MaxBreite(context, hoechstbreite = 100)
        val breit = (300 * dichte).toInt()
        ansicht.measure(View.MeasureSpec.makeMeasureSpec(breit, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        // At density 1, breit is 300 and the maximum is 100 pixels, so each side gets (300 - 100)
        // / 2 = 100 pixels.
        val rand = (breit - (100 * dichte).toInt()) / 2
        assertEquals(rand, ansicht.paddingLeft)
        assertEquals(rand, ansicht.paddingRight)
        // Narrower than the maximum, or unbounded: no side padding.
        ansicht.measure(View.MeasureSpec.makeMeasureSpec(breit, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.UNSPECIFIED)
        // An UNSPECIFIED width has no bound, so the padding from the exact measure above is back
        // to 0.
        assertEquals(0, ansicht.paddingLeft)
    }
}
