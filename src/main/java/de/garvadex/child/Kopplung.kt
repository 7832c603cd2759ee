/*
 * Pairs the device in three screens: redeem a code, set a PIN, wait for the guardian. Each step
 * runs the core call through imHintergrund and returns to the main thread with imVordergrund
 * before touching views. Only a Handlung.Erledigt result moves on to the next screen; any other
 * result is shown through meldungZu.
 */
package de.garvadex.child

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.garvadex.core.Handlung
import de.garvadex.core.daten.PinKind
import de.garvadex.core.daten.Regeln
import de.garvadex.core.ui.Knopfart

// Koppeln eines Geräts: Code (oder Inhalt des QR-Codes) einlösen, PIN festlegen, auf den Guardian warten.

/** Eingabe des Kopplungscodes oder des Inhalts eines QR-Codes. */
internal fun MainActivity.kopplungEinloesen(): View {
    val w = spalte()
    val feld = eingabe(getString(R.string.kopplungscode))
    val fehler = fehlertext()
    w.addView(titel(getString(R.string.kopplung_titel)))
    w.addView(mitAbstand(fliesstext(getString(R.string.kopplung_erklaerung), Farbe.TEXT_LANG), oben = 12))
    w.addView(mitAbstand(feld, oben = 20))
    w.addView(mitAbstand(fehler, oben = 8))
    // The handler is set afterwards because it needs the button itself to disable it.
    val knopf = knopf(getString(R.string.einloesen), Knopfart.HAUPT) {}
    knopf.setOnClickListener {
        val inhalt = feld.text.toString()
        // Disabled while the request runs, so a second tap cannot redeem twice; it is enabled
        // again whatever the result.
        knopf.isEnabled = false
        imHintergrund {
            // Content that carries a pairing code the way a QR code does goes the QR way.
            val handlung = if (Regeln.kopplungscodeAusQr(inhalt) != null) {
                kern.qrEinloesen(inhalt)
            } else {
                kern.codeEinloesen(inhalt)
            }
            imVordergrund {
                knopf.isEnabled = true
                if (handlung is Handlung.Erledigt) zeige(pinFestlegen()) else fehler.text = meldungZu(handlung)
            }
        }
    }
    w.addView(mitAbstand(knopf, oben = 12))
    // Back to the profiles only if there are some.
    if (kern.profile().isNotEmpty()) {
        w.addView(knopf(getString(R.string.abbrechen), Knopfart.TEXT) { zeigeStart() })
    }
    return w
}

/** PIN festlegen: erst die Art, dann die PIN zweimal. */
internal fun MainActivity.pinFestlegen(): View {
    val w = spalte()
    w.addView(titel(getString(R.string.pin_art_titel)))
    w.addView(mitAbstand(fliesstext(getString(R.string.pin_art_erklaerung), Farbe.TEXT_LANG), oben = 12))
    // Each choice leads to the double entry for that kind; the first card gets 24 of top spacing
    // and the second 12.
    listOf(
        Triple(PinKind.Ziffern, R.string.pin_ziffern, R.string.pin_ziffern_untertitel),
        Triple(PinKind.Bilder, R.string.pin_bilder, R.string.pin_bilder_untertitel),
    ).forEachIndexed { i, (art, name, untertitel) ->
        val symbol = buchstabenKreis(getString(name), art.name, 48)
        w.addView(mitAbstand(listenKarte(symbol, getString(name), getString(untertitel), innenabstand = 16) {
            zeige(pinZweimal(art))
        }, oben = if (i == 0) 24 else 12))
    }
    return w
}

