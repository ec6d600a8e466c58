package syncing

/**
 * Runs the sync while the app is in use (PollingSyncScheduler).
 */
interface SyncScheduler {
    fun start()

    fun stop()
}
