/*
 * Base fragment that ties each screen's lifecycle to the shared history in NavHistory and to
 * error, resync and upload handling. An error title and message arrive as arguments, are read in
 * onViewCreated and are shown as a dialog in onResume. Whether a visit is new or a replay from
 * history comes from the BACK_FROM_HISTORY flag that NavHistory writes into stored entries, and
 * checkAndSend passes it to the uploader. Coroutines in viewScope are cancelled when the view is
 * torn down.
 */
package com.velmeria.vault.station_manager

import android.content.Context
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.cache.AlertDialogManager
import app.station.upload.StationDataUploader
import app.support2.ActionItem
import app.sync.ActivitySyncCoordinator
import com.velmeria.vault.station_manager.components.library.sync.SyncService
import com.velmeria.vault.station_manager.objects.AppDependencies
import kotlinx.coroutines.cancelChildren
import galnotro.GalnoTro

abstract class BaseNavFragment(layoutResId: Int) : Fragment(layoutResId) {

    companion object

    /**
     * The body is empty, so every lifecycle override's call to it produces no output.
     */
    private fun logLifecycle(action: String) {}

    /**
     * Both error fields are filled from the arguments in onViewCreated and read by onResume.
     */
    private var errorMessage: String? = null
    private var errorTitle: String? = null
    private val navTag = "NavStack"
    protected var currentRoute: String = ""

    /**
     * Only an explicit BACK_FROM_HISTORY of true makes this false; missing arguments or a missing
     * key count as a new navigation.
     */
    private val isNewNavigation: Boolean
        get() =
            !(
                arguments?.getBoolean(
                    NavHistory.BACK_FROM_HISTORY_KEY,
                    false,
                ) ?: false
            )

    /**
     * Does nothing once detached; otherwise it clears the shared history and pops to the vault
     * view before asking SyncService to refresh.
     */
    private fun navigateAfterSync(appComps: AppDependencies) {
        if (context == null) return
        val controller = navController
        NavHistory.popToHome(controller, requireContext())
        SyncService.refreshAfterCleared(appComps)
    }

    /**
     * Once the arguments are cleared, a later onViewCreated on the same fragment finds no message
     * to reload.
     */
    private fun clearErrorArguments() {
        arguments?.remove("ERROR_MESSAGE_KEY")
        arguments?.remove("ERROR_MESSAGE_TITLE_KEY")
    }

    /**
     * Records the view size at call time, and the listener fires on every layout pass after that.
     * It runs onRotation once, and only after both height and width differ from the recorded
     * values, then unregisters itself. For example, 1080x1920 to 1920x1080 fires it, but a change
     * of height alone does not. Without a view at call time, nothing is registered.
     */
    protected fun onRotationSettled(onRotation: () -> Unit) {
        val cachedHeight = view?.height
        val cachedWidth = view?.width
        view?.viewTreeObserver?.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Skips layout passes that arrive after the view lifecycle has ended.
                    if (viewLifecycleOwnerLiveData.value == null) return

                    if (view?.height != cachedHeight && view?.width != cachedWidth) {
                        view?.viewTreeObserver?.let { observer ->
                            observer.removeOnGlobalLayoutListener(this)
                            if (observer.isAlive) onRotation()
                        }
                    }
                }
            },
        )
    }

    /**
     * Returns without a dialog when detached; confirming clears history, triggers the resync and
     * logs the event.
     */
    fun showResyncDialog(appComps: AppDependencies) {
        if (context == null) return
        AlertDialogManager.showConfirmDialog(
            getString(R.string.alert_title_warning),
            getString(R.string.alert_message_sync_invalid),
            getString(R.string.button_ok),
            requireContext(),
            completion = {
                navigateAfterSync(appComps)
                GalnoTro.logAction(
                    "quality:stationmanager - Invalid State Resync",
                    "StationManager.InvalidStateResync",
                )
            },
        )
    }

    /**
     * viewLifecycleOwner throws when no view exists, so use this only between onViewCreated and
     * onDestroyView.
     */
    protected val viewScope get() = viewLifecycleOwner.lifecycleScope
    protected val navController get() = findNavController()

    protected suspend fun checkAndSend(
        context: Context,
        appComps: AppDependencies,
        uploader: StationDataUploader,
    ) {
        // The uploader decides from the new-versus-replay flag; nothing is enqueued when it
        // declines or returns null.
        if (!uploader.isUploadAllowed(isNewNavigation, context)) return
        val dataMap = uploader.uploadActivityData(context, appComps)
        if (dataMap != null) {
            ActivitySyncCoordinator.enqueueActivities(dataMap, appComps)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        logLifecycle("onDestroy()")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        logLifecycle("onDestroyView()")
        // Cancels the children of viewScope so no view-bound work outlives the view.
        viewScope.coroutineContext.cancelChildren()
    }

    override fun onPause() {
        super.onPause()
        logLifecycle("onPause()")
    }

    override fun onResume() {
        super.onResume()
        logLifecycle("onResume()")

        // Show error dialog if error message exists
        errorMessage?.let { msg ->
            if (!msg.isNullOrBlank()) {
                clearErrorArguments()
                AlertDialogManager.showConfirmDialog(
                    errorTitle ?: "Unknown error",
                    msg,
                    getString(R.string.button_ok),
                    requireContext(),
                    completion = {
                        errorMessage = null
                    },
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        logLifecycle("onStart()")
    }

    override fun onStop() {
        super.onStop()
        logLifecycle("onStop()")
    }

    override fun onViewCreated(
        view: android.view.View,
        savedInstanceState: android.os.Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        logLifecycle(
            "onViewCreated() " +
                "" + ActionItem.describeFragment(this) + " savedInst=" +
                (savedInstanceState?.let { ActionItem.describeBundle(it) }) +
                "  args=" + (arguments?.let { ActionItem.describeBundle(it) }),
        )
        // If fragment data passed from args, load it
        errorMessage = arguments?.getString("ERROR_MESSAGE_KEY")
        errorTitle = arguments?.getString("ERROR_MESSAGE_TITLE_KEY")
    }
}
