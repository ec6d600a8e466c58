/*
 * Runs a data upgrade as soon as this screen opens and reports the outcome to the caller. onCreate
 * calls upgrade, which shows the progress view and runs UpgradeRepository.performUpgrade on the IO
 * dispatcher. It then hands the result, back on the main thread, to dispatchResult, which picks
 * the next step by status. The activity is its own CoroutineScope, and onDestroy cancels it, so a
 * result that arrives after destruction is never dispatched.
 */
package com.velmeria.vault.station_manager.upgradeScene

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.ViewIds
import com.velmeria.vault.station_manager.helpers.AlertDialogHelper
import com.velmeria.vault.station_manager.objects.AppServices
import com.velmeria.vault.station_manager.objects.UpgradeRepository
import com.velmeria.vault.station_manager.objects.UpgradeResult
import com.velmeria.vault.station_manager.objects.UpgradeStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

class UpgradeActivity : AppCompatActivity(), CoroutineScope {
    /**
     * CoroutineScope() adds a Job when the context has none, so cancelling this context in
     * onDestroy cancels every upgrade launched here.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * The retry and progress states set the same three views in opposite ways, so only one of them
     * shows at a time.
     */
    private fun showRetryError(message: String) {
        findViewById<Button>(ViewIds.retryButton).visibility = View.VISIBLE
        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
        findViewById<TextView>(ViewIds.textView).text = message
    }

    private fun showUpgrading() {
        findViewById<Button>(ViewIds.retryButton).visibility = View.GONE
        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.textView).text = this.getString(R.string.upgrading_message)
    }

    /**
     * Hides the activity and shows the alert on DocViewerApp.currentActivity; the empty callback
     * sets no result and does not finish the activity.
     */
    private fun showInvalidStateError(message: String) {
        setVisible(false)
        val alertMessageWithErrorDetails = "An unrecoverable error occured:\n\n$message\n\nPlease contact your admin to reinstall"
        val okButtonTitle = DocViewerApp.context.getString(R.string.alert_OK_button_title)
        AlertDialogHelper.showConfirmationAlertDialogWithTouchOutsideDismiss("", alertMessageWithErrorDetails, okButtonTitle, DocViewerApp.currentActivity!!){}
    }

    private fun showSyncDataClearedError() {
        setVisible(false)
        val alertMessage = DocViewerApp.context.getString(R.string.fatal_error_during_upgrade_message)
        val okButtonTitle = DocViewerApp.context.getString(R.string.alert_OK_button_title)
        // Dismissing the alert reports the same UPGRADE_COMPLETED code as a successful upgrade.
        AlertDialogHelper.showConfirmationAlertDialogWithTouchOutsideDismiss("",
                alertMessage,
                okButtonTitle,
                this) { this.setResult(this.resources.getInteger(R.integer.UPGRADE_COMPLETED), Intent());
            this.finish()
        }
    }


    private fun dispatchResult(result: UpgradeResult) {
        // Any other status leaves the progress view from showUpgrading on screen.
        when (result.status) {
            UpgradeStatus.UPGRADE_SUCCEEDED -> {
                setResult(this.resources.getInteger(R.integer.UPGRADE_COMPLETED), Intent())
                finish()
            }
            UpgradeStatus.UPGRADE_FAILED_CAN_RETRY -> showRetryError(result.message)
            UpgradeStatus.UPGRADE_FAILED_SYNC_DATA_CLEARED -> showSyncDataClearedError()
            UpgradeStatus.UPGRADE_FAILED_INVALID_STATE -> showInvalidStateError(result.message)
            else -> {
                //nothing to do
            }
        }
    }


    fun upgrade() {
        // Kotlin's assert checks only when JVM assertions are enabled; otherwise the upgrade runs
        // without this check.
        assert(UpgradeRepository.isUpgradeRequired(AppServices))
        showUpgrading()
        // Launched on the Main dispatcher of the activity's scope, so dispatchResult can update
        // views.
        launch {
            // run the upgrade off the main thread, then handle the result on it
            val result = withContext(Dispatchers.IO) {
                UpgradeRepository.performUpgrade(AppServices)
            }
            dispatchResult(result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)
        upgrade()
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineContext.cancel()
    }

    /**
     * Calls upgrade again, which puts the screen back into the progress state; the View argument
     * is not used.
     */
    fun retryClicked(veiw: View) {
        upgrade()
    }
}
