package de.garvadex.child

/**
 * Meldet eine neue Weckruf-Adresse an den Kern.
 */
internal class MeldeWeckrufAdresseAktion(private val activity: MainActivity, private val token: String) {
    suspend operator fun invoke() {
        // Assumes kern is already set; otherwise this access throws.
        activity.kern.weckrufAdresse(token)
    }
}
