package com.velmeria.vault.station_manager.objects

import android.content.Context
import app.cache.CacheFieldDefinitions
import app.cache.VaultDocumentCache
import app.cache2.VaultDocument
import app.network.NetworkClock
import app.response.VaultError
import app.support2.ResponseErrorParser
import app.vault.client.VaultNetworkingResult
import app.version2.VersionEnforcer
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import com.velmeria.vault.station_manager.helpers.ResponseErrorMapper
import com.velmeria.vault.station_manager.helpers.StationHelpers
import com.velmeria.vault.station_manager.ims.Cache.JSON.FieldType
import device.DeviceInfo
import error.display.ErrorMessageMapper
import error.display.StationManagerError
import galnotro.GalnoTro
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import app.sync.local.ErrorEntity
import app.sync.local.toDisplayableErrors
import app.station.state.DocumentStatus
import app.station.state.DownloadStatusBroadcastPackage
import app.station.state.MetadataUpdatedBroadcastPackage
import app.station.state.ParsedSyncResponse
import app.station.state.SyncResult
import app.station.sync.SyncApiResponse
import org.json.JSONObject
import vault.sync.DocumentPropertyConverter
import vault.sync.StationConfigChecker
import vault.sync.SyncResponseHandler

class SyncManager {
    companion object {
        private const val syncDomain = "com.velmeria.station_manager.sync"

        /**
         * True from the moment a sync starts until its result has been handled.
         */
        val syncInProgressState = MutableStateFlow(false)

        /**
         * The scope of the sync that is running, null while none is; stopSync cancels it.
         */
        var scope: CoroutineScope? = null
            private set

        // One event per sync that rewrote the station's document metadata.
        private val metadataUpdated = MutableSharedFlow<MetadataUpdatedBroadcastPackage>(
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

        fun metadataUpdatedEvents(): SharedFlow<MetadataUpdatedBroadcastPackage> = metadataUpdated.asSharedFlow()

        /**
         * Runs one full sync of the station and returns its result. isStopped is checked between
         * the steps; when it turns true the sync is cancelled.
         */
        suspend fun launchSync(
            appComps: AppDependencies,
            vault: Vault,
            station: Station,
            context: Context,
            isStopped: () -> Boolean = { false }
        ): SyncResult = coroutineScope {
            scope = this
            try {
                fullSyncTask(appComps, vault, context.applicationContext, station) {
                    if (isStopped()) throw CancellationException("Sync stopped")
                }.invoke(this)
            } finally {
                if (scope === this) scope = null
            }
        }

        fun stopSync() {
            scope?.cancel()
        }

        /**
         * Returns the work as a suspend block; nothing runs until it is invoked.
         */
        private fun fullSyncTask(
            appComps: AppDependencies, vault: Vault, applicationContext: Context, station: Station,
            streamlinedAuthentication: () -> Unit
        ): suspend CoroutineScope.() -> SyncResult = {
            // Report the pending records as placeholder errors while the sync runs
            val placeHolderErrors = appComps.syncDataSource.storedErrors.toDisplayableErrors()
            processSyncErrorsAsync(SyncResult(ParsedSyncResponse.SYNC_IN_PROGRESS, placeHolderErrors), appComps)
            val syncResult = runFullSyncAsync(appComps, vault, applicationContext, station, streamlinedAuthentication)

            // If sync is not in progress, handle the sync result
            if (syncResult.response != ParsedSyncResponse.SYNC_IN_PROGRESS) {
                // A result still marked in progress is neither handled nor clears the in-progress
                // flag.
                handleSyncResultAsync(applicationContext, syncResult, appComps)
                syncInProgressState.value = false
            }

            // Return the sync result
            syncResult
        }

        /**
         * Stores the sync status and replaces the stored errors with the result's errors; both
         * are read back by the library screen and the forced-logout observer.
         */
        suspend fun processSyncErrorsAsync(result: SyncResult, appComps: AppDependencies) {
            val database = appComps.syncDataSource
            // The errors are in place before the status changes, as the library reads them when
            // the status does.
            database.deleteErrors()
            result.errors?.forEach { database.insertError(ErrorEntity(it)) }
            database.recordResult(app.sync.local.SyncResult(result.response))
        }

        /**
         * A sync already running makes this return SYNC_IN_PROGRESS without doing anything.
         * Otherwise: the sync request, its failure cases (logout, permissions), the vault version
         * check, the document fields, the station documents, their categories and the station
         * device record, in that order.
         */
        suspend fun runFullSyncAsync(
            appComps: AppDependencies,
            vault: Vault,
            context: Context,
            station: Station,
            checkpoint: () -> Unit
        ): SyncResult {
            if (!syncInProgressState.compareAndSet(false, true)) {
                return SyncResult(ParsedSyncResponse.SYNC_IN_PROGRESS, null)
            }
            return try {
                runSteps(appComps, vault, context, station, checkpoint)
            } catch (e: CancellationException) {
                syncInProgressState.value = false
                throw e
            } catch (e: Exception) {
                GalnoTro.logThrowable(e)
                SyncResult(ParsedSyncResponse.SYNC_FAILED, listOf(syncError(VaultError.fromThrowable(e))))
            }
        }

        private suspend fun runSteps(
            appComps: AppDependencies,
            vault: Vault,
            context: Context,
            station: Station,
            checkpoint: () -> Unit
        ): SyncResult {
            val now = NetworkClock.currentTime()
            SyncTimeStore.setStartCurrentSyncTime(now, context)
            SyncTimeStore.setLastAttemptedSyncTime(now, context)

            val strategy = appComps.stationSyncStrategy
            val response = strategy.sendSyncRequest(appComps, context, vault)
                ?: return SyncResult(ParsedSyncResponse.SYNC_FAILED, listOf(syncError(null)))
            checkpoint()
            strategy.handleSyncResult(response, appComps, context)?.let { return it }
            val syncApiResponse = parseSyncApiResponse(response.json!!)

            val errors = mutableListOf<StationManagerError>()
            errors.addAll(ResponseErrorMapper.collectResponseErrors(syncApiResponse))

            // An app version the vault no longer supports stops the sync here.
            val versionResponse = appComps.versionFetcher.fetchVersion(appComps, vault, syncApiResponse.vaultVersion)
            versionResponse.error?.let { errors.add(it) }
            VersionEnforcer.checkSyncState(versionResponse, now, appComps)?.let {
                errors.add(it)
                return SyncResult(ParsedSyncResponse.SYNC_FAILED, errors)
            }
            checkpoint()

            SyncResponseHandler.applyProperties(appComps, context, syncApiResponse)
            val username = appComps.authService.getCurrentUser()?.username
                ?: return SyncResult(ParsedSyncResponse.SYNC_FAILED, errors + syncError(null))
            val documentsResponse = strategy.getSyncConfig()
                .sync(appComps, context, vault, station, username, syncApiResponse)
            documentsResponse.error?.let { errors.add(it) }
            checkpoint()

            documentsResponse.documents?.let { documents ->
                DocumentPropertyConverter.convertDocuments(
                    context, documents, StationConfigChecker.isStationConfigured(syncApiResponse), syncApiResponse
                )
                // Each document's first rendition gives its type, size and checksum.
                val vaultDocuments = List(documents.length()) { VaultDocument(documents.getJSONObject(it)) }
                StationHelpers.applyRenditions(ArrayList(vaultDocuments))
                    ?.let { errors.add(syncError(it)) }
                // The queryable document fields of the response are the cached fields that search reads.
                val fields = ResponseErrorMapper.toResponse(syncApiResponse.documentFields).fields
                CacheFieldDefinitions.saveCustomFields(fields.map { VaultJSONDocumentField(it.first, FieldType.TEXT) }, "JSONCache", vault, context)
                // The station's document list replaces the cached one.
                val cache = VaultDocumentCache.createJsonCache(vault, context)
                val cacheError = cache.clearCache(context) ?: cache.cacheEntries(documents, vault).error
                cacheError?.let { errors.add(syncError(it)) }
                // Each document's rendition file is fetched into the file cache; the download
                // statuses go to the error cache and the status events.
                val fileCache = appComps.createRequestHandler(vault, context)
                val downloads = vaultDocuments.mapNotNull { document ->
                    val type = document.renditionType ?: return@mapNotNull null
                    // A failed download keeps the app's message for its error, which the row's error dialog shows.
                    val error = fileCache.downloadFile(appComps.vaultApi, vault, document, type, context).error
                    val message = error?.let { ErrorMessageMapper.vaultErrorMessage(context, it).message }
                    DownloadStatusBroadcastPackage(document.documentId, if (error != null) DocumentStatus.FAILED else DocumentStatus.SUCCESS, message)
                }
                DocumentSyncState.processSyncResults(appComps, downloads.toSet(), vault, context)
                appComps.categoriesManager.refreshCategories(
                    appComps, station, vault,
                    appComps.categoriesManager.fetchCategories(appComps, station, vault, context),
                    true, context
                )
                metadataUpdated.emit(MetadataUpdatedBroadcastPackage(vault, station))
            }
            checkpoint()

            appComps.stationDeviceRepository.updateRemoteStationDevice(errors, appComps, vault, context, DeviceInfo())
                .error?.let { errors.add(it) }
            return SyncResult(ParsedSyncResponse.NO_UPDATES, errors)
        }

        /**
         * Stores the result and, for a sync without errors, the time of this successful sync.
         */
        suspend fun handleSyncResultAsync(context: Context, syncResult: SyncResult, appComps: AppDependencies) {
            processSyncErrorsAsync(syncResult, appComps)
            if (syncResult.response == ParsedSyncResponse.NO_UPDATES && syncResult.errors.isNullOrEmpty()) {
                SyncTimeStore.recordJitteredSuccessfulSync(SyncTimeStore.getStartCurrentSyncTime(context), context)
            }
        }

        private fun syncError(cause: VaultError?): StationManagerError =
            StationManagerError(VaultStationManagerError(203033), syncDomain, cause)

        /**
         * The sync response holds one response object per part under "data".
         */
        private fun parseSyncApiResponse(json: JSONObject): SyncApiResponse {
            val data = json.optJSONObject("data")
            return SyncApiResponse(
                stationDeviceRecord = data?.optJSONObject("station_device_record"),
                documentFields = data?.optJSONObject("document_fields"),
                userPermissions = data?.optJSONObject("user_permissions"),
                vaultVersion = data?.optJSONObject("vault_version"),
                stationConfiguration = data?.optJSONObject("station_configuration"),
                stationDocumentMetadata = data?.optJSONObject("station_document_metadata"),
            )
        }

        /**
         * Whether the sync response reports SUCCESS; null when the result carries no JSON.
         */
        fun parseSyncResult(result: VaultNetworkingResult, context: Context): Boolean? {
            return result.json?.let { ResponseErrorParser.isSuccessResponse(it) }
        }

        class EntryComparator : Comparator<VaultDocument> {
            override fun compare(o1: VaultDocument, o2: VaultDocument): Int {
                // Sorts oldest first; compareValues puts a null createdDate before any date.
                return compareValues(o1.createdDate, o2.createdDate)
            }
        }
    }
}
