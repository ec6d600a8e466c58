package app.sync.local

import app.network.NetworkClock
import app.station.state.ParsedSyncResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Generic container class for information about an upcoming or
 * previous document sync.
 */
class SyncResult(
    val syncResponse: ParsedSyncResponse,
    val syncTime: Long = NetworkClock.currentTime().time,
    val optionalJsonData: String = JSONObject().toString()
) {
    /**
     * attempts is left out of equals and hashCode, so results that differ only in attempts are
     * equal.
     */
    var attempts: Int = 1

    /**
     * syncTime defaults to the clock reading at construction, so results built at different
     * moments compare unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SyncResult) return false

        if (syncResponse != other.syncResponse) return false
        if (syncTime != other.syncTime) return false
        if (optionalJsonData != other.optionalJsonData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = syncResponse.hashCode()
        result = 31 * result + syncTime.hashCode()
        result = 31 * result + optionalJsonData.hashCode()
        return result
    }

    override fun toString(): String {
        val timeStr = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(Date(this.syncTime))
        return "response: $syncResponse syncTime: $timeStr opt: $optionalJsonData"
    }

}
