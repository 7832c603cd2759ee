package de.garvadex.core.ui

import android.content.Context
import android.view.View
import android.widget.ScrollView

/** Der rollbare Rahmen um einen Chatverlauf. */
class Chatrahmen(context: Context) : ScrollView(context) {
    /** Rollt an das Ende, sobald der neue Inhalt gemessen ist. */
    fun nachUnten() {
        post { fullScroll(View.FOCUS_DOWN) }
    }
}
