// Stand-in for androidx.work's WorkManager: the registry that serves androidx is not reachable
// here. Unique work runs its worker on one background thread of this process; a request while one
// is still waiting is dropped, and a retry runs the worker again after a pause.
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class WorkManager private constructor(private val context: Context) {
    private val wartend = HashSet<String>()

    fun enqueueUniqueWork(name: String, worker: Class<out ListenableWorker>, verzoegerungMs: Long = 0) {
        synchronized(wartend) { if (!wartend.add(name)) return }
        faden.schedule({
            synchronized(wartend) { wartend.remove(name) }
            val ergebnis = runCatching {
                worker.getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters()).doWork()
            }.getOrElse { ListenableWorker.Result.retry() }
            if (ergebnis.nochmal) enqueueUniqueWork(name, worker, WIEDERHOLEN_MS)
        }, verzoegerungMs, TimeUnit.MILLISECONDS)
    }

    companion object {
        private const val WIEDERHOLEN_MS = 30_000L
        private val faden = Executors.newSingleThreadScheduledExecutor { Thread(it, "WorkManager").apply { isDaemon = true } }
        private var instanz: WorkManager? = null

        @Synchronized
        fun getInstance(context: Context): WorkManager =
            // One per application: under Robolectric each test brings a new one.
            instanz?.takeIf { it.context === context.applicationContext }
                ?: WorkManager(context.applicationContext).also { instanz = it }
    }
}
