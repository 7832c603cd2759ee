// Stand-in for androidx.work's ListenableWorker: the registry that serves androidx is not
// reachable here. A worker gets its context and the parameters it was started with.
package androidx.work

import android.content.Context

abstract class ListenableWorker(val applicationContext: Context, params: WorkerParameters) {
    /** The work itself, run on WorkManager's background thread (androidx's Worker.doWork). */
    abstract fun doWork(): Result

    /** How a run ended; a retry is run again later. */
    class Result private constructor(val nochmal: Boolean) {
        companion object {
            fun success() = Result(false)
            fun retry() = Result(true)
        }
    }
}

/** What a worker is started with. */
class WorkerParameters
