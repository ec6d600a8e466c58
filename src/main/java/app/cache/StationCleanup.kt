/*
 * Tears down on-device station data for logout and for station switches. Logout syncs activity
 * files, logs out of the vault API and goes through clearStation. That step clears the vault's
 * caches and sync state, removes the stored station and vault, deletes cache directories according
 * to DeleteMode and installs a fresh DocumentSession. A station switch first registers the device
 * for the new station. It then clears the previous vault's station the same way and finally saves
 * the new vault and station.
 */
package app.cache

import android.content.Context
import app.documents3.LibraryViewModel
import app.response.VaultError
import app.station.state.DocumentSession
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.ims.Cache.VaultCache
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.DocumentSyncState
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.SyncTimeStore
import com.velmeria.vault.station_manager.objects.VaultStorage
import error.display.StationManagerError

abstract class StationCleanup {
  companion object {
    private suspend fun resetDeviceState(vault: Vault, context: Context): VaultError? =
      DocumentSyncState.clearAllEntries(vault, context)

    private suspend fun logoutStation(
      dependencies: AppDependencies,
      vault: Vault?,
      context: Context
    ) {
      // With no stored station this returns at once, so vault storage, the documents' last states
      // and the warning mode are left untouched.
      val previousStation = StationStorage.loadStation(context) ?: return
      StationStorage.clearStation(context)
      VaultStorage.clearVault(context)
      dependencies.recentVaultObjects.clearRecentObjects(true)
      // Categories are refreshed for the station just removed only when a vault is known; a null
      // vault skips this.
      vault?.let {
        dependencies.categoriesManager.refreshCategories(
          dependencies,
          previousStation,
          it,
          null,
          true,
          context
        )
      }
      dependencies.docLastStateManager.clear()
      dependencies.warningModeManager.reset()
    }

    private suspend fun clearStation(
      dependencies: AppDependencies,
      vault: Vault?,
      deleteMode: DeleteMode,
      context: Context
    ): VaultError? {
      // Library state is reset first, before the cached data beneath it is removed.
      LibraryViewModel.getInstance().reset()
      val error = clearStationState(vault, context)
      // A failed clear stops the whole teardown here: nothing is logged out, no cache directory is
      // deleted and the session is not replaced.
      if (error != null) throw RuntimeException("Error clearing station state from device")
      // Read before logoutStation runs, so deleteVaultCache gets the name as it was before logout.
      val username = dependencies.responseParser.username()
      logoutStation(dependencies, vault, context)
      deleteVaultCache(dependencies, vault, deleteMode, username, context)
      dependencies.syncDataSource.clearAll()
      // A new empty DocumentSession replaces the old one, so no state from the cleared station
      // stays reachable through stationContainer.
      dependencies.stationContainer = DocumentSession.create()
      return error
    }

    private fun deleteVaultCache(
      dependencies: AppDependencies,
      vault: Vault?,
      deleteMode: DeleteMode,
      username: String?,
      context: Context
    ) {
      // A null user name or SKIP_DELETE_DIR deletes nothing; the last argument is true only for
      // DELETE_USER_DIR.
      if (username != null && vault != null && (deleteMode == DeleteMode.DELETE_VAULT_DIR_ONLY || deleteMode == DeleteMode.DELETE_USER_DIR)) {
        VaultCache.deleteCache(username, vault, context, deleteMode == DeleteMode.DELETE_USER_DIR)
      }
    }

    private suspend fun cleanUpAfterSwitch(
      dependencies: AppDependencies,
      vault: Vault,
      station: Station,
      previousVault: Vault?,
      context: Context
    ): StationManagerError? {
      // Registration comes first; if it fails, the error is returned with sync times, the stored
      // vault and station and the previous vault's data all unchanged.
      val stationRegistrationError = dependencies.stationDeviceRepository.registerStationDevice(
        dependencies,
        vault,
        station.id,
        context
      )
      if (stationRegistrationError != null) return stationRegistrationError
      SyncTimeStore.clearSyncTimes(dependencies.context)
      dependencies.vaultApi.logout()
      if (previousVault != null) {
        // The vault directory is only removed when the new station belongs to another vault
        clearStation(
          dependencies,
          previousVault,
          if (previousVault.id != vault.id) DeleteMode.DELETE_VAULT_DIR_ONLY else DeleteMode.SKIP_DELETE_DIR,
          context
        )
      }
      // Saving happens only after clearStation, whose logout step erases the stored station and
      // vault.
      VaultStorage.saveVault(vault, context)
      StationStorage.saveStation(station, context)
      LibraryViewModel.getInstance().refresh()
      dependencies.stationContainer = DocumentSession.create()
      return null
    }

    /**
     * Removes field definitions cached under the JSONCache name, then empties the vault's JSON
     * document cache and returns that clear's error, if any.
     */
    private suspend fun clearJsonCache(vault: Vault, context: Context): VaultError? {
      CacheFieldDefinitions.deleteCache("JSONCache", vault, context)
      return VaultDocumentCache.createJsonCache(vault, context).clearCache(context)
    }

    private suspend fun clearSyncData(vault: Vault, context: Context): StationManagerError? =
      VaultCacheImpl.create(vault, context).removeAllEntries()

    suspend fun clearStationState(vault: Vault?, context: Context): VaultError? {
      // With no vault there is nothing to clear, which counts as success. Otherwise the three
      // clears run in order and stop at the first failure: if clearSyncData fails, its vaultError
      // is returned and device sync state is left as it was.
      if (vault == null) return null
      val jsonError = clearJsonCache(vault, context)
      if (jsonError != null) return jsonError
      val syncError = clearSyncData(vault, context)
      if (syncError != null) return syncError.vaultError
      val deviceError = resetDeviceState(vault, context)
      if (deviceError != null) return deviceError
      return null
    }

    suspend fun uploadAndDeleteUserData(
      dependencies: AppDependencies,
      vault: Vault?,
      context: Context
    ) {
      // Activity files are synced before clearStation runs with DELETE_USER_DIR, which removes the
      // user's cache directory.
      FileHelper.syncFiles(
        context,
        dependencies,
        "Insufficient information to upload SMActivity during logout"
      )
      dependencies.vaultApi.logout()
      clearStation(dependencies, vault, DeleteMode.DELETE_USER_DIR, context)
      dependencies.authService.logout(dependencies.vaultApi, context)
    }

    suspend fun uploadActivityOnSwitch(
      dependencies: AppDependencies,
      vault: Vault,
      previousVault: Vault?,
      context: Context
    ) {
      // Files are synced only when leaving an existing vault that is not equal to the new one; a
      // first sign-in or a same-vault switch syncs nothing.
      if (previousVault != null && previousVault != vault) {
        FileHelper.syncFiles(
          context,
          dependencies,
          "Insufficient information to upload SMActivity during switch stations"
        )
      }
    }

    suspend fun handleStationChange(
      dependencies: AppDependencies,
      vault: Vault,
      station: Station,
      previousVault: Vault?,
      context: Context
    ): StationManagerError? {
      uploadActivityOnSwitch(dependencies, vault, previousVault, context)
      // With no previous vault, the remote station device is removed for the new vault. Otherwise
      // the previous vault's device is refreshed, and a failure there returns before any cleanup.
      if (previousVault == null) {
        dependencies.stationDeviceRepository.removeRemoteStationDevice(dependencies, vault, context)
      } else {
        val refreshError =
          dependencies.stationDeviceRepository.refreshStationDevice(dependencies, previousVault, context)
        if (refreshError != null) return refreshError
      }
      return cleanUpAfterSwitch(dependencies, vault, station, previousVault, context)
    }
  }
}
