package syncing

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R

/**
 * The notification SyncService shows (id 1001) while it syncs in the foreground.
 */
object ForegroundNotifier {
    const val NOTIFICATION_ID = 1001
    private const val CHANNEL_ID = "sync"

    // True while the sync notification is already showing, so a repeated start command of the
    // running service posts no second one.
    fun isSuppressed(): Boolean =
        DocViewerApp.context.getSystemService(NotificationManager::class.java)
            ?.activeNotifications?.any { it.id == NOTIFICATION_ID } == true

    fun buildNotification(ctx: Context): NotificationCompat.Builder {
        NotificationManagerCompat.from(ctx).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, ctx.getString(R.string.sync_notification_channel), NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_sync)
            .setContentTitle(ctx.getString(R.string.sync_notification_title))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
    }

    fun dismiss() {
        NotificationManagerCompat.from(DocViewerApp.context).cancel(NOTIFICATION_ID)
    }
}
