/*
 * Supplies fixed client headers plus a DateTime header taken from the network clock on every call.
 */
package app.station.state

import app.cache.DateTimeUtils
import app.network.NetworkClock
import galnotro.HeaderProvider

object RequestHeaders : HeaderProvider {
    private val defaultHeaders = mutableMapOf(
        "DeviceOS" to "Android",
        "AppVersion" to "253.0.0-7088",
        "AppClientID" to "YOUR_APP_CLIENT_ID"
    )

    override fun dynamicHeaders(): Map<String, String> {
        // The single shared map is changed in place and returned, so every caller gets the same
        // mutable map with the newest timestamp.
        defaultHeaders["DateTime"] =
            DateTimeUtils.getIsoFormatter().format(NetworkClock.currentTime().toInstant())
        return defaultHeaders
    }
}
