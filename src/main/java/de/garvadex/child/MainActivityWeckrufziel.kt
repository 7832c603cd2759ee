package de.garvadex.child

import de.garvadex.core.net.Weckrufziel

/**
 * Empfängt Weckrufe ([Weckrufziel]): holt für alle Profile ab (`kern.abholenFuerAlleProfile`) und
 * meldet eine neue Weckruf-Adresse an den Kern (`kern.weckrufAdresse`). Solange der Kern noch nicht
 * gesetzt ist, wird beides übergangen.
 */
class MainActivityWeckrufziel(private val activity: MainActivity) : Weckrufziel {

    override fun geweckt() {
        // Wake-ups that arrive before kern is set are dropped, not queued.
        if (!kernBereit()) return
        activity.imHintergrund {
            // Failures are swallowed so a failed fetch cannot end the background job.
            runCatching { activity.kern.abholenFuerAlleProfile(activity.sitzung) }
        }
    }

    override fun neueAdresse(token: String) {
        if (kernBereit()) activity.imHintergrund { MeldeWeckrufAdresseAktion(activity, token)() }
    }

    // `kern` wird erst später gesetzt; bis dahin wirft der Zugriff.
    private fun kernBereit(): Boolean = try {
        activity.kern
        true
    } catch (e: UninitializedPropertyAccessException) {
        false
    }
}
