/*
 * Works out an identifier for this device and keeps a station-device record on a Vault server in
 * step with a copy cached in appComps.documentStore. All of the logic sits on the companion
 * object, which implements StationDeviceRepository, so callers use StationDeviceManager itself.
 * Registration posts a new record, then reads it back by id and caches it. Updates send sync
 * status for the cached record. Removal finds every record with this device ID and deactivates
 * each one. Refresh looks the record up, trying the cache before a VQL query. When that record is
 * approved, it deactivates the record and removes the cached copy. firebaseId is shared state that
 * only loadStationDevices fills in, asynchronously. getDeviceId reads it as its last fallback, so
 * it returns null there until that task has succeeded.
 */
package com.velmeria.vault.station_manager.objects

import android.content.Context
import android.os.Build
import api.StationDevicePaths
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.velmeria.vault.android.ims.core.error.APIError
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.errors.StationDeviceErrorCode
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import device.DeviceInfo
import error.display.ErrorMessageMapper
import error.display.StationManagerError
import java.util.Date
import galnotro.GalnoTro
import app.station.state.StationDeviceRemovalResults
import app.station.state.StationDeviceResult
import model.StationDeviceResults
import app.station.state.getAppRestrictionsBundle
import app.vault.client.VaultNetworkingResult
import org.json.JSONArray
import org.json.JSONObject
import app.version2.EnforcementPolicy
import vault.request.ApiRequest
import app.response.ErrorCategory
import app.response.VaultError
import app.network.NetworkClock
import app.cache.DateTimeUtils
import app.cache.optArray as arrayOrNull
import app.cache.optObjectAt as objectAt
import app.cache.optObject as objectOrNull
import app.cache.optValue as valueOrNull

/**
 * The class has no members of its own; every call goes through the companion object.
 */
