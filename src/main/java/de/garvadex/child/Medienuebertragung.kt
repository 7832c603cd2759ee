package de.garvadex.child

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/** Die Hintergrundarbeit, die der Kindkern plant: überträgt die Medien aller Profile. */
class Medienuebertragung(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    override fun doWork(): Result {
        val fertig = kindKern(applicationContext).use { it.medienUebertragenFuerAlleProfile() }
        // Whatever is left open (no connection) is tried again later.
        return if (fertig) Result.success() else Result.retry()
    }
}
