package de.garvadex.child

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Führt `arbeit` auf dem IO-Dispatcher aus — das Gegenstück zu `imVordergrund`.
 */
internal class ImHintergrundAktion(private val arbeit: suspend () -> Unit) {
    suspend operator fun invoke() {
        // Suspends the caller until arbeit has finished on the IO pool.
        withContext(Dispatchers.IO) { arbeit() }
    }
}
