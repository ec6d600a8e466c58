/*
 * Builds session data for file work, checks activity-record fields, and runs a sync-then-discard
 * sequence. createFileHelperData wraps createHelperData, which hands off to
 * VaultSessionFactory.createSession, and logs a debug message when no session comes back.
 * syncFiles needs that session: without one it does nothing. With one, it syncs activities only
 * when activity creation is enabled, then discards the app file either way. The discard comes
 * after any sync.
 */
package app.cache

import android.content.Context
import app.support2.VaultSessionFactory
import app.sync.ActivityListHelper
import app.sync.ActivitySyncCoordinator
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.stationManagerActivityDataClass.StationManagerActivityDataClass
import java.util.ArrayList
import java.util.Date
import galnotro.GalnoTro

object FileHelper {

    /**
     * The errorMessage parameter is only used as the debug log text when no session could be
     * created; callers that omit it get the default text.
     */
    fun createFileHelperData(context: Context, appComps: AppDependencies, errorMessage: String = "Insufficient information to create AppFileHelperData"): AppFileHelperData? {
        val data = createHelperData(context, appComps)
        return if (data != null) {
            data
        } else {
            GalnoTro.logDebug(errorMessage)
            return null
        }
    }

    fun createHelperData(context: Context, appComps: AppDependencies): AppFileHelperData? {
        return VaultSessionFactory.createSession(appComps, context)
    }

    /**
     * Returns a fresh mutable copy, so callers never share the input list; a null input gives a
     * new empty ArrayList rather than null.
     */
    fun <T> copyList(list: List<T>?): List<T> {
        return list?.toMutableList() ?: ArrayList()
    }

    fun createActivityData(
        timeViewed: Date?,
        documentID: Int?,
        majorVersion: Int?,
        minorVersion: Int?,
        stationDocumentID: String?,
        stationDeviceID: String?,
        stationID: String?
    ): StationManagerActivityDataClass? {
        // Any missing field makes the whole result null. For example, stationID null with all six
        // other fields set still returns null. Only a fully populated set of inputs builds a
        // record.
        timeViewed ?: return null
        documentID ?: return null
        majorVersion ?: return null
        minorVersion ?: return null
        stationDocumentID ?: return null
        stationDeviceID ?: return null
        stationID ?: return null

        return StationManagerActivityDataClass(
            timeViewed,
            documentID,
            majorVersion,
            minorVersion,
            stationDocumentID,
            stationDeviceID,
            stationID
        )
    }

    suspend fun syncFiles(context: Context, appComps: AppDependencies, errorMessage: String) {
        val appFileHelperData: AppFileHelperData? = createFileHelperData(context, appComps, errorMessage)
        appFileHelperData?.let{
            // The activity sync is gated on this enabled check, but the discard below runs
            // whenever a session exists.
            if(ActivityListHelper.isActivityCreateEnabled(context)){
                ActivitySyncCoordinator.syncActivities(context, appComps)
            }
            ActivitySyncCoordinator.discardAppFile(appFileHelperData, appComps)
        }
    }
}
