/*
 * Room row in syncResponseTable describing one sync outcome, with its time and extra JSON data.
 * The time defaults to NetworkClock at construction, and the data defaults to an empty JSON
 * object, "{}".
 */
package app.sync.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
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
@Entity(tableName = "syncResponseTable")
class SyncResult(
    val syncResponse: ParsedSyncResponse,
    @ColumnInfo(name = "syncTimeInMs")
    val syncTime: Long = NetworkClock.currentTime().time,
    val optionalJsonData: String = JSONObject().toString()
) {
    /**
     * Declared in the body, not the constructor, so it is ignored by equals, hashCode and
     * toString.
     */
    var attempts: Int = 1

    /**
     * Only one result is kept: the status reads look at id 1.
     */
    @PrimaryKey
    var id: Int = 1

    /**
     * Two results that differ only in attempts or id compare equal.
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
        // Formatted in the device's default time zone.
        val timeStr = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(Date(this.syncTime))
        return "response: $syncResponse syncTime: $timeStr opt: $optionalJsonData"
    }

}
