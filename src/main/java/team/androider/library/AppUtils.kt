/*
 * Queues blocks on a main-looper Handler made on first use. Even with zero delay they run later
 * from the queue, never inline.
 */
package team.androider.library

import android.os.Handler
import android.os.Looper

object AppUtils {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs block on the main thread after delayMs milliseconds.
     */
    fun runOnUIThread(block: () -> Unit, delayMs: Long = 0) {
        handler.postDelayed(block, delayMs)
    }
}