abstract class StationDeviceManager {
    companion object : StationDeviceRepository {
        /**
         * Object path for the POST in registerStationDevice, read through getObjectNameValue;
         * updateRemoteStationDevice passes the same path as a literal.
         */
        val OBJECT_NAME = "vobjects/station_device__v"

        /**
         * Stays null until the listener in loadStationDevices sees a successful installation-ID
         * task, and stays null for good if that task fails.
         */
        var firebaseId: String? = null

        fun getObjectNameValue(): String {
            return OBJECT_NAME
        }

        // Device ID sources in order: managed app restrictions, system property serials,
        // Build.SERIAL, Firebase installation ID.
        override fun getDeviceId(context: Context): String? {
            // The restrictions bundle is passed as a function reference, so AppRestrictionsConfig
            // reads it on demand; a null and an empty result both fall through to the next source.
            val deviceID = AppRestrictionsConfig.getDeviceId(context, ::getAppRestrictionsBundle)

            if (deviceID != null && deviceID != "") {
                println("DEBUG device ID from RestrictionsManager:$deviceID")
                return deviceID
            }

            // Null here means none of the four system-property keys gave a value other than empty
            // or "unknown".
            val serialNumber = getSerialFromSystemProperties()

            if (serialNumber != null) {
                println("DEBUG device ID from SystemProperties serial:$serialNumber")
                return serialNumber
            } else if (Build.SERIAL != "unknown") {
                println("DEBUG device ID from serial number API")
                return Build.SERIAL
            } else {
                // Can return null when loadStationDevices has not run or its task has not
                // finished, so every caller has to handle a null ID.
                println("DEBUG device ID from firebaseID : $firebaseId")
                return firebaseId
            }
        }

        /**
         * Returns null on success and a StationManagerError otherwise. It reads the new record's
         * id out of the POST response, reloads the full record by that id and caches it under
         * vault.id and the current username. Once an id is found it returns null, even if the
         * reload gives no record or there is no user, in which case nothing is cached.
         */
        override suspend fun registerStationDevice(
            appComps: AppDependencies,
            vault: Vault,
            currentStationId: String,
            context: Context
        ): StationManagerError? {
            val recordBody = buildRegisterStationDeviceBody(appComps, currentStationId, vault, context)
            val result = appComps.vaultApi.postQuery(
                getObjectNameValue(), ApiRequest.ActivityPayloadBody(
                    recordBody
                ), vault, true, "application/json"
            )
            val json = result.json
            val error = result.error
            // A transport or API error is returned before the body is parsed, so the JSON from a
            // failed call is never examined.
            if (error != null) {
                return StationManagerError(
                    StationDeviceErrorCode(202000),
                    "com.velmeria.station_manager.error.station_device_domain",
                    error
                )
            }
            println("Added station $currentStationId device record with error: $error")
            // The expected shape is {"data":[{"data":{"id":...}}]}. Each step is null-aware, so a
            // missing level at any depth ends at the parse error below with the raw JSON attached.
            val results = json?.arrayOrNull("data")
            val first = results?.objectAt(0)
            val firstData = first?.objectOrNull("data") as? JSONObject
            val newDeviceId = firstData?.valueOrNull("id") as? String
            newDeviceId?.let { deviceId ->
                val deviceResult = loadStationDeviceById(
                    deviceId,
                    appComps,
                    vault,
                    context
                )
                val currentUser = appComps.authService.getCurrentUser()
                val username = currentUser?.username
                if (deviceResult.stationDevice != null && username != null) {
                    appComps.documentStore.saveStationDevice(
                        deviceResult.stationDevice, vault.id, username, context
                    )
                }
                return null
            }
            val parsingError = StationManagerError(
                VaultStationManagerError(203014),
                "com.velmeria.station_manager.error.station_device_domain"
            )
            // When json itself is null, Kotlin's nullable toString stores the text "null" as the
            // argument.
            parsingError.putArg("JSON", json.toString())
            return parsingError
        }

        /**
         * Builds a one-element array, the shape the POST expects even for a single record.
         */
        private fun buildRegisterStationDeviceBody(
            appComps: AppDependencies, currentStationId: String, vault: Vault, context: Context
        ): JSONArray {
            val recordBody = JSONArray()
            val body = JSONObject()
            body.put("station__v", currentStationId)
            // When getDeviceId returns null, JSONObject.put with a null value removes the key, so
            // device_id__v is left out of the body.
            body.put("device_id__v", getDeviceId(context))
            body.put("login_user__v", appComps.authService.findVaultVersion(vault))
            recordBody.put(body)
            return recordBody
        }

        /**
         * Needs a current station, a logged-in username and a cached record that has an id;
         * without all three it returns an empty result and sends nothing. The cached record is
         * returned even when the PUT fails, with the error alongside it.
         */
        override suspend fun updateRemoteStationDevice(
            errors: List<StationManagerError?>?,
            appComps: AppDependencies,
            vault: Vault,
            context: Context,
            deviceInfo: DeviceInfo
        ): StationDeviceResult {
            val currentStation = StationStorage.loadStation(context)
            val currentUser = appComps.authService.getCurrentUser()
            val username = currentUser?.username
            if (currentStation == null || username == null) {
                GalnoTro.logDebug("UpdateRemoteStationDevice() notLoggedIn; currentStation:$currentStation, username:$username")
                return StationDeviceResult(null, null)
            }
            val localStationDevice = appComps.documentStore.loadStationDevice(
                currentStation.id, vault.id, username, context
            )
            if (localStationDevice?.id == null) {
                GalnoTro.logDebug("UpdateRemoteStationDevice() no local record; localStationDevice:$localStationDevice")
                return StationDeviceResult(null, null)
            }
            // A JVM assertion, so it only checks that the cached record belongs to the current
            // station when assertions are enabled at runtime.
            assert(localStationDevice.station.id == currentStation.id)
            val apiResult = appComps.vaultApi.putQuery(
                "vobjects/station_device__v",
                buildUpdateStationDeviceBody(
                    errors, localStationDevice, appComps, context, deviceInfo
                ),
                vault
            )
            var cacheError: StationManagerError? = null
            // The wrapped error carries the record's name as the StationDeviceName argument.
            if (apiResult.error != null) {
                cacheError = StationManagerError(
                    StationDeviceErrorCode(202002),
                    "com.velmeria.station_manager.error.station_device_domain",
                    apiResult.error
                )
                cacheError.putArg("StationDeviceName", localStationDevice.name)
            }
            return StationDeviceResult(
                localStationDevice,
                cacheError
            )
        }

        /**
         * Which sync fields are sent depends on whether syncErrors holds at least one non-null
         * entry. For example, listOf(null) counts as a success: last_successful_sync__v is stamped
         * and sync_details__v is cleared to "". With one real error, only sync_details__v is sent
         * and the last-success time on the server is left unchanged.
         */
        private fun buildUpdateStationDeviceBody(
            syncErrors: List<StationManagerError?>?, stationDevice: StationDevice, appComps: AppDependencies, context: Context, deviceInfo: DeviceInfo
        ): JSONArray {
            val recordBody = JSONArray()
            val body = JSONObject()
            // Time comes from NetworkClock rather than the device clock, and the same instant
            // drives both the sync timestamp and the days-left figure.
            val now = NetworkClock.currentTime()
            val details = buildSyncDetails(syncErrors, context)
            val deviceName = getDeviceId(context)
            // An empty string when no enforcement date is stored or fewer than 7 days have passed
            // (see getDaysLeftToUpgrade).
            val daysLeftToUpgrade = getDaysLeftToUpgrade(appComps, now)
            if (syncErrors?.filterNotNull()?.isNotEmpty() == true) {
                body.put("sync_details__v", details)
            } else {
                body.put("last_successful_sync__v", DateTimeUtils.formatUtc(now))
                body.put("sync_details__v", "")
            }
            body.put("id", stationDevice.id)
            body.put("operating_system__v", "Android")
            body.put("operating_system_version__v", deviceInfo.osVersion)
            body.put("application_version__v", "253.0.0-7088")
            // Resends the current device ID on each update, so a change in which ID source answers
            // is carried to the server record.
            body.put("device_id__v", deviceName)
            body.put("days_left_to_upgrade__v", daysLeftToUpgrade)
            recordBody.put(body)
            return recordBody
        }

        /**
         * Deactivates every server record that carries this device's ID. The list it returns holds
         * the records that were loaded, not the outcomes of the deactivation posts. With no device
         * ID it returns a one-element list holding an empty result and makes no request.
         */
        override suspend fun removeRemoteStationDevice(
            appComps: AppDependencies,
            vault: Vault,
            context: Context
        ): StationDeviceResults {
            val thisDeviceID = getDeviceId(context)
            if (thisDeviceID == null) {
                val result = StationDeviceResult(null, null)
                return StationDeviceResults(arrayListOf(result))
            } else {
                val loadedDevices = StationDeviceManager.loadStationDevicesByDeviceId(
                    thisDeviceID,
                    appComps,
                    vault,
                    context
                )
                StationDeviceManager.deactivateStationDevices(
                    loadedDevices, appComps, vault
                )
                return loadedDevices
            }
        }

        /**
         * Starts the Firebase installation-ID task and returns without waiting for it, so
         * firebaseId can still be null right after this call.
         */
        override suspend fun loadStationDevices() {
            FirebaseInstallations.getInstance().id.addOnCompleteListener { result ->
                if (result.isSuccessful) {
                    firebaseId = result.result
                }
            }
        }

        /**
         * Reached from refreshStationDevice only when the found record is approved. It reloads
         * that record by id from the server. If the reload yields no record, or the record is
         * still approved and its deactivation succeeds, or it is in any other state, the cached
         * copy is deleted. It returns 202001 when the reload or the deactivation fails, and then
         * the cache is left alone.
         */
        private suspend fun approveStationDevice(
            appComps: AppDependencies, vault: Vault, context: Context
        ): StationManagerError? {
            val currentUser = appComps.authService.getCurrentUser()
            val username = currentUser?.username
            if (currentUser == null || username == null) {
                return null
            }
            // findRemoteStationDevice returns the cached copy when there is one, so the id used
            // below usually comes from the cache rather than from a fresh query.
            val remoteStationDevice = findRemoteStationDevice(appComps, vault, context)
            val remoteStationDeviceRecord = remoteStationDevice.stationDevice
            val currentStation = StationStorage.loadStation(context)
            if (remoteStationDeviceRecord == null) {
                return null
            }
            assert(remoteStationDeviceRecord.station.id == currentStation?.id)
            val stationDeviceId = remoteStationDeviceRecord.id
            val localStationDeviceResult = loadStationDeviceById(
                stationDeviceId, appComps, vault, context
            )
            localStationDeviceResult.error?.let { errorData ->
                return StationManagerError(
                    StationDeviceErrorCode(202001),
                    "com.velmeria.station_manager.error.station_device_domain",
                    errorData.vaultError
                )
            }

            val localStationDeviceRecord = localStationDeviceResult.stationDevice
            if (localStationDeviceRecord == null) {
                appComps.documentStore.deleteStationDevice(
                    remoteStationDeviceRecord.station.id, vault.id, username, context
                )
                return null
            }
            // Deletion follows the deactivation post, so a failed post returns early and keeps the
            // cached record.
            if (localStationDeviceRecord.state == "approved_state__v") {
                val deactivateStationDeviceHttpResult = deactivateStationDevice(
                    localStationDeviceRecord, appComps, vault
                )
                deactivateStationDeviceHttpResult.error?.let { e ->
                    return StationManagerError(
                        StationDeviceErrorCode(202001),
                        "com.velmeria.station_manager.error.station_device_domain",
                        e
                    )
                }
                appComps.documentStore.deleteStationDevice(
                    remoteStationDeviceRecord.station.id, vault.id, username, context
                )
                return null
            }
            appComps.documentStore.deleteStationDevice(
                remoteStationDeviceRecord.station.id, vault.id, username, context
            )
            return null
        }

        /**
         * Posts a form-encoded body whose only field is the record id, to the path
         * StationDevicePaths builds for that same id.
         */
        private suspend fun deactivateStationDevice(
            localStationDeviceRecord: StationDevice, appComps: AppDependencies, vault: Vault
        ): VaultNetworkingResult {
            val path = StationDevicePaths.deactivatePath(localStationDeviceRecord.id)
            val params = mutableMapOf<String, String>()
            params["id"] = localStationDeviceRecord.id
            return appComps.vaultApi.postQuery(
                path,
                ApiRequest.FormPayload(params),
                vault,
                true,
                "application/x-www-form-urlencoded"
            )
        }

        /**
         * Maps results one for one. Null entries and entries without a stationDevice become null,
         * so the removal list keeps the input's size and order. The posts run one after another,
         * because each suspending call finishes inside map before the next starts.
         */
        private suspend fun deactivateStationDevices(
            loadedDevices: StationDeviceResults, appComps: AppDependencies, vault: Vault
        ): StationDeviceRemovalResults {
            val removalList = loadedDevices.results.map { result ->
                result?.let { deviceData: StationDeviceResult ->
                    deviceData.stationDevice?.let { localStationDeviceRecord: StationDevice ->
                        return@let StationDeviceManager.deactivateStationDevice(
                            localStationDeviceRecord, appComps, vault
                        )
                    }
                }

            }
            return StationDeviceRemovalResults(ArrayList(removalList))
        }

        /**
         * The order matters: with no username it does nothing, a lookup error is returned before
         * anything else, and only an approved record leads on to approveStationDevice. Any other
         * state returns null.
         */
        override suspend fun refreshStationDevice(
            appComps: AppDependencies,
            vault: Vault,
            context: Context
        ): StationManagerError? {
            val currentUser = appComps.authService.getCurrentUser()
            val username = currentUser?.username
            if (username == null) {
                return null
            }
            val remoteStationDevice = findRemoteStationDevice(appComps, vault, context)
            val missingStationDevice = remoteStationDevice.stationDevice
            val currentStation = StationStorage.loadStation(context)
            remoteStationDevice.error?.let { error ->
                return error
            }
            if (missingStationDevice == null) {
                return null
            }
            if (missingStationDevice.state == "approved_state__v") {
                return approveStationDevice(appComps, vault, context)
            }
            assert(missingStationDevice.station.id == currentStation?.id)
            return null
        }

        /**
         * A synchronous, cache-only lookup. It loads the vault and station from storage and then
         * goes through appComps.stationDeviceRepository, so the implementation wired into appComps
         * decides the result.
         */
        override fun getStationDevice(appComps: AppDependencies, context: Context): StationDevice? {
            val vault = VaultStorage.loadVault(context)
            val station = StationStorage.loadStation(context)
            if (vault != null && station != null) {
                return appComps.stationDeviceRepository.buildStationDevice(
                    appComps, vault, station.id, context
                )
            }
            return null
        }

        /**
         * Prefers the cached record. Otherwise it queries the server by current station and device
         * ID, newest modified_date__v first, so row 0 is the most recently modified match. Only an
         * approved result is written back to the cache. A missing station, user or device ID gives
         * an empty result with no error.
         */
        private suspend fun findRemoteStationDevice(
            appComps: AppDependencies,
            vault: Vault,
            context: Context
        ): StationDeviceResult {
            val currentStation = StationStorage.loadStation(context)
            val currentUser = appComps.authService.getCurrentUser()
            val username = currentUser?.username
            val deviceID = getDeviceId(context)
            if (currentStation == null || username == null || deviceID == null) {
                return StationDeviceResult(null, null)
            }
            val localRecord = appComps.documentStore.loadStationDevice(
                currentStation.id, vault.id, username, context
            )
            if (localRecord != null) {
                return StationDeviceResult(localRecord, null)
            }

            // Both values are escaped with escapeVqlString before they go inside single quotes, so
            // a quote in an ID cannot end the string literal early.
            val query = "query?q=SELECT id, name__v, station__vr.id, " + "station__vr.name__v, station__vr.description__v," + " device_id__v, state__v, login_user__v," + " modified_date__v" + " FROM station_device__v" + " WHERE station__vr.id = '" + escapeVqlString(currentStation.id) + "'" + " AND device_id__v = '" + escapeVqlString(deviceID) + "'" + " ORDER BY modified_date__v DESC"

            val result = appComps.vaultApi.getQuery(query, null, vault)
            // A null body skips this block and falls to the 203016 error below, which can wrap a
            // null result.error.
            result.json?.let { json ->
                return if (result.error == null) {
                    val (parsed, parseError) = parseStationDeviceResponse(appComps, json, vault)
                    if (parsed != null && parseError == null) {
                        if (parsed.state == "approved_state__v" && username != null) {
                            appComps.documentStore.saveStationDevice(
                                parsed, vault.id, username, context
                            )
                        }
                        return StationDeviceResult(parsed, null)
                    }
                    // A parse error is passed on as is. An empty data array gives (null, null),
                    // which callers treat as not found rather than as a failure.
                    StationDeviceResult(null, parseError)
                } else StationDeviceResult(
                    null,
                    StationManagerError(
                        VaultStationManagerError(203016),
                        "com.velmeria.station_manager.error.station_device_domain",
                        result.error
                    )
                )
            }
            return StationDeviceResult(
                null,
                StationManagerError(
                    VaultStationManagerError(203016),
                    "com.velmeria.station_manager.error.station_device_domain",
                    result.error
                )
            )
        }

        /**
         * Backslashes have to be doubled before quotes are escaped. For example, a'b\ becomes
         * a'b\\ and then a\'b\\. In the reverse order, the backslash added for the quote would
         * itself be doubled and the quote left bare.
         */
        private fun escapeVqlString(value: String): String {
            return value.replace("\\", "\\\\").replace("'", "\\'")
        }

        /**
         * Reads only the document store, with no network call, and returns null when no user is
         * logged in.
         */
        override fun buildStationDevice(
            appComps: AppDependencies, vault: Vault, stationId: String, context: Context
        ): StationDevice? {
            val currentUser = appComps.authService.getCurrentUser()
            val username = currentUser?.username
            if (username == null) {
                return null
            }
            val buildStationDevice = appComps.documentStore.loadStationDevice(
                stationId, vault.id, username, context
            )
            return buildStationDevice
        }

        /**
         * A request error or a missing body each give a one-element list holding a 203016 error.
         * The body error uses a fixed APIError code because there is no VaultError from the call
         * to wrap.
         */
        private suspend fun loadStationDevicesByDeviceId(
            deviceId: String, appComps: AppDependencies, vault: Vault, context: Context
        ): StationDeviceResults {
            val query = StationDevicePaths.byDeviceIdQuery(deviceId)
            val result = appComps.vaultApi.getQuery(query, null, vault)
            result.error?.let { e ->
                return StationDeviceResults(
                    arrayListOf(
                        StationDeviceResult(
                            null, StationManagerError(
                                VaultStationManagerError(203016),
                                "com.velmeria.station_manager.error.station_device_domain",
                                e
                            )
                        )
                    )
                )
            }
            if (result.json == null) {
                return StationDeviceResults(
                    arrayListOf(
                        StationDeviceResult(
                            null, StationManagerError(
                                VaultStationManagerError(203016),
                                "com.velmeria.station_manager.error.station_device_domain",
                                VaultError(APIError(104000), ErrorCategory.defaultCategory())
                            )
                        )
                    )
                )
            }
            return parseStationDeviceListResponse(appComps, result.json, vault)
        }

        /**
         * Same error handling as loadStationDevicesByDeviceId, but for one record, parsed from row
         * 0 of the response.
         */
        private suspend fun loadStationDeviceById(
            id: String, appComps: AppDependencies, vault: Vault, context: Context
        ): StationDeviceResult {
            val query = StationDevicePaths.byIdQuery(id)
            val result = appComps.vaultApi.getQuery(query, null, vault)

            if (result.error != null) {
                return StationDeviceResult(
                    null, StationManagerError(
                        VaultStationManagerError(203016),
                        "com.velmeria.station_manager.error.station_device_domain",
                        result.error
                    )
                )
            }

            if (result.json == null) {
                return StationDeviceResult(
                    null, StationManagerError(
                        VaultStationManagerError(203016),
                        "com.velmeria.station_manager.error.station_device_domain",
                        VaultError(APIError(104000), ErrorCategory.defaultCategory())
                    )
                )
            }

            val (stationDevice, error) = parseStationDeviceResponse(appComps, result.json, vault)
            return StationDeviceResult(
                stationDevice,
                error,
            )
        }

        /**
         * An empty data array means not found: it returns (null, null) with no error. A missing
         * data key is different. The length check is then null == 0, which is false, so a null row
         * goes to parseStationDevice2 and comes back as a 203015 error.
         */
        private fun parseStationDeviceResponse(
            appComps: AppDependencies, json: JSONObject, vault: Vault
        ): StationDeviceResult {
            val array = json.arrayOrNull("data")
            if (array?.length() == 0) {
                GalnoTro.logDebug("StationDeviceManager::parseStationDevice() empty json")
                return StationDeviceResult(null, null)
            }
            val data = array?.objectAt(0)
            return parseStationDevice2(data, appComps, vault, json)
        }

        /**
         * Checks in two stages. A null row or missing station fields fail first with 203015. Any
         * other missing field fails with 203014, and the whole response is attached as the JSON
         * argument. The login id comes from the current user's findVaultVersion when that is
         * non-null, and falls back to login_user__v in the row otherwise. It must parse as an Int:
         * "1234" passes, "abc" fails with 203014. station_configuration__v is optional and may be
         * null.
         */
        private fun parseStationDevice2(
            data: JSONObject?,
            appComps: AppDependencies,
            vault: Vault,
            json: JSONObject
        ): StationDeviceResult {
            val deviceId = data?.valueOrNull("id") as? String
            val remoteStationId = data?.valueOrNull("name__v") as? String
            val stationId = data?.valueOrNull("station__vr.id") as? String
            val stationName = data?.valueOrNull("station__vr.name__v") as? String
            val stationDescription = data?.valueOrNull("station__vr.description__v") as? String
            val stationSpecificJson = data?.valueOrNull("station__vr.station_configuration__v") as? String
            val hasErrorData = listOf(stationId, stationName, stationDescription).any { it == null }
            if (hasErrorData) {
                return StationDeviceResult(
                    null, StationManagerError(
                        VaultStationManagerError(203015),
                        "com.velmeria.station_manager.error.station_device_domain"
                    )
                )
            }
            val deviceName = data?.valueOrNull("device_id__v") as? String
            val stationDeviceState = data?.valueOrNull("state__v") as? String
            var loginId = data?.valueOrNull("login_user__v") as? String
            val currentUserId = appComps.authService.findVaultVersion(vault)
            if (currentUserId != null) {
                loginId = currentUserId
            }
            if (loginId == null) {
                // With no login id, it logs to Crashlytics and to GalnoTro whether the current
                // user and its id are null, plus the current activity's class names. A 203014
                // error still follows, because loginId?.toIntOrNull() is null.
                with(FirebaseCrashlytics.getInstance()) {
                    val loggerSummary = StringBuilder()
                    loggerSummary.append("CurrentUser Is Null? " + (appComps.authService.getCurrentUser() == null) + "\n")
                    loggerSummary.append("CurrentUser UserID is Null? " + (appComps.authService.findVaultVersion(vault) == null) + "\n")
                    DocViewerApp.currentActivity?.let { activity ->
                        loggerSummary.append("CurrentActivity localClassName " + activity.localClassName + "\n")
                        loggerSummary.append("CurrentActivity ComponentName " + activity.componentName + "\n")
                        loggerSummary.append("CurrentActivity className " + activity::class.simpleName + "\n")
                    }
                    val msg = loggerSummary.toString()
                    GalnoTro.logDebug(msg)
                    log(msg)
                }
            }
            val hasParsingError = listOf(
                deviceId,
                remoteStationId,
                stationId,
                stationName,
                stationDescription,
                deviceName,
                stationDeviceState,
                loginId?.toIntOrNull()
            ).any { it == null }
            val parsingError = if (hasParsingError) {
                val error = StationManagerError(
                    VaultStationManagerError(203014),
                    "com.velmeria.station_manager.error.station_device_domain"
                )
                error.putArg("JSON", json.toString())
                error
            } else {
                null
            }
            // The !! operators cannot throw here, because hasParsingError has already checked each
            // of these values, including that loginId parses as an Int.
            val stationDevice = if (parsingError == null) {
                val station = Station(
                    stationName!!,
                    stationDescription!!,
                    stationId!!,
                    stationSpecificJson,
                )
                StationDevice(
                    deviceId!!,
                    remoteStationId!!,
                    station,
                    deviceName!!,
                    Integer.parseInt(loginId!!),
                    stationDeviceState!!
                )
            } else {
                null
            }
            return StationDeviceResult(stationDevice, parsingError)
        }

        /**
         * Same empty-array handling as parseStationDeviceResponse, but wrapped as a one-element
         * list. A missing data key gives an empty list from parseStationDeviceList.
         */
        private fun parseStationDeviceListResponse(
            appComps: AppDependencies, json: JSONObject, vault: Vault
        ): StationDeviceResults {
            val array = json.arrayOrNull("data")
            if (array?.length() == 0) {
                GalnoTro.logDebug("StationDeviceManager::parseStationDevice() empty json")
                val result = StationDeviceResult(null, null)
                return StationDeviceResults(arrayListOf(result))
            }
            return parseStationDeviceList(
                array, appComps, vault, json
            )
        }

        /**
         * Parses each row on its own, so one bad row becomes an error entry without stopping the
         * rest. Every entry carries the whole response JSON for its error argument. A row that
         * objectAt returns as null becomes a 203015 entry.
         */
        private fun parseStationDeviceList(
            array: JSONArray?,
            appComps: AppDependencies,
            vault: Vault,
            json: JSONObject
        ): StationDeviceResults {
            val parsed = arrayListOf<StationDeviceResult>()
            var i = 0
            while (array != null && i < array.length()) {
                val data = array.objectAt(i)
                parsed.add(
                    StationDeviceManager.parseStationDevice2(
                        data, appComps, vault, json
                    )
                )
                i++
            }
            return StationDeviceResults(parsed)
        }

        /**
         * Null input gives null, and an empty or all-null list gives "". Non-null errors are
         * turned into display messages and joined by a blank line. The result is capped at 1500
         * characters. For example, a 1600-character text keeps its first 1497 characters and ends
         * with "..." for exactly 1500.
         */
        fun buildSyncDetails(
            errors: List<StationManagerError?>?, context: Context
        ): String? {
            errors ?: return null
            val details = errors.filterNotNull()
                .joinToString("\n\n") {
                    ErrorMessageMapper.stationErrorMessage(context, it).message
                }
            if (details.length > 1500) {
                return details.take(1497) + "..."
            }
            return details
        }

        fun getDaysLeftToUpgrade(
            appComps: AppDependencies, currentDate: Date
        ): String {
            // Returns "" with no stored enforcement date.
            val graceDate = appComps.enforcementDateStore.getVersionEnforceDate()
            val deviceDays = if (graceDate != null) {
                EnforcementPolicy.daysBetween(graceDate, currentDate)
            } else {
                return ""
            }
            // From day 7 on, report the days left of a 67-day window.
            if (deviceDays >= 7) {
                // For example, deviceDays 10 gives "57" and 70 gives "-3", since the value is not
                // clamped. deviceDays 6 gives "".
                return (67 - deviceDays).toString()
            } else {
                return ""
            }
        }

        /**
         * Reads the hidden android.os.SystemProperties.get(String) by reflection and tries
         * gsm.sn1, ril.serialnumber, ro.serialno and sys.serialnumber in that order. It moves on
         * to the next key while the value is "" or "unknown". Any exception, such as the class
         * missing, access being refused or a non-String result, is printed, and the method returns
         * null.
         */
        fun getSerialFromSystemProperties(): String? {
            try {
                val c = Class.forName("android.os.SystemProperties")
                val get = c.getMethod("get", *arrayOf<Class<*>>(String::class.java))
                // get is static, so Method.invoke ignores the receiver c; that first argument only
                // fills the required slot.
                var serialNumber = get.invoke(c, *arrayOf<Any>("gsm.sn1")) as String
                if (serialNumber == "" || serialNumber == "unknown") {
                    serialNumber = get.invoke(c, *arrayOf<Any>("ril.serialnumber")) as String
                }
                if (serialNumber == "" || serialNumber == "unknown") {
                    serialNumber = get.invoke(c, *arrayOf<Any>("ro.serialno")) as String
                }
                if (serialNumber == "" || serialNumber == "unknown") {
                    serialNumber = get.invoke(c, *arrayOf<Any>("sys.serialnumber")) as String
                }

                if (serialNumber.isNotEmpty() && serialNumber != "unknown") {
                    return serialNumber
                }
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

            return null
        }
    }
}
