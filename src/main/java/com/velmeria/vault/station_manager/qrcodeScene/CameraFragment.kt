/*
 * A camera screen that scans codes. When the view is created it clears the remembered code, sets
 * up the close button and the status text, then asks for camera permission. If permission is
 * granted, it creates a single-thread executor and binds the back camera's preview and image
 * analysis to the fragment's lifecycle. If it is denied, it logs the outcome and shows an alert
 * whose action closes the screen. Each analyzed barcode that lies inside the center frame goes to
 * handleScannedUrl, which shows success and closes, routes a parsed deep link, or shows a
 * temporary error. The scanInProgress flag is shared by the analyzer and the handlers so that
 * frames stop counting once a valid code is accepted.
 */
package com.velmeria.vault.station_manager.qrcodeScene

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.common.util.concurrent.ListenableFuture
import com.velmeria.vault.station_manager.BaseNavFragment
import com.velmeria.vault.station_manager.NavHistory
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage
import app.binding.CameraOverlayBinding
import app.cache.AlertDialogManager
import app.cache.DeepLinkError
import app.cache.DeepLinkInfo
import app.cache.DeepLinkParser
import app.cache.DeepLinkRouter
import app.cache.NavigationRouter
import app.support2.viewBinding
import app.barcode.BarcodeAnalyzer
import app.barcode.HitViewChecker
import app.barcode.HitViewSides
import barcode.ScanState
import app.barcode.ViewSize
import galnotro.GalnoTro
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CameraFragment : BaseNavFragment(R.layout.fragment_camera) {

    companion object{
        /**
         * Border width passed to every applyBorder call on centerFrame, so the default, success
         * and failure highlights all share one thickness.
         */
        private const val strokeWidth = 8
    }


    /**
     * Created only after permission is granted, so closeScanner and onDestroyView check
     * isInitialized before shutting it down.
     */
    private lateinit var cameraExecutor: ExecutorService
    private val binding by
        viewBinding(CameraOverlayBinding::bind)


private fun handleScannedUrl(urlString: String) {

    val fullUrl = urlString
    val compactUrl = "vaultstationmanager://"
    val vault =
        VaultStorage.loadVault(requireContext())

    // A code that is exactly the bare scheme, with nothing after "://", is not parsed. It shows
    // the success state and closes the screen after 2 seconds.
    if (fullUrl == compactUrl) {
        scanInProgress = true
        launchDelayedClose()
        return
    }

    // A null result means the text is not a usable deep link. A non-null result, even one carrying
    // an error, goes to handleScanResult, which deals with that error there.
    val deepLinkInfo =
        DeepLinkParser.parseDeepLink(vault, urlString)

    if (deepLinkInfo != null) {
        handleScanResult(deepLinkInfo)
    } else {
        handleInvalidCode(urlString)
    }
}

    /**
     * Receives the decoded text, the barcode and the frame. It returns at once once a valid scan
     * has set scanInProgress.
     */
    private val barcodeAnalyzer =
        BarcodeAnalyzer { urlString, barcode, imageProxy ->
            if (scanInProgress) return@BarcodeAnalyzer
            // Sides of the on-screen center frame. Each side is null-safe, so a missing frame
            // yields null values rather than a crash here.
            val hitViewSides =
                HitViewSides(
                    binding.centerFrame
                        ?.left,
                    binding.centerFrame
                        ?.top,
                    binding.centerFrame
                        ?.right,
                    binding.centerFrame
                        ?.bottom,
                )
            val hitViewSize =
                ViewSize(view?.width, view?.height)
            val imageSize =
                ViewSize(
                    imageProxy.width,
                    imageProxy.height,
                )
            // HitViewChecker gets the view size, the image size and the frame sides. Only a
            // barcode it reports as inside the frame reaches handleScannedUrl; codes elsewhere in
            // the picture are ignored.
            if (HitViewChecker
                    .isBarcodeInside(
                        hitViewSize,
                        imageSize,
                        hitViewSides,
                        barcode,
                    )
            ) {
                handleScannedUrl(urlString)
            }
        }


    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is started.
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { isGranted ->
            onPermissionResult(isGranted)
        }

    private fun bindUseCases(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector,
        preview: Preview,
        imageAnalysis: ImageAnalysis,
    ) {
        // Clearing earlier bindings first lets this run again on rotation without binding a second
        // preview and analysis to the same lifecycle.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
    }

    private fun bindBackCamera(cameraProvider: ProcessCameraProvider) {
        val cameraSelector =
            CameraSelector
                .DEFAULT_BACK_CAMERA

        val preview =
            createPreview()

        val imageAnalysis =
            createImageAnalysis()

        // A binding failure is only logged, leaving the screen open without a camera feed.
        try {
            bindUseCases(cameraProvider, cameraSelector, preview, imageAnalysis)
        } catch (e: Exception) {
            GalnoTro.logThrowable(e)
        }
    }

    /**
     * Uses the same ScanState target resolution as the preview, so both use cases request one
     * size.
     */
    private fun createImageAnalysis(): ImageAnalysis = ImageAnalysis.Builder()
        .setTargetResolution(
                ScanState.targetResolution()
        )
        .build()
        .also { analysis ->
            analysis.setAnalyzer(cameraExecutor, barcodeAnalyzer)
        }

    private fun createPreview(): Preview =
        Preview
            .Builder()
            .setTargetResolution(ScanState.targetResolution())
            .build()
            .also {
                // Frames from the camera are drawn into the layout's previewView.
                it.setSurfaceProvider(binding.previewView.surfaceProvider)
            }

    private fun launchDelayedClose() {
        // Runs in lifecycleScope, so the close is cancelled if the fragment's lifecycle ends
        // during the 2-second pause.
        lifecycleScope.launch {
            showSuccessState()
            delay(2000L)
            closeScanner()
        }

    }

    private fun onPermissionGranted() {
        GalnoTro.logAction(
            action = "quality:stationmanager - Code Reader Opened",
            actionDetail = "StationManager.CodeReaderOpened",
            map = mapOf("PageAccessed" to "Yes"),
        )
        // A new executor is created on each grant. It runs the barcode analyzer set in
        // createImageAnalysis.
        cameraExecutor = Executors.newSingleThreadExecutor()
        requestCameraProvider()
    }

    private fun onPermissionDenied() {
        val viewText =
            requireContext().getString(
                R.string.string__library__scanner__permission_warning,
            )
        val okText = requireContext().getString(R.string.string__library__ok)
        val titleText =
            requireContext().getString(R.string.string__library__camera_permission_warning)

        GalnoTro.logAction(
            action = "quality:stationmanager - Code Reader Opened",
            actionDetail = "StationManager.CodeReaderOpened",
            map = mapOf("PageAccessed" to "No"),
        )

        AlertDialogManager.showAlert(
            titleText,
            viewText,
            okText,
            false,
            requireContext(),
        ) {
            closeScanner()
        }
    }

    /**
     * Called with the answer to the permission request launched in onViewCreated.
     */
    private fun onPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            onPermissionGranted()
        } else {
            onPermissionDenied()
        }
    }

    private fun onRotation() {
        bindCameraIfPermitted()
    }

    /**
     * Calls get() on the provider future directly instead of adding a listener, so it waits on the
     * calling thread until the provider is ready.
     */
    private fun bindCameraIfPermitted() {
        if (hasCameraPermission()) {
            bindBackCamera(
                ProcessCameraProvider.getInstance(requireContext()).get(),
            )
        }
    }

    private fun hasCameraPermission(): Boolean = ContextCompat.checkSelfPermission(
        requireContext(),
        Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED

    private fun showErrorText() {
        binding.statusText.setTextColor(
            requireContext().getColor(R.color.vv_red400_base),
        )
        binding.statusText.text =
            requireContext().getString(R.string.string__library__vaultinvalidbarcodefound)
    }

    /**
     * The three status methods pair a text with a color. handleInvalidCode compares the current
     * text against the error string to tell whether the error is still showing.
     */
    private fun showSuccessText() {
        binding.statusText.setTextColor(
            requireContext().getColor(R.color.vv_green400_base),
        )
        binding.statusText.text =
            requireContext().getString(R.string.string__library__vault__scanner__scanning_success)
    }

    private fun showDefaultText() {
        binding.statusText.setTextColor(
            requireContext().getColor(R.color.vv_secondary400_base),
        )
        binding.statusText.text =
            requireContext().getString(R.string.string__library__vault__scanner__status_warning)
    }

    private fun setupViews() {
        // The close button is found through the fragment's view, not through binding. If the view
        // is missing, the click listener is silently not set.
        view
            ?.findViewById<ImageButton>(R.id.captureButton)
            ?.setOnClickListener {
                onCloseClicked(it)
            }
        resetHitAreaHighlight()
        showDefaultText()
    }

    private fun onCloseClicked(it: View) {
        closeScanner()
    }

    private fun requestCameraProvider() {
        val cameraProviderFuture =
            ProcessCameraProvider.getInstance(requireContext())

        // The listener runs on the main executor, so bindBackCamera and its view access happen on
        // the main thread.
        cameraProviderFuture.addListener(
            {
                onCameraProviderReady(cameraProviderFuture)
            },
            ContextCompat.getMainExecutor(requireContext()),
        )
    }

    private fun onCameraProviderReady(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        val cameraProvider = cameraProviderFuture.get()
        bindBackCamera(cameraProvider)
    }
    /**
     * Shows the error state for 5 seconds and logs each distinct invalid code once. For example,
     * if the same wrong code is seen in many frames within those 5 seconds, lastCode matches it
     * and those later frames return early.
     */
    private fun handleInvalidCode(urlString: String) {
        lifecycleScope.launch {

            // The same invalid code is reported only once until the error state has been cleared
            if (ScanState.lastCode() == urlString){
                return@launch
            }

            ScanState.setLastCode(urlString)

            showErrorText()
            showFailureHighlight()

            GalnoTro.logAction(
                action = "quality:stationmanager - Invalid Code Read",
                actionDetail = "StationManager.InvalidCodeRead",
            )

            delay(5_000)

            // Back to the default state unless the error message was replaced meanwhile
            if ( binding.statusText?.text ==
                requireContext().getString(R.string.string__library__vaultinvalidbarcodefound)
            ){
                showDefaultText()
                resetHitAreaHighlight()
            }
            // Clearing lastCode after the wait allows the same invalid code to be reported again
            // on a later scan.
            ScanState.setLastCode(null)
        }
    }
    private fun showFailureHighlight() {
        val errorColor =
            requireContext().getColor(R.color.vv_red400_base)
        HitViewChecker
            .applyBorder(
                errorColor,
                strokeWidth,
                binding
                    .centerFrame,
            )
    }

    private fun showSuccessHighlight() {
        val successColor =
            requireContext().getColor(R.color.vv_green400_base)
        HitViewChecker
            .applyBorder(
                successColor,
                strokeWidth,
                binding
                    .centerFrame,
            )
    }

    private fun showSuccessState() {
        showSuccessText()
        showSuccessHighlight()
    }

    private fun resetHitAreaHighlight() {
        val borderColor =
            requireContext().getColor(R.color.vv_black200_base)
        HitViewChecker
            .applyBorder(
                borderColor,
                strokeWidth,
                binding
                    .centerFrame,
            )
    }

    /**
     * Set to true by a valid scan or by the bare-scheme case. Nothing in this class sets it back
     * to false, so once it is set the analyzer ignores all later frames for this fragment
     * instance.
     */
    private var scanInProgress = false

    private fun handleScanResult(deepLinkInfo: DeepLinkInfo) {

        val vault = VaultStorage.loadVault(requireContext())
        val station = StationStorage.loadStation(requireContext())

        // Returns before setting scanInProgress, so when no vault or station is stored, later
        // frames of the same code are handled again.
        if (vault == null || station == null) {
            return
        }

        // Further scans are ignored once a valid code is being handled
        scanInProgress = true

        lifecycleScope.launch {
            showSuccessState()
            delay(2000L)
            // Stops the analysis executor only after the 2-second success display, so no further
            // frames are analyzed before navigation.
            cameraExecutor.shutdown()

            GalnoTro.logAction(
                action = "quality:stationmanager - Code Read Success",
                actionDetail = "StationManager.CodeReadSuccess",
            )
            // A deep link that parsed but carries an error sends the user to the station graph
            // with the parsed error message and a generic read-error text. Otherwise
            // DeepLinkRouter decides the destination and NavigationRouter performs it.
            if (deepLinkInfo.error != DeepLinkError.NoError) {
                val errorMessage = DeepLinkParser.getErrorMessage(deepLinkInfo, deepLinkInfo.error)
                val messageB = getString(R.string.string__library__code_read_error)

                NavHistory.setStationGraph(
                    navController,
                    requireContext(),
                    vault,
                    station,
                    errorMessage,
                    messageB,
                    true
                )
            } else {

                val decision = DeepLinkRouter.routeAsync(deepLinkInfo, vault, station)

                NavigationRouter.route(decision, navController)
            }
        }
    }

    /**
     * Reached from the close button, the back press, the permission alert and the delayed close.
     * Each path shuts down the executor, if one exists, before navigating back.
     */
    fun closeScanner() {
        if (::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }
        NavHistory
            .navigateBack(
                navController,
                requireContext(),
            )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val callback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    closeScanner()
                }
            }

        // Bound to this fragment as lifecycle owner, so the callback is removed with the fragment
        // and back presses handled here always go through closeScanner.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onDestroyView() {
        if (::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebinding after a configuration change is deferred through onRotationSettled, then
        // bindCameraIfPermitted rebinds only if permission is held.
        onRotationSettled(::onRotation)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Clears any code remembered from a previous view, so an invalid code can be reported
        // again on this screen.
        ScanState.setLastCode(null)
        setupViews()
        // Asks for permission each time the view is created. The answer arrives in
        // onPermissionResult, which starts the camera or shows the alert.
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
