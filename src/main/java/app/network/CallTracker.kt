/*
 * Keeps a concurrent set of in-flight OkHttp calls, so that every call can be cancelled together.
 * Calls are added before they execute and removed once they finish.
 */
package app.network

import okhttp3.Call
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class CallTracker {

    /**
     * The concurrent backing map lets cancelAll iterate while other threads add or remove calls,
     * without a ConcurrentModificationException.
     */
    private val activeCalls = Collections.newSetFromMap(ConcurrentHashMap<Call, Boolean>())

    fun registerCall(call: Call) {
        try {
            activeCalls.add(call)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun unregisterCall(call: Call) {
        try {
            activeCalls.remove(call)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancelAll(sync: Boolean) {
        try {
            val iter = activeCalls.iterator()
            while (iter.hasNext()) {
                val call = iter.next()
                call.cancel()
                // A call is dropped from the set only if it reports as cancelled after cancel().
                if (call.isCanceled()) {
                    iter.remove()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
