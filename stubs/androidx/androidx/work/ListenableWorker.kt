// Stand-in for androidx.work's ListenableWorker: the registry that serves androidx is not
// reachable here. A worker gets its context and the parameters it was started with.
package androidx.work

import android.content.Context

abstract class ListenableWorker(val applicationContext: Context, val params: WorkerParameters)

/** What a worker is started with. */
class WorkerParameters
