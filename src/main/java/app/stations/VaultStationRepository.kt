/*
 * Loads active stations from a Vault and decides whether station access may go ahead after version
 * checks. fetchStationsForVault first asks the version fetcher for the Vault's version.
 * handleVersion and checkWithVersion then compare that version with the fetcher's minimum version
 * and the stored enforcement date. Only when both checks pass does the permissions manager check
 * user access. getStations works on its own: it runs one query and maps each returned row to a
 * Station. Every result, success or failure, is returned as an Outcome carrying a
 * StationManagerError code.
 */
package app.stations

import app.cache.optValue
import app.network.NetworkClock
import app.response.ErrorCategory
import app.response.VaultError
import app.result.Outcome
import app.station.state.ClientPermissionsManager
import app.vault.client.VaultApi
import app.version.VaultVersionFetcher
import app.version.VaultVersionResponse
import app.version2.EnforcementDateStore
import app.version2.EnforcementPolicy
import app.version2.Version
import com.velmeria.vault.android.ims.core.error.APIError
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.VaultPickerError
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.Station
import error.display.StationManagerError
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vault station data source
 *
 * @property appComps the app dependency object, also used for the context
 * @property vaultApi the API used to query the active stations
 * @property versionManager the version manager that fetches the Vault version and holds the current app version
 * @property versionWriter the store that provides the last sync date
 * @property permissionsManager the permission manager that will request the station permissions
 *
 */
