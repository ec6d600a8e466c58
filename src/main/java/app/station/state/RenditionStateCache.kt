/*
 * Holds the last rendition state per document key in process memory. Expired entries read as null
 * but stay in the map until they are removed or cleared.
 */
package app.station.state

import app.cache.DocumentKey
import java.util.Calendar
import java.util.concurrent.TimeUnit

internal object RenditionStateCache:DocLastStateManager {


    private val states = mutableMapOf<DocumentKey, RenditionKey>()

    /**
     * Truncates to whole minutes, so an age of 239 minutes 59 seconds gives 239 and the entry is
     * still valid.
     */
    private fun minutesSince(time: Long): Int {
        val timeOfStore: Long = Calendar.getInstance().time.time
        val diff = timeOfStore - (time)
        return TimeUnit.MILLISECONDS.toMinutes(diff).toInt()
    }

    override fun remove(docKey: DocumentKey) {
    states.remove(docKey)
}

    override fun get(docKey: DocumentKey): RenditionKey? {
        val rendition =  states.get(docKey)


        if (rendition != null) {
            // A missing timestamp counts as the epoch, so such an entry always reads as expired.
            val rTimeStamp = rendition.timestamp ?: 0L
            /** invalidate the cache if it is older than 4 hrs **/
            if(minutesSince(rTimeStamp) < (( 60 * 4))) {
                return rendition
            }
        }
        return null
    }

    override fun put(lastState: RenditionKey) {
        states.put(lastState.docKey, lastState)
    }

    override fun clear() {
        states.clear()
    }
}
