/*
 * Hands out a context's main-thread executor, so callbacks run on the thread where views may be
 * touched.
 */
package concurrency

import android.content.Context
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor

/** The executor camera callbacks run on: the main thread's, as they change the screen. */
object ExecutorProvider {
    fun getExecutor(context: Context): Executor = ContextCompat.getMainExecutor(context)
}
