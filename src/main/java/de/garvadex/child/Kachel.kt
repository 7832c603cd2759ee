package de.garvadex.child

import android.view.View
import android.widget.ImageView

/** Eine Kachel aus Ansicht und Bild. */
private class Kachel(val ansicht: View, val bild: ImageView)
