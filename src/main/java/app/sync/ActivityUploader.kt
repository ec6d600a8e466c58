/*
 * Sends stored station manager activities to the Vault activity object endpoint in batches and
 * removes each sent batch from storage. uploadPendingActivities loops: loadActivities takes up to
 * 100 stored records, toJsonArray turns them into a JSON array in the same order, and
 * postActivities posts it. handleUploadResult then either returns a sync error or walks the
 * response's data array, logging each failed record through GalnoTro before
 * ActivityListHelper.removeInvalid drops the whole batch. Data entries are matched to activities
 * by index, so batch order must stay the same from loading to removal.
 */
package app.sync

import android.content.Context
import app.cache.AppFileHelperData
import app.cache.DateTimeUtils
import app.cache.FileHelper
import app.cache.optArray
import app.cache2.CacheKeys
import app.response.ErrorCategory
import app.response.VaultError
import app.support2.ResponseErrorParser
import app.vault.client.VaultApi
import app.vault.client.VaultNetworkingResult
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.VaultStorage
import com.velmeria.vault.station_manager.objects.stationManagerActivityDataClass.StationManagerActivityDataClass
import error.display.StationManagerError
import org.json.JSONArray
import org.json.JSONObject
import vault.request.ApiRequest
import galnotro.GalnoTro

object ActivityUploader {

    /**
     * Returns the action name, detail and field map as a Triple that reportFailedRecord unpacks in
     * that order; the fields repeat what toJsonObject sends, so a logged failure can be matched to
     * the record that failed.
     */
    private fun buildFailedRecordEvent(
        smadc: StationManagerActivityDataClass,
        errorMessage: String,
        errorType: String
    ) =
        Triple(
            "quality:stationmanager - Failed Activity Record Creation",
            "StationManager.FailedActivityRecordCreation",
            mapOf(
                "ErrorType" to errorType,
                "ErrorMessage" to errorMessage,
                "ActivityDate" to DateTimeUtils.formatUtc(smadc.timeViewed),
                "ActivityType" to "document_viewed__v",
                "StationID" to smadc.stationID,
                "StationDeviceID" to smadc.stationDeviceID,
                "StationDocumentID" to smadc.stationDocumentID,
                "DocumentID" to CacheKeys.formatKey(smadc.documentID, smadc.majorVersion, smadc.minorVersion),
            ),
        )

    private fun reportResponseErrors(
        smadc: StationManagerActivityDataClass,
        dataResponse: JSONObject?,
    ) {
        // Each JSONObject in the errors array produces its own log entry; entries of other types
        // are skipped, and a null element or a missing array logs nothing.
        dataResponse?.optArray("errors")?.let { errors ->
            for (idx in 0 until errors.length()) {
                (errors.get(idx) as? JSONObject)?.let { errorObject ->
                    reportFailedRecord(errorObject, smadc)
                }
            }
        }
    }

    private fun buildSyncError(vaultError: VaultError): StationManagerError {
        // The Vault error is wrapped with a fixed inner code in the sync domain, so every
        // transport failure maps to the same StationManagerError type.
        val innerError = VaultStationManagerError(203027)
        return StationManagerError(
            errorType = innerError,
            domain = ErrorCategory.syncDomain(),
            vaultError = vaultError,
        )
    }

    private fun processUploadResponse(
        response: JSONObject,
        smActivitiesToUpload: List<StationManagerActivityDataClass>,
        appFileHelperData: AppFileHelperData,
        appComps: AppDependencies,
    ) {
        processDataResponse(response, smActivitiesToUpload)
        // Every activity in the uploaded batch is removed from storage, successes and failures
        // alike; failures are only logged first. Removing the batch is what lets the next loop
        // iteration load a new batch. It takes the enqueue's lock, so an activity enqueued
        // meanwhile is not saved over.
        synchronized(ActivitySyncCoordinator) { ActivityListHelper.removeInvalid(smActivitiesToUpload, appFileHelperData, appComps) }
    }

    private fun reportFailedRecord(
        errorObject: JSONObject,
        smadc: StationManagerActivityDataClass,
    ) {
        // optString yields an empty string when the key is absent, so an error object without
        // message or type is still logged.
        val errMsg = errorObject.optString("message")
        val errType = errorObject.optString("type")
        val event = buildFailedRecordEvent(smadc, errMsg, errType)
        GalnoTro.logAction(event.first, actionDetail = event.second, map = event.third)
    }

