package de.garvadex.child

import android.view.Gravity
import android.view.View
import de.garvadex.core.daten.Profile
import de.garvadex.core.daten.Regeln
import de.garvadex.core.ui.Knopfart

// Anmeldung des Kindes: Profil wählen, dann die vierstellige PIN eingeben.

/** Auswahl des Profils; ein Tipp auf eine Karte öffnet die PIN-Eingabe. */
internal fun MainActivity.profilwahl(profile: List<Profile>): View {
    val w = spalte()
    w.addView(titel(getString(R.string.profilwahl_titel)))
    profile.forEachIndexed { i, p ->
        w.addView(mitAbstand(listenKarte(
            buchstabenKreis(p.name, p.childAccountId, 60),
            p.name,
            null,
            innenabstand = 20,
            beiTipp = { zeige(pinEingabe(p)) },
        ), oben = if (i == 0) 26 else 14))   // erste Karte mit größerem Abstand zum Titel
    }
    // Unten: ein weiteres Kind koppeln.
    return ablauf(w, knopf(getString(R.string.weiteres_kind_koppeln), Knopfart.TEXT) {
        zeige(kopplungEinloesen())
    }, abstandUnten = 34)
}

/** PIN-Eingabe für das gewählte Profil; nach vier Stellen prüft der Kern die Eingabe. */
internal fun MainActivity.pinEingabe(profil: Profile): View {
    val w = spalte().apply { gravity = Gravity.CENTER_HORIZONTAL }
    val fortschritt = PinFeld.Fortschritt(this)
    // The minimum height reserves room for the error line, so the views below do not shift when it
    // appears.
    val fehler = fehlertext().apply { gravity = Gravity.CENTER_HORIZONTAL; minHeight = sp(21f) }
    var stellen = mutableListOf<Int>()
    w.addView(buchstabenKreis(profil.name, profil.childAccountId, 56), zentriert(0).apply {
        width = dp(56)
        height = dp(56)
    })
    w.addView(mitAbstand(titel(profil.name).apply { gravity = Gravity.CENTER_HORIZONTAL }, oben = 12))
    w.addView(fliesstext(getString(R.string.pin_eingeben), Farbe.TEXT_LANG).apply {
        gravity = Gravity.CENTER_HORIZONTAL
    })
    w.addView(fortschritt, zentriert(oben = 20))
    w.addView(mitAbstand(fehler, oben = 12))
    w.addView(mitAbstand(PinFeld.feld(this, profil.pinKind) { stelle ->
        stellen.add(stelle)
        fortschritt.setze(stellen.size)
        // Until four digits are in, a tap only advances the progress display.
        if (stellen.size < Regeln.PIN_LAENGE) return@feld
        // Die Prüfung läuft im Hintergrund, das Ergebnis wird im Vordergrund angezeigt.
        val eingabe = stellen.toList()
        // Copying the digits and replacing the list before the check starts means taps made during
        // the check begin a new PIN instead of altering the one being checked.
        stellen = mutableListOf()
        fortschritt.setze(0)
        imHintergrund {
            // A null session means the PIN was rejected. Since progress was already reset to zero,
            // the child can retry at once.
            val sitzung = kern.anmelden(profil.identityId, eingabe)
            imVordergrund {
                if (sitzung == null) {
                    fehler.text = getString(R.string.pin_falsch)
                } else {
                    anmelden(sitzung)
                }
            }
        }
    }, oben = 12))
    return ablauf(w, knopf(getString(R.string.weiteres_kind_koppeln), Knopfart.TEXT) {
        zeige(kopplungEinloesen())
    })
}
