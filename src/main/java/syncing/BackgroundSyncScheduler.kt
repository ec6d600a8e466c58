package syncing

/**
 * Runs the sync through WorkManager while the app is not in use (StationSourceAdapter).
 */
interface BackgroundSyncScheduler {
    fun start()

    // Returns once the background work is cancelled.
    suspend fun awaitStop()
}