class VaultStationRepository(
        private val appComps: AppDependencies,
        private val vaultApi: VaultApi,
        private val versionManager: VaultVersionFetcher,
        private val versionWriter: EnforcementDateStore,
        private val permissionsManager: ClientPermissionsManager): VaultStationSource {

    /**
     * Any throwable from the query or from parsing, such as a row that is not a JSONObject,
     * becomes a 201000 failure that drops the underlying exception. An error reported in the
     * response becomes 201002 and keeps that error.
     */
    override suspend fun getStations(vault: Vault): Outcome<List<Station>, StationManagerError> {
        return try {
            val params = "query?q=SELECT name__v, description__v, id, station_configuration__v FROM station__v WHERE status__v='active__v'"
            val json = vaultApi.getQuery(params, null, vault)
            if (json.error != null) {
                Outcome.Failure(
                        StationManagerError(VaultPickerError(201002), "com.velmeria.station_manager.vault_picker", json.error))
            } else {
                // A response with no data array gives an empty success list, not a failure.
                val data = json.json?.optValue("data") as JSONArray?
                val stations = mutableListOf<Station>()
                if (data != null) {
                    repeat(data.length()) {
                        val station = parseStation(data[it] as JSONObject)
                        stations.add(station)
                    }
                }
                Outcome.Success(stations)
            }
        } catch (e: Throwable) {
            Outcome.Failure(StationManagerError(VaultPickerError(201000), "com.velmeria.station_manager.vault_picker"))
        }
    }

    override suspend fun fetchStationsForVault(vault: Vault): Outcome<Unit, StationManagerError> {
        // check the version before we fetch the stations
        val response: VaultVersionResponse = enforceVersion(vault)
        return if (response.error != null) {
            Outcome.Failure(response.error)
        } else {
            // A version response with neither an error nor version info fails with 203028.
            response.vaultVersionInfo?.let { handleVersion(vault, it) }
                    ?: Outcome.Failure(StationManagerError(VaultStationManagerError(203028), "com.velmeria.station_manager.vault_picker"))
        }
    }

    private fun getCurrentVersion(): Version? {
        return versionManager.getMinimumVersion()
    }

    private suspend fun enforceVersion(vault: Vault): VaultVersionResponse {
        return versionManager.fetchVersion(appComps, vault, null)
    }

    /**
     * True only when a current version exists and isAtLeastTwoNewerThan(vaultVersion) returns
     * false. With no current version the elvis gives true, which is negated to false, so
     * handleVersion fails with 203029.
     */
    private fun isVersionMismatch(vaultVersion: Version): Boolean {
        return !(getCurrentVersion()?.isAtLeastTwoNewerThan(vaultVersion) ?: true)
    }

    /**
     * The gap must be strictly more than 67 days: a gap of 68 days is overdue, 67 is not.
     */
    private fun isSyncOverdue(lastSyncDate: Date, now: Date): Boolean {
        val daysDiff = EnforcementPolicy.daysBetween(lastSyncDate, now)
        return daysDiff > 67L
    }

    /**
     * All three conditions must hold: the local version is newer than the Vault's, an enforcement
     * date has been stored, and that date is overdue against the network clock. A null local
     * version or a missing date means no sync is required.
     */
    private fun isSyncRequired(vaultVersion: Version, localVersion: Version?): Boolean {
        val lastSyncDate = versionWriter.getVersionEnforceDate()
        val now = NetworkClock.currentTime()
        return localVersion?.isNewerThan(vaultVersion) == true && null != lastSyncDate && isSyncOverdue(lastSyncDate, now)
    }

    private fun buildCurrentError(vaultVersion: Version): StationManagerError {
        return buildUpgradeError(vaultVersion, getCurrentVersion())
    }

    /**
     * Builds error 203029. AppVersion is added only when a current version exists, while
     * VaultVersion is always added.
     */
    private fun buildVersionError(appVersion: Version): StationManagerError {
        val localVersion = getCurrentVersion()?.versionString
        val vaultVersion = appVersion.versionString
        val baseError = VaultError(
                APIError(104000),
                ErrorCategory.ClientError)
        return StationManagerError(
                VaultStationManagerError(203029),
                "com.velmeria.station_manager.sync", baseError).apply {
            localVersion?.let { putArg("AppVersion", localVersion) }
            putArg("VaultVersion", vaultVersion)
        }
    }

    /**
     * Builds error 203032. Unlike buildVersionError, AppVersion is always put, as an empty string
     * when there is no local version.
     */
    private fun buildUpgradeError(vaultVersion: Version, localVersion: Version?): StationManagerError {
        val appVersion = localVersion?.versionString ?: ""
        val vaultAppVersion = vaultVersion.versionString
        val baseError = VaultError(
                APIError(104000),
                ErrorCategory.ClientError)
        return StationManagerError(
                VaultStationManagerError(203032),
                "com.velmeria.station_manager.sync", baseError).apply {
            putArg("AppVersion", appVersion)
            putArg("VaultVersion", vaultAppVersion)
        }
    }

    private fun parseStation(json: JSONObject): Station {
        val name = json.optValue("name__v").toString()
        val description = json.optValue("description__v").toString()
        val id = json.optValue("id").toString()
        val stationConfig = json.optValue("station_configuration__v").toString()
        return Station(name, description, id, stationConfig)
    }

    /**
     * Returns the access-check error, or null, which fetchActiveStations treats as success.
     */
    private suspend fun requestStations(vault: Vault): StationManagerError? {
        return permissionsManager.checkUserAccess(appComps, vault, appComps.context)
    }

    private suspend fun fetchActiveStations(vault: Vault): Outcome<Unit, StationManagerError> {
        requestStations(vault)?.let {
            return Outcome.Failure(it)
        }
        return Outcome.Success(Unit)
    }

    /**
     * Reached only when isVersionMismatch is true. An overdue sync fails with 203032 before any
     * access check; otherwise the access check decides the result.
     */
    private suspend fun checkWithVersion(vault: Vault, vaultVersion: Version): Outcome<Unit, StationManagerError> {
        return if (isSyncRequired(vaultVersion, getCurrentVersion())) {
            Outcome.Failure(buildCurrentError(vaultVersion))
        } else {
            fetchActiveStations(vault)
        }
    }

    private suspend fun handleVersion(vault: Vault, appVersion: Version): Outcome<Unit, StationManagerError> {
        return if (isVersionMismatch(appVersion)) {
            checkWithVersion(vault, appVersion)
        } else {
            val error = buildVersionError(appVersion)
            Outcome.Failure(error)
        }
    }
}
