// Stand-in for Anko's doAsync/uiThread (not served): runs the task on a background thread and posts uiThread blocks to the main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> { context.task() }
}

/** Skipped when the receiver is gone or is a fragment no longer attached to an activity. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (receiver is Fragment && (receiver.isDetached || receiver.activity == null)) return false
    Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}
