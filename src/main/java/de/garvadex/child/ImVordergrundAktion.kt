package de.garvadex.child

/**
 * Führt `arbeit` unmittelbar aus — in dem Kontext, in den `imVordergrund` wechselt.
 */
internal class ImVordergrundAktion(private val arbeit: () -> Unit) {
    suspend operator fun invoke() {
        // No dispatcher switch here; the caller supplies the context.
        arbeit()
    }
}