    private fun processDataResponse(
        response: JSONObject,
        smActivitiesToUpload: List<StationManagerActivityDataClass>,
    ) {
        response.optArray("data")?.let { data ->
            for (idx in 0 until data.length()) {
                val dataElement = data.get(idx) as? JSONObject
                // Data entry idx answers the activity at idx because toJsonArray keeps list order;
                // entries past the batch size have no activity and are skipped, and a non-object
                // entry is passed on as null.
                if (!ResponseErrorParser.isSuccessResponse(dataElement) && idx < smActivitiesToUpload.size) {
                    reportResponseErrors(smActivitiesToUpload[idx], dataElement)
                }
            }
        }
    }

    private suspend fun postActivities(
        jsonArray: JSONArray,
        context: Context,
        appComps: AppDependencies
    ): VaultNetworkingResult? {
        val vaultData = VaultStorage.loadVault(context) ?: return null
        val searchRequest = ApiRequest.ActivityPayloadBody(jsonArray)
        // Errors are not raised to the caller: a failed record comes back in the response's data,
        // which processDataResponse reports before the batch is removed.
        val result = appComps.vaultApi.postQuery(
            "vobjects/station_manager_activity__v",
            searchRequest, vaultData, false, "application/json"
        )
        return result
    }

    fun toJsonArray(smActivityDataClassToUpload: List<StationManagerActivityDataClass>): JSONArray {
        val jsonArray = JSONArray()
        smActivityDataClassToUpload.forEach { smadc ->
            jsonArray.put(toJsonObject(smadc))
        }
        return jsonArray
    }

    suspend fun uploadBatch(
        smActivitiesToUpload: List<StationManagerActivityDataClass>,
        appComps: AppDependencies,
        context: Context
    ): VaultNetworkingResult? {
        val jsonArray = toJsonArray(smActivitiesToUpload)
        return postActivities(jsonArray, context, appComps)
    }

    fun toJsonObject(smActivityDataClass: StationManagerActivityDataClass): JSONObject {
        val jsonObject = JSONObject()
        // Each record is sent as a document view, with its time formatted in UTC and its document
        // key built from the id plus major and minor version.
        jsonObject.put("activity_date__v", DateTimeUtils.formatUtc(smActivityDataClass.timeViewed))
        jsonObject.put("activity_type__v", "document_viewed__v")
        jsonObject.put("station__v", smActivityDataClass.stationID)
        jsonObject.put("station_device__v", smActivityDataClass.stationDeviceID)
        jsonObject.put("station_document__v", smActivityDataClass.stationDocumentID)
        jsonObject.put("document__v", CacheKeys.formatKey(smActivityDataClass.documentID, smActivityDataClass.majorVersion, smActivityDataClass.minorVersion) )
        return jsonObject
    }

    fun loadActivities(
        appFileHelperData: AppFileHelperData,
        appComps: AppDependencies,
    ): List<StationManagerActivityDataClass>? =
        appComps.documentStore.loadActivityData(appFileHelperData)
            ?.let { activities -> activities.take(100) }
            ?.takeIf { list -> list.isNotEmpty() }

    fun handleUploadResult(
        result: VaultNetworkingResult,
        smActivitiesToUpload: List<StationManagerActivityDataClass>,
        appFileHelperData: AppFileHelperData,
        appComps: AppDependencies,
    ): StationManagerError? {
        // A transport error wins over any JSON and returns before removal, so the batch stays
        // stored; with neither error nor JSON nothing is removed and null is returned, so the next
        // iteration loads the same batch again.
        result.error?.let { return buildSyncError(it) }
        result.json?.let { response ->
            processUploadResponse(
                response, smActivitiesToUpload, appFileHelperData, appComps,
            )
        }
        return null
    }

    // Uploads at most 10 batches per call.
    suspend fun uploadPendingActivities(
        context: Context,
        appComps: AppDependencies
    ): StationManagerError? {
        val appFileHelperData = FileHelper.createFileHelperData(context, appComps) ?: return null
        // With 250 stored activities the loop sends 100, 100 and 50, removing each after its
        // response, and the fourth load returns null; one call sends at most 1000 records.
        repeat(10) {
            val smActivitiesToUpload = loadActivities(appFileHelperData, appComps)
                ?: return null
            // Without a stored vault nothing is posted, so the same batch is not tried again.
            val uploadResult = uploadBatch(smActivitiesToUpload, appComps, context) ?: return null
            val error = handleUploadResult(uploadResult, smActivitiesToUpload, appFileHelperData, appComps)
            if (error != null) return error
        }
        return null
    }
}
