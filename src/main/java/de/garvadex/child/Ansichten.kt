package de.garvadex.child

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.garvadex.core.Handlung
import de.garvadex.core.ui.Knopfart

// Kleine Bausteine, aus denen die Ansichten im Code zusammengesetzt werden.

private const val VOLL = LinearLayout.LayoutParams.MATCH_PARENT
private const val EIGEN = LinearLayout.LayoutParams.WRAP_CONTENT

/** Eine Fläche in [farbe] mit runden Ecken (Radius in dp). */
internal fun MainActivity.rund(farbe: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
    setColor(farbe)
    cornerRadius = dp(radius).toFloat()
}

internal fun MainActivity.spalte(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(20), dp(20), dp(20), dp(20))
}

internal fun MainActivity.titel(text: String): TextView = TextView(this).apply {
    this.text = text
    textSize = 24f
    typeface = Typeface.DEFAULT_BOLD
    setTextColor(Farbe.TEXT)
}

internal fun MainActivity.fliesstext(text: String, farbe: Int): TextView = TextView(this).apply {
    this.text = text
    textSize = 16f
    setTextColor(farbe)
}

/** Eine zunächst leere Zeile für Fehlermeldungen. */
internal fun MainActivity.fehlertext(): TextView = fliesstext("", Farbe.FEHLER)

internal fun MainActivity.knopf(text: String, art: Knopfart, beiTipp: () -> Unit): Button = Button(this).apply {
    this.text = text
    isAllCaps = false
    textSize = 16f
    if (art == Knopfart.HAUPT) {
        setTextColor(Farbe.AUF_AKZENT)
        background = rund(Farbe.AKZENT, 24)
    } else {
        setTextColor(Farbe.AKZENT_TEXT)
        setBackgroundColor(0)
    }
    setOnClickListener { beiTipp() }
}

/** Ein Eingabefeld mit Platzhalter. */
internal fun MainActivity.eingabe(hinweis: String): EditText = EditText(this).apply {
    hint = hinweis
    textSize = 18f
    setTextColor(Farbe.TEXT)
}

/**
 * Eine Karte aus Symbol, Titel und Untertitel; [innenabstand] ist ihr Innenabstand in dp.
 */
internal fun MainActivity.listenKarte(
    symbol: View,
    titel: String,
    untertitel: String?,
    innenabstand: Int,
    beiTipp: () -> Unit,
): LinearLayout = LinearLayout(this).apply {
    gravity = Gravity.CENTER_VERTICAL
    background = rund(Farbe.KARTE, 16)
    setPadding(dp(innenabstand), dp(innenabstand), dp(innenabstand), dp(innenabstand))
    addView(symbol)
    val texte = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    texte.addView(fliesstext(titel, Farbe.TEXT).apply { typeface = Typeface.DEFAULT_BOLD })
    if (untertitel != null) texte.addView(fliesstext(untertitel, Farbe.GEDAEMPFT).apply { textSize = 14f })
    addView(texte, LinearLayout.LayoutParams(0, EIGEN, 1f).apply { leftMargin = dp(14) })
    setOnClickListener { beiTipp() }
}

/** Ein Kreis in der Farbe der [kennung] mit dem ersten Buchstaben von [name]. */
internal fun MainActivity.buchstabenKreis(name: String, kennung: String, groesse: Int): View = TextView(this).apply {
    text = name.trim().take(1).uppercase()
    gravity = Gravity.CENTER
    textSize = groesse / 2.5f
    typeface = Typeface.DEFAULT_BOLD
    setTextColor(Farbe.AUF_AKZENT)
    background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Farbe.kreis(kennung))
    }
    layoutParams = LinearLayout.LayoutParams(dp(groesse), dp(groesse))
}

/** Setzt den Abstand über [ansicht] in dp. */
internal fun MainActivity.mitAbstand(ansicht: View, oben: Int): View = ansicht.apply {
    layoutParams = ((layoutParams as? LinearLayout.LayoutParams) ?: LinearLayout.LayoutParams(VOLL, EIGEN))
        .apply { topMargin = dp(oben) }
}

