/*
 * Turns navigation data, sync results and search text into string maps of analytics properties,
 * and logs device timings through GalnoTro. Each map builder only reads its receiver and returns a
 * new map, leaving the logging to the caller. trackDeviceTiming is the one function that sends its
 * map itself.
 */
package app.support2

import android.os.Build
import app.cache.LinkType
import app.navigation.NavigationInformation
import app.station.state.ParsedSyncResponse
import app.station.state.SyncResult
import com.velmeria.vault.station_manager.objects.SyncTimeStore
import java.util.Date
import galnotro.GalnoTro

/**
 * Returns "Yes" or "No" for VersionSpecific, PageSpecified and TimeSpecified, depending on whether
 * they are explicitly set in the uri, and the category count for document listings
 */
fun NavigationInformation.documentViewProperties() =
    buildMap {
        viewerNavigationInformation?.let {
            put("VersionSpecific", if (it.vaultUriInfo.major > -1 && it.vaultUriInfo.minor > -1) "Yes" else "No")
            put("PageSpecified", if (it.vaultUriInfo.pageNumber != "0") "Yes" else "No")
            put("TimeSpecified", if (it.vaultUriInfo.timeStr != "0") "Yes" else "No")
        }

        // The document-list block runs after the viewer block, so for a Document link it
        // overwrites any Yes values with No.
        docListNavigationInformation?.let {
            if (it.showDocumentList) {
                if (it.linkType == LinkType.Document) {
                    put("VersionSpecific", "No")
                    put("PageSpecified", "No")
                    put("TimeSpecified", "No")
                }

                if (it.linkType == LinkType.DocumentListing) {
                    // A null selections list is counted as 0 categories.
                    put(
                        "NumCategories",
                        "${it.selections?.size ?: 0}"
                    )
                }
            }
        }
    }

fun SyncResult.syncErrorProperties(): Map<String, String> {
    // Only logout responses are examined. The first error whose type id matches one of the four
    // codes returns its Reason, and no match yields an empty map.
    if (response == ParsedSyncResponse.LOGOUT || response == ParsedSyncResponse.LOGOUT_AND_REMOVE_REMOTE_STATION_DEVICE_RECORD) {
        errors?.forEach {
            when (it.errorType.id) {
                203004 -> {
                    return mapOf("Reason" to "LostPermissions")
                }
                203005 -> {
                    return mapOf("Reason"  to "LostPermissions")
                }
                203012 -> {
                    return mapOf("Reason" to "StationDeviceRemoved")
                }
                203011 -> {
                    return mapOf("Reason" to "StationDeviceNotFound")
                }
                else -> {}
            }
        }
    }
    return mapOf()
}

/**
 * Words are counted by splitting on single spaces. So an empty string gives 0 chars and 1 word,
 * and "a  b" with two spaces gives 3 words.
 */
fun String.searchStringProperties() =
    mapOf(
        "SearchStringChars" to "${this.length}",
        "SearchStringWords" to "${this.split(" ").size}"
    )

fun trackDeviceTiming(constantAction: String,
                      constantDetail: String,
                      startTime: Date,
                      endTime: Date
) {
    val deviceType = "${Build.MANUFACTURER} ${Build.MODEL}"
    // Elapsed time comes from SyncTimeStore and is logged as a decimal string, like every other
    // value in the map.
    val elapsedMillis = SyncTimeStore.getTimeDifferenceMillis(startTime, endTime).toString()

    val timeProperties = mapOf(
        "DeviceType" to deviceType,
        "Platform" to "Android",
        "TimeElapsedInMilliseconds" to elapsedMillis
        )
    GalnoTro.logAction(constantAction, constantDetail, timeProperties)
}
