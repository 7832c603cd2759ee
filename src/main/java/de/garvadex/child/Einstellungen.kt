/*
 * Builds the settings screen. It shows who is signed in and the adults' rules as read-only yes/no
 * lines, and offers a sign-out button. Removing the profile is offered only when the session
 * reports that the profile has left the nest. Removal goes through a confirmation and a background
 * call to the core, and only a finished result ends the session on screen.
 */
package de.garvadex.child

import android.graphics.Typeface
import android.view.View
import de.garvadex.core.Handlung
import de.garvadex.core.KindSitzung
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.daten.SendVoice
import de.garvadex.core.ui.Knopfart

/** Einstellungen: wer angemeldet ist, die Regeln der Erwachsenen, Abmelden, Profil entfernen. */
internal fun MainActivity.einstellungen(sitzung: KindSitzung): View {
    val w = spalte()
    w.addView(titel(getString(R.string.tab_einstellungen)))
    w.addView(mitAbstand(fliesstext(getString(R.string.angemeldet_als, sitzung.profil.name), Farbe.TEXT_LANG), oben = 8))

    val regeln = sitzung.rules()
    fun janein(wert: Boolean) = getString(if (wert) R.string.ja else R.string.nein)
    w.addView(mitAbstand(fliesstext(getString(R.string.freigabestufen), Farbe.TEXT).apply { typeface = Typeface.DEFAULT_BOLD }, oben = 24))
    w.addView(mitAbstand(fliesstext(getString(R.string.regel_text_immer), Farbe.GEDAEMPFT), oben = 6))
    // Each rule becomes one "label: value" line. Images and videos have three levels, where
    // camera-only shows its own word instead of yes or no.
    listOf(
        R.string.regel_mitlesen to janein(regeln.readAlong),
        R.string.regel_medienkontrolle to janein(regeln.mediaControl),
        R.string.regel_bilder_videos to getString(when (regeln.sendImagesAndVideos) {
            SendMedia.Off -> R.string.nein
            SendMedia.Camera -> R.string.medien_kamera
            SendMedia.CameraAndGallery -> R.string.ja
        }),
        R.string.regel_sprachnachrichten to janein(regeln.sendVoice == SendVoice.Record),
        R.string.regel_speichern to janein(regeln.saveToDevice),
    ).forEach { (regel, wert) -> w.addView(mitAbstand(fliesstext("${getString(regel)}: $wert", Farbe.TEXT_LANG), oben = 6)) }

    // The activity's session is cleared before the background work, so the screen no longer counts
    // as signed in. The core then signs out and the session is closed, and only after both does
    // the start screen appear.
    w.addView(mitAbstand(knopf(getString(R.string.abmelden), Knopfart.HAUPT) {
        // Signed out at once on screen; the core records it in the background.
        this.sitzung = null
        imHintergrund {
            kern.abmelden(sitzung.profil.identityId, sitzung)
            schliesse(sitzung)
            imVordergrund { zeigeStart() }
        }
    }, oben = 28))

    // Only a profile that has left the nest can be removed from the device.
    if (sitzung.nestVerlassen()) {
        w.addView(mitAbstand(hinweisfeld(this, getString(R.string.profil_entfernen_hinweis)), oben = 28))
        w.addView(knopf(getString(R.string.profil_entfernen), Knopfart.TEXT) {
            zeige(bestaetigung(
                getString(R.string.profil_entfernen_titel),
                listOf(getString(R.string.profil_entfernen_folge_chats), getString(R.string.profil_entfernen_folge_andere)),
                getString(R.string.profil_entfernen),
                zurueck = { oeffneTab(Tab.Einstellungen) },
            ) {
                // Only a finished removal clears the session and returns to the start. A rejection
                // shows its own message, and any other result shows the no-connection text.
                imHintergrund {
                    val handlung = kern.profilEntfernen(sitzung)
                    imVordergrund {
                        if (handlung is Handlung.Erledigt) {
                            this.sitzung = null
                            zeigeStart()
                        } else {
                            melde(meldungZu(handlung))
                        }
                    }
                }
            })
        })
    }
    return w
}
