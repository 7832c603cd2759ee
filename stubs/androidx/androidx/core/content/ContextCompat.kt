// Stand-in for androidx.core's ContextCompat: the registry that serves androidx is not reachable
// here. Only the member that the app calls, handing on to the framework's Context.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