/** Waagrecht zentriert, mit Abstand [oben] in dp. */
internal fun MainActivity.zentriert(oben: Int): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(EIGEN, EIGEN).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        topMargin = dp(oben)
    }

/** Rollbarer [inhalt] mit [unten] fest darunter; [abstandUnten] ist der Abstand zum Rand in dp. */
internal fun MainActivity.ablauf(inhalt: View, unten: View, abstandUnten: Int = 16): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(ScrollView(context).apply { addView(inhalt) }, LinearLayout.LayoutParams(VOLL, 0, 1f))
        addView(unten, LinearLayout.LayoutParams(VOLL, EIGEN).apply { bottomMargin = dp(abstandUnten) })
    }

/** Ein hervorgehobener Hinweis. */
internal fun hinweisfeld(activity: MainActivity, text: String): View = activity.fliesstext(text, Farbe.AKZENT_TEXT).apply {
    background = activity.rund(Farbe.AKZENT_GRUND, 12)
    setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10))
}

/** Text für eine Handlung, die nicht erledigt ist. */
internal fun MainActivity.meldungZu(handlung: Handlung<*>): String = when (handlung) {
    is Handlung.Abgelehnt -> handlung.meldung
    else -> getString(R.string.keine_verbindung)
}

/** Fragt vor einem Schritt, der sich nicht zurücknehmen lässt, und nennt seine [folgen]. */
internal fun MainActivity.bestaetigung(
    frage: String,
    folgen: List<String>,
    ja: String,
    zurueck: () -> Unit,
    weiter: () -> Unit,
): View {
    val w = spalte()
    w.addView(titel(frage))
    folgen.forEach { w.addView(mitAbstand(fliesstext("• $it", Farbe.TEXT_LANG), oben = 10)) }
    w.addView(mitAbstand(knopf(ja, Knopfart.HAUPT) { weiter() }, oben = 24))
    w.addView(knopf(getString(R.string.zurueck), Knopfart.TEXT) { zurueck() })
    return w
}

/**
 * Eine Zeile zum Schreiben, [vorne] die Knöpfe für Medien; [senden] bekommt den Text und meldet über
 * den Rückruf, ob er ging.
 */
internal fun MainActivity.sendeleiste(vorne: List<View>, senden: (String, (Boolean) -> Unit) -> Unit): View {
    val leiste = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Farbe.KARTE)
        setPadding(dp(12), dp(6), dp(6), dp(6))
    }
    val feld = eingabe(getString(R.string.nachricht))
    val knopf = knopf(getString(R.string.senden), Knopfart.HAUPT) {}
    knopf.setOnClickListener {
        val text = feld.text.toString()
        if (text.isBlank()) return@setOnClickListener
        knopf.isEnabled = false
        senden(text) { gesendet ->
            if (gesendet) feld.setText("")
            knopf.isEnabled = true
        }
    }
    vorne.forEach { leiste.addView(it) }
    leiste.addView(feld, LinearLayout.LayoutParams(0, EIGEN, 1f))
    leiste.addView(knopf)
    return leiste
}

/** Der Kopf eines Chats: zurück zur Liste, Name, Löschen. */
internal fun MainActivity.chatkopf(name: String, loeschen: () -> Unit): LinearLayout = LinearLayout(this).apply {
    gravity = Gravity.CENTER_VERTICAL
    setBackgroundColor(Farbe.KARTE)
    addView(knopf(getString(R.string.zurueck), Knopfart.TEXT) { oeffneTab(Tab.Chats) })
    addView(titel(name).apply { textSize = 20f }, LinearLayout.LayoutParams(0, EIGEN, 1f))
    addView(knopf(getString(R.string.loeschen), Knopfart.TEXT) { loeschen() })
}