/** Die PIN der gewählten Art zweimal eingeben; stimmen beide überein, legt der Kern sie fest. */
private fun MainActivity.pinZweimal(art: PinKind): View {
    val w = spalte().apply { gravity = Gravity.CENTER_HORIZONTAL }
    val fortschritt = PinFeld.Fortschritt(this)
    val schritt = fliesstext(getString(R.string.pin_erste_eingabe), Farbe.TEXT_LANG).apply { gravity = Gravity.CENTER_HORIZONTAL }
    val fehler = fehlertext().apply { gravity = Gravity.CENTER_HORIZONTAL; minHeight = sp(21f) }
    // erste keeps the first complete entry between rounds and stellen the taps of the current
    // round; both live only in this view.
    var erste: List<Int>? = null
    val stellen = mutableListOf<Int>()
    w.addView(titel(getString(R.string.pin_titel)).apply { gravity = Gravity.CENTER_HORIZONTAL })
    w.addView(mitAbstand(schritt, oben = 8))
    w.addView(fortschritt, zentriert(oben = 20))
    w.addView(mitAbstand(fehler, oben = 12))
    w.addView(mitAbstand(PinFeld.feld(this, art) { stelle ->
        stellen.add(stelle)
        fortschritt.setze(stellen.size)
        // Nothing more happens until PIN_LAENGE taps are in.
        if (stellen.size < Regeln.PIN_LAENGE) return@feld
        // Copied before clearing, since stellen is reused for the next round.
        val eingabe = stellen.toList()
        stellen.clear()
        fortschritt.setze(0)
        val vorher = erste
        if (vorher == null) {
            // First entry done: ask for it again.
            erste = eingabe
            fehler.text = ""
            schritt.text = getString(R.string.pin_wiederholen)
            return@feld
        }
        // Reset on every second entry, so a mismatch such as 1234 then 1243 shows the error, and
        // the next entry counts as a first one again.
        erste = null
        schritt.text = getString(R.string.pin_erste_eingabe)
        if (vorher != eingabe) {
            fehler.text = getString(R.string.pin_stimmt_nicht)
            return@feld
        }
        imHintergrund {
            val handlung = kern.pinFestlegen(eingabe, art)
            imVordergrund {
                if (handlung is Handlung.Erledigt) zeige(wartenAufGuardian()) else fehler.text = meldungZu(handlung)
            }
        }
    }, oben = 12))
    // The switch button goes back to choosing the kind and drops any half-done entry.
    return ablauf(w, knopf(getString(R.string.pin_art_wechseln), Knopfart.TEXT) { zeige(pinFestlegen()) })
}

/** Warten, bis der Guardian das Gerät aufgenommen hat; prüft beim Zeigen und auf Tipp. */
internal fun MainActivity.wartenAufGuardian(): View {
    val w = spalte()
    val stand: TextView = fliesstext("", Farbe.GEDAEMPFT)
    w.addView(titel(getString(R.string.warten_auf_guardian)))
    w.addView(mitAbstand(fliesstext(getString(R.string.warten_erklaerung), Farbe.TEXT_LANG), oben = 12))
    w.addView(mitAbstand(stand, oben = 16))
    val pruefen = knopf(getString(R.string.erneut_pruefen), Knopfart.HAUPT) {}
    // Runs on showing and on each tap; the button stays disabled while a check runs.
    fun pruefe() {
        pruefen.isEnabled = false
        imHintergrund {
            val handlung = kern.beitrittPruefen()
            imVordergrund {
                pruefen.isEnabled = true
                // Erledigt with a value carries the session and signs in; Erledigt without one
                // means the guardian has not accepted yet; anything else is shown as an error.
                val offen = (handlung as? Handlung.Erledigt)?.wert
                when {
                    offen != null -> anmelden(offen)
                    handlung is Handlung.Erledigt -> stand.text = getString(R.string.weiter_warten)
                    else -> stand.text = meldungZu(handlung)
                }
            }
        }
    }
    pruefen.setOnClickListener { pruefe() }
    w.addView(mitAbstand(pruefen, oben = 20))
    w.addView(knopf(getString(R.string.abbrechen), Knopfart.TEXT) {
        // Pairing is cancelled in the core before the start screen is chosen from the new state.
        imHintergrund {
            kern.kopplungAbbrechen()
            imVordergrund { zeigeStart() }
        }
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    pruefe()
    return w
}
