/*
 * Maps each event id to its observer list. Adding the same observer twice keeps one entry,
 * removing an absent one does nothing, and post calls observers in registration order.
 */
package team.androider.library

import android.os.Handler
import android.os.Looper

/**
 * Event bus of the app: observers register per event id and are called on the main thread.
 */
object NotificationCenter {

    interface Delegate {
        fun didReceivedNotification(notificationId: Int, vararg args: Any?)
    }

    private val observers = HashMap<Int, MutableList<Delegate>>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @Synchronized
    fun addObserver(observer: Delegate, id: Int) {
        val list = observers.getOrPut(id) { mutableListOf() }
        if (observer !in list) list.add(observer)
    }

    @Synchronized
    fun removeObserver(observer: Delegate, id: Int) {
        observers[id]?.remove(observer)
    }

    fun post(id: Int, vararg args: Any?) {
        // A post from any other thread, including one without a looper, is re-posted through the
        // main Handler with the same arguments, so delivery happens later there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { post(id, *args) }
            return
        }
        // A copy, so an observer may add or remove observers while it is called.
        val current = synchronized(this) { observers[id]?.toList() } ?: return
        current.forEach { it.didReceivedNotification(id, *args) }
    }
}
