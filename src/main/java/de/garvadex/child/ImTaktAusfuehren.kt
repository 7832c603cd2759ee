package de.garvadex.child

import android.view.View

/**
 * Holt ein Ergebnis und reicht es im Vordergrund weiter.
 *
 * Ist die Ansicht inzwischen nicht mehr am Fenster, wird das Ergebnis verworfen.
 */
internal suspend fun MainActivity.imTaktAusfuehren(
    holen: suspend () -> Any?,
    ansicht: View,
    danach: (Any?) -> Any?,
) {
    val ergebnis = holen()
    imVordergrund {
        // The view can detach while holen suspends; the value danach returns is discarded.
        if (ansicht.isAttachedToWindow) danach(ergebnis)
    }
}
