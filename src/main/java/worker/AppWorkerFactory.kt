package worker

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.velmeria.vault.station_manager.components.library.sync.SyncWorker
import com.velmeria.vault.station_manager.objects.AppDependencies

/**
 * Builds the app's workers with the app's dependencies; any other worker class is left to the
 * next factory (null).
 */
class AppWorkerFactory(private val appComps: AppDependencies) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        return when (workerClassName) {
            SyncWorker::class.java.name -> SyncWorker(appComps, appContext, workerParameters)
            else -> null
        }
    }
}
