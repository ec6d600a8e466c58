/*
 * Keeps the stored list of station manager activities through appComps.documentStore. Enqueued
 * activities are appended and saved while the list holds fewer than 2000. After an upload, the
 * sent batch is filtered out and the rest is saved back. Each change loads or takes the whole
 * list, edits it and saves all of it, so the callers in ActivitySyncCoordinator and
 * ActivityUploader hold the ActivitySyncCoordinator lock around these steps. It also reads and
 * writes the SMActivityCreate boolean preference.
 */
package app.sync

import android.content.Context
import app.cache.AppFileHelperData
import app.cache.PreferenceStore
import app.station.upload.SMActivityDCAndAppFileData
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.stationManagerActivityDataClass.StationManagerActivityDataClass

object ActivityListHelper {
    /**
     * Drops every element that equals any entry of invalidSet, duplicates included, by the element
     * type's equals; kept items stay in order in a new list.
     */
    private fun excludeInvalid(
        validActivities: List<StationManagerActivityDataClass>,
        invalidSet: List<StationManagerActivityDataClass>,
    ): List<StationManagerActivityDataClass> =
        validActivities.filterTo(mutableListOf()) { it !in invalidSet }

    private fun removeInvalidActivities(
        validActivities: List<StationManagerActivityDataClass>,
        invalidList: List<StationManagerActivityDataClass>,
        appComps: AppDependencies,
        appFileHelperData: AppFileHelperData,
    ) {
        val filteredList = excludeInvalid(validActivities, invalidList)
        saveActivities(appComps, filteredList, appFileHelperData)
    }

    private fun saveActivities(
        appComps: AppDependencies,
        validActivitiesAfterFailures: List<StationManagerActivityDataClass>,
        appFileHelperData: AppFileHelperData,
    ) {
        appComps.documentStore.saveActivityData(
            validActivitiesAfterFailures,
            appFileHelperData
        )
    }

    fun addActivity(
        list: MutableList<StationManagerActivityDataClass>,
        smActivityDCAndAppFileData: SMActivityDCAndAppFileData,
        appComps: AppDependencies,
    ) {
        // The caller's list is mutated before saving, so it also holds the new activity
        // afterwards.
        list.add(smActivityDCAndAppFileData.smActivityDC)
        appComps.documentStore.saveActivityData(
            list,
            smActivityDCAndAppFileData.appFileData
        )
    }

    fun addActivityIfUnderLimit(
        smActivityList: MutableList<StationManagerActivityDataClass>,
        smActivityDCAndAppFileData: SMActivityDCAndAppFileData,
        appComps: AppDependencies,
    ) {
        // A list of 1999 gets the activity and is saved with 2000; a list already at 2000 is left
        // unchanged and the new activity is dropped without any save.
        smActivityList.takeIf { it.size < 2000 }?.let { list ->
            ActivityListHelper.addActivity(
                list, smActivityDCAndAppFileData, appComps
            )
        }
    }

    fun isActivityCreateEnabled(context: Context): Boolean = PreferenceStore.getBoolean("SMActivityCreate", context)

    fun deleteAppFile(appFileHelperData: AppFileHelperData, appComps: AppDependencies) {
        appComps.documentStore.deleteActivityData(appFileHelperData)
    }

    fun removeInvalid(
        invalidList: List<StationManagerActivityDataClass>,
        appFileHelperData: AppFileHelperData, appComps: AppDependencies
    ) {
        // When the load returns null nothing is saved and storage stays as it was.
        appComps.documentStore.loadActivityData(appFileHelperData)?.let { validActivities ->
            removeInvalidActivities(
                validActivities, invalidList,
                appComps, appFileHelperData
            )
        }
    }

    fun setActivityCreateEnabled(value: Boolean, context: Context) {
        PreferenceStore.putBoolean("SMActivityCreate", value, context)
    }
}
