package de.garvadex.core.medien

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkManager

/** Plant die Medienübertragung als Hintergrundarbeit. */
object Medienarbeit {
    /** Plant [arbeit] einmal ein; steht sie schon an, bleibt es bei dieser einen. */
    fun planen(context: Context, arbeit: Class<out ListenableWorker>) =
        WorkManager.getInstance(context).enqueueUniqueWork("garvadex.medien", arbeit)
}
