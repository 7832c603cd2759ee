package de.garvadex.child

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.garvadex.core.daten.PinKind
import de.garvadex.core.daten.Regeln

/** Die Eingabe einer PIN: Ziffern oder Bilder, dazu die Anzeige, wie viele Stellen schon da sind. */
object PinFeld {

    /** Bilder für die Bilder-PIN; die Stelle ist der Index. */
    private val BILDER = listOf(
        R.drawable.pin_bild_0, R.drawable.pin_bild_1, R.drawable.pin_bild_2,
        R.drawable.pin_bild_3, R.drawable.pin_bild_4, R.drawable.pin_bild_5,
        R.drawable.pin_bild_6, R.drawable.pin_bild_7, R.drawable.pin_bild_8,
    )

    /** Vier Punkte; so viele sind gefüllt, wie Stellen eingegeben sind. */
    class Fortschritt(context: Context) : LinearLayout(context) {
        private val punkte = List(Regeln.PIN_LAENGE) { View(context) }

        init {
            val groesse = (14 * resources.displayMetrics.density).toInt()
            punkte.forEach { addView(it, LayoutParams(groesse, groesse).apply { setMargins(groesse / 2, 0, groesse / 2, 0) }) }
            setze(0)
        }

        fun setze(anzahl: Int) {
            punkte.forEachIndexed { i, punkt ->
                punkt.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (i < anzahl) Farbe.AKZENT else Farbe.NEUTRAL)
                    // The ring shows the empty places too, which would be lost on the light ground.
                    setStroke((2 * resources.displayMetrics.density).toInt(), Farbe.AKZENT)
                }
            }
        }
    }

    /** Das Tastenfeld; jeder Tipp meldet seine Stelle an [beiStelle]. */
    fun feld(activity: MainActivity, art: PinKind, beiStelle: (Int) -> Unit): View {
        val gitter = GridLayout(activity).apply {
            columnCount = 3
            // Centred under the title and the dots; mitAbstand keeps these parameters.
            layoutParams = activity.zentriert(oben = 0)
        }
        val groesse = activity.dp(72)
        // Digits run 1..9 with 0 below the middle; pictures are 0..8.
        val stellen = if (art == PinKind.Bilder) (0..8).toList() else (1..9).toList() + 0
        stellen.forEachIndexed { i, stelle ->
            val taste = if (art == PinKind.Bilder) {
                ImageView(activity).apply { setImageResource(BILDER[stelle]); contentDescription = "$stelle" }
            } else {
                TextView(activity).apply {
                    text = "$stelle"
                    textSize = 26f
                    gravity = Gravity.CENTER
                    setTextColor(Farbe.TEXT)
                }
            }
            taste.background = activity.rund(Farbe.KARTE, 36)
            taste.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12))
            taste.setOnClickListener { beiStelle(stelle) }
            val lp = GridLayout.LayoutParams(
                GridLayout.spec(i / 3), GridLayout.spec(if (i == 9) 1 else i % 3)
            ).apply {
                width = groesse
                height = groesse
                setMargins(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6))
            }
            gitter.addView(taste, lp)
        }
        return gitter
    }
}
