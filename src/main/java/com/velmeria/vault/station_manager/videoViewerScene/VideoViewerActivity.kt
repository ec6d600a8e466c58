/*
 * Plays a vault document as video. On each start it builds a VideoViewModel from intent extras and
 * copies the document to a temporary file on the IO dispatcher. Once the copy succeeds it creates
 * a PlayerWrapper and feeds the wrapper's state flow into the control UI. On stop it saves the
 * resume position, pauses and detaches the player from the media session, stops it and cleans up
 * the temp file in the background. viewModel, playerWrapper and timeConfig are shared across these
 * steps, and timeConfig's start position is set before the wrapper is built and reset when a
 * requested start time proves invalid.
 */
package com.velmeria.vault.station_manager.videoViewerScene

import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.velmeria.vault.station_manager.BaseActivity
import com.velmeria.vault.station_manager.DeepLinkRouter
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.analytics.Analytics
import com.velmeria.vault.station_manager.commonui.CommonDocumentListViewModel
import com.velmeria.vault.station_manager.commonui.RecentPopupWindow
import com.velmeria.vault.station_manager.commonui.WarningModeBannerView
import com.velmeria.vault.station_manager.extensions.hide
import com.velmeria.vault.station_manager.extensions.show
import com.velmeria.vault.station_manager.helpers.AlertDialogHelper
import com.velmeria.vault.station_manager.helpers.TimeErrorType
import com.velmeria.vault.station_manager.helpers.TimeMessages
import com.velmeria.vault.station_manager.objects.AppServices
import com.velmeria.vault.station_manager.objects.DownloadResult
import com.velmeria.vault.station_manager.objects.ObjectChangedEvent
import com.velmeria.vault.station_manager.objects.RxBus
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.StationLookup
import com.velmeria.vault.station_manager.objects.VaultObject.VaultObjectRef
import com.velmeria.vault.station_manager.sdk.Auth.VEVVault
import kotlinx.android.synthetic.main.activity_video_viewer.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Each onStart rebuilds the view model, the player and the recent-button wiring, and each onStop
 * tears the player down again, so these members are recreated on every visible cycle.
 */
class VideoViewerActivity : BaseActivity(true, true, true) {

    private lateinit var viewModel: VideoViewModel
    private lateinit var commonDocumentListViewModel: CommonDocumentListViewModel
    private val logTag = "VideoAct"

    /**
     * Created on first access and kept for the whole activity; it is released only in onDestroy,
     * not per start/stop cycle.
     */
    private val mediaSession: MediaSessionCompat by lazy { createMediaSession() }
    /**
     * Built lazily from mediaSession, so touching it also creates the session if that has not
     * happened yet.
     */
    private val sessionConnector: MediaSessionConnector by lazy { createSessionConnector() }
    /**
     * Shared with PlayerWrapper: copyAndObserveTempFile writes autoPlay and startPosition before
     * constructing the wrapper, and showErrorMsgIfNecessary2 later resets startPosition to 0.
     */
    private val timeConfig: TimeConfig by lazy { TimeConfig() }

    /**
     * Stays null until the temp copy succeeds, so every call made through ?. before then does
     * nothing.
     */
    private var playerWrapper: PlayerWrapper? = null
    private var isFullscreen = false
    private var popupWindow: RecentPopupWindow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_viewer)
        video_warning_mode_banner.setBannerClickListener(object :
            WarningModeBannerView.BannerClickListener {
            override fun onBannerClick() {
                onWarningBannerClicked()
            }

        })
    }

    override fun onStart() {
        super.onStart()
        // Idle shows the buffering spinner, which stays up while the temp copy runs and no player
        // exists yet.
        showControlUi(PlayerState.Idle)
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        // Reading the lazy property forces the media session to be created here, before
        // startPlayer or releasePlayer use it.
        mediaSession
        // Must run before the next line, which reads viewModel.vaultObject from the lateinit
        // viewModel.
        initViewModelAndPlayer()
        setupActionBar("${viewModel.vaultObject?.title} (v${viewModel.vaultObject?.version})")
        setupFullscreenButton()
        viewModel.startObserving()
    }

    override fun onStop() {
        super.onStop()
        // The resume position is read from the player, so it is saved before the player is paused,
        // detached and stopped.
        saveResumePosition()
        pauseVideo()
        releasePlayer()
        stopPlayer()
        // Removes the temp copy in a detached IO coroutine so onStop does not wait for file work.
        CoroutineScope(Dispatchers.IO).launch {
            viewModel.cleanUp(AppServices.tempFileStore())
        }
        viewModel.stopObserving()
    }

    override fun onVisibilityChanged(visibility: Boolean) {
        super.onVisibilityChanged(visibility)

        if (visibility) {
            // Toggling while fullscreen flips back to the normal layout, so the screen always
            // returns to the windowed view when it becomes visible again.
            if (isFullscreen) {
                toggleFullscreen()
            }
            playerWrapper?.resume()
            video_warning_mode_banner.show(warningModeHelper.bannerText(this))
        } else {
            video_warning_mode_banner.hide()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseMediaSession()
    }

    override fun onBackPressed() {
        // When the view model reports the video as updated, back goes to the home screen instead
        // of the previous screen.
        if (viewModel.isVideoUpdated()) {
            DeepLinkRouter.navigateHome(this)
        } else {
            super.onBackPressed()
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any open recent popup is closed; the next click on the recent button builds a fresh one
        // through setupPopupWindow.
        popupWindow?.dismiss()
    }


    private fun saveResumePosition() {
        // The view model is updated only when the first value read from the player is greater than
        // zero; both values are passed in that order.
        playerWrapper?.let { player ->
            if (player.getPlayer()?.X()!! > 0L) {
                viewModel.updateResumePosition(
                    playerWrapper?.getPlayer()?.X()!!,
                    playerWrapper?.getPlayer()?.k()!!
                )
            }
        }
    }

    private fun pausePlayer() {
        playerWrapper?.pause()
    }

    private fun pauseVideo() {
        playerWrapper?.forcePause()
    }

    private fun startPlayer() {
        // Attaches the wrapper's player to the connector so media-session controls drive it;
        // releasePlayer undoes this by passing null.
        sessionConnector.setPlayer(playerWrapper?.getPlayer())
        mediaSession.g(true)
    }

    private fun releasePlayer() {
        sessionConnector.setPlayer(null)
        mediaSession.g(false)
    }

    private fun stopPlayer() {
        playerWrapper?.stop()
    }

    private fun releaseMediaSession() {
        mediaSession.f()
    }

    private fun copyAndObserveTempFile() {

        // Emits exactly one Boolean, the result of copying the document to temp storage, and that
        // work runs on the IO dispatcher.
        val tempReadyFlow = flow {
            Log.d(logTag, "Going to copyToTemp File")
            emit(viewModel.copyToTempFile(AppServices.tempFileStore()))
        }.flowOn(Dispatchers.IO)

        // Collection and every UI step below run on the main dispatcher, because the player and
        // views are touched from here.
        CoroutineScope(Dispatchers.Main).launch {
            tempReadyFlow.collect { isReady ->
                Log.d(logTag, "Going to collect copyToTemp $isReady")
                // On failure only a log line is written; the player is never built, so the spinner
                // from the Idle state stays shown.
                if (isReady) {
                    timeConfig.autoPlay = false
                    // A negative stored position starts playback at 0, for example -3000 gives 0
                    // and 12000 gives 12000.
                    timeConfig.startPosition = max(viewModel.getPosition(), 0L)
                    Log.d(logTag, "Going to init wrapper ${timeConfig}")
                    playerWrapper = PlayerWrapper(
                        timeConfig,
                        video_player,
                        time_bar_view,
                        button_control_view,
                        this@VideoViewerActivity,
                        viewModel::getFileStreamForDocument,
                        fastforwardMSec = resources.getInteger(R.integer.exoplayer_playback_fastforward_increment_ms),
                        rewindMSec = resources.getInteger(R.integer.exoplayer_playback_rewind_increment_ms)
                    )
                    // The player is paused before it is attached to the media session, which
                    // matches autoPlay being false.
                    pausePlayer()
                    startPlayer()
                    // Suspends here and forwards every player state to showControlUi until the
                    // wrapper's state flow completes.
                    coroutineScope {
                        playerWrapper?.playerStateFlow()?.collect { state ->
                            showControlUi(state)
                        }
                    }
                } else {
                    Log.d(logTag, "Copy temp video failed!")
                }
            }
        }
    }

    private fun showControlUi(state: PlayerState) {

        time_bar_view.setPlayerButtonState(state)
        button_control_view.setPlayerButtonState(state)
        Log.d(logTag, "showControlUI $state")
        when (state) {
            is PlayerState.Buffering,
            is PlayerState.Idle -> {
                buffering_spinner.show()
            }

            is PlayerState.Ready -> {
                buffering_spinner.hide()
                // Ready, Ended and Error run the start-time validation only when the state reports
                // isStart.
                if(state.isStart()){
                    showErrorMsgIfNecessary2()
                }
            }
            is PlayerState.Ended -> {
                buffering_spinner.hide()
                if(state.isStart()){
                    showErrorMsgIfNecessary2()
                }
            }
            is PlayerState.Error -> {
                buffering_spinner.hide()
                if(state.isStart()){
                    showErrorMsgIfNecessary2()
                }
            }
        }

    }

    private fun createMediaSession(): MediaSessionCompat {
        return MediaSessionCompat(this, packageName)
    }

    private fun createSessionConnector(): MediaSessionConnector {
        val mediaSessionConnector = MediaSessionConnector(mediaSession)
        // For every window index the navigator returns the description built by
        // MediaDescriptionProvider.create(); the player and index are not used.
        mediaSessionConnector.setQueueNavigator(object :
            TimelineQueueNavigator(mediaSessionConnector.mediaSession) {
            override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
                return MediaDescriptionProvider.create()
            }
        })
        return mediaSessionConnector
    }

    private fun createViewModel(
        objectKey: String?,
        vault: VEVVault?
    ): VideoViewModel {
        return VideoViewModel(
            this,
            AppServices.documentRepository(),
            AppServices.networkManager()
        ).apply {
            setVault(vault)
            // A missing object key still yields a VaultObjectRef, built from an empty string, so
            // setObjectRef never receives null.
            setObjectRef(
                VaultObjectRef(
                    objectKey ?: ""
                )
            )
        }
    }

    private fun initViewModelAndPlayer() {
        val vaultObjectKey = intent.getStringExtra("VAULT_OBJECT_KEY")
        val vaultAuth = intent.getParcelableExtra<VEVVault>("VAULT_KEY")

        viewModel = createViewModel(vaultObjectKey, vaultAuth)
        setScreenTitle("${viewModel.vaultObject.name ?: ""}  ${viewModel.vaultObject.title}")
        // Start-time extras are read before prepare so the view model already holds the requested
        // position when it prepares.
        readIntentExtras()
        prepareViewModel()

        // The subscription is added to the view model's disposables, so it is kept with the view
        // model that owns the other subscriptions.
        viewModel.disposables.add(
            RxBus.instance().ofType(ObjectChangedEvent::class.java)
                .subscribe {
                    handleDocumentRemoved(it.objectKey, it.result)
                }
        )

        copyAndObserveTempFile()

        //Init recent button
        val station = StationLookup.get(this)

        // Requires both the VAULT_KEY extra and a station lookup result; either one being null
        // throws here.
        commonDocumentListViewModel =
            CommonDocumentListViewModel(vaultAuth!!, station!!, AppServices.appServices())

        launch {

            //handle recent document
            val recentAvailable =
                checkRecentAvailable(commonDocumentListViewModel, viewModel.vaultObject)

            // With no recent documents the button is dimmed to half alpha and gets no click
            // listener, so it cannot open the popup.
            if (!recentAvailable) {
                //disable button
                recentButton.alpha = 0.5f
            } else {
                recentButton.alpha = 1.0f
                recentButton.setOnClickListener {
                    setupPopupWindow(vaultAuth, station)
                }
            }

            refreshButtons(commonDocumentListViewModel, viewModel.vaultObject)

        }

        // Falls back to a size of 0 when the object or its size is null.
        Analytics.track(
            "Video Opened", "StationManager.VideoOpened",
            mapOf("RenditionSize" to (viewModel.vaultObject?.size ?: 0L).toString())
        )

        // Loading the video stream runs on the IO dispatcher, alongside the temp-file copy started
        // earlier.
        launch(Dispatchers.IO) {
            loadVideoStream(this@VideoViewerActivity, AppServices, viewModel)
        }

    }

    private fun prepareViewModel() {
        viewModel.prepare()
    }

    /**
     * Flips isFullscreen and rebuilds the video's bottom constraint. In windowed mode the player
     * ends at the top of the time bar, and in fullscreen it reaches the parent's bottom.
     */
    private fun toggleFullscreen() {
        val decor = window.decorView
        if (isFullscreen) {
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            if (supportActionBar != null) {
                supportActionBar!!.show()
            }
            isFullscreen = false
            app_bar.show()
            // The warning banner is shown again only when warning mode is enabled, mirroring the
            // hide in the fullscreen branch.
            if (warningModeHelper.isEnabled()) {
                video_warning_mode_banner.show(warningModeHelper.bannerText(this))
            }
            time_bar_view.setFullscreen(false)
            val constraintSet = ConstraintSet()
            constraintSet.clone(videoConstraintLayout)
            constraintSet.connect(video_player.id, ConstraintSet.BOTTOM, time_bar_view.id, ConstraintSet.TOP)
            constraintSet.applyTo(videoConstraintLayout)

        } else {
            // Immersive-sticky together with the fullscreen and hide-navigation flags hides the
            // status and navigation bars until the user swipes.
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            if (supportActionBar != null) {
                supportActionBar!!.hide()
            }
            isFullscreen = true
            app_bar.hide()
            if (warningModeHelper.isEnabled()) {
                video_warning_mode_banner.hide()
            }
            time_bar_view.setFullscreen(true)
            val constraintSet = ConstraintSet()
            constraintSet.clone(videoConstraintLayout)
            constraintSet.connect(
                video_player.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
            )

            constraintSet.applyTo(videoConstraintLayout)
        }
    }

    private fun readIntentExtras() {
        viewModel.setStartTime(
            intent.getStringExtra("TIME_START_KEY"),
            intent.getStringExtra("NAV_FROM")
        )

        // The extras are removed once consumed, so a later onStart on the same intent does not
        // apply the deep-link start time again.
        intent.removeExtra("TIME_START_KEY")
        intent.removeExtra("NAV_FROM")
    }

    private fun setupActionBar(docTitle: String) {
        objectName.text = docTitle
        backButton.setOnClickListener {
            onBackPressed()

        }
        infoButton.setOnClickListener {
            showDocumentInfo()
        }

    }

    private fun setupFullscreenButton() {
        player_video_full.setOnClickListener {
            toggleFullscreen()
        }
    }

    private fun setupPopupWindow(
        vault: VEVVault?,
        station: Station?
    ) {
        // Any earlier popup is dismissed first, so only one popup is tracked in popupWindow at a
        // time.
        this@VideoViewerActivity.popupWindow?.dismiss()
        popupWindow = RecentPopupWindow(
            viewModel.vaultObject,
            {
                this@VideoViewerActivity
            },
            ::recentPopupVisibilityListener,
            vault!!,
            station!!
        )
        popupWindow?.show(hiddenAnchorRecentView)
    }

    private fun styleButton(button: ImageButton, isVisible: Boolean) {
        // true dims the button to 0.5 alpha and false restores it to 1.0.
        val buttonAlpha = if (isVisible) 0.5f else 1.0f
        button.alpha = buttonAlpha
    }

    // Dims the toolbar buttons while the recent documents popup is shown
    private fun recentPopupVisibilityListener(hasRecent: Boolean) {
        styleButton(recentButton, hasRecent)
        styleButton(infoButton, hasRecent)
        styleButton(backButton, hasRecent)
    }

    /**
     * Runs two checks on the requested start position. If either check fails, it shows a dialog,
     * seeks the player to 0 and resets the view model's position.
     */
    private fun showErrorMsgIfNecessary2() {

        Log.d(logTag,"showErrorMsgIfNecessary() ${viewModel.getPosition()} ${viewModel.timeString()}")
        val playable = viewModel.isPlayable()
        // A negative position or an unplayable view model both produce the NegativeTimeNumber
        // message.
        if(viewModel.getPosition() < 0 || !playable){
            //Message and back to 0
            val timeMessage = TimeMessages.Companion.format(
                null,
                TimeErrorType.NegativeTimeNumber,
                timeQueryString = viewModel.timeString()
            )

            AlertDialogHelper.showConfirmationAlertDialogWithTouchOutsideDismiss(
                    getString(R.string.deeplink_dialog_header_message),
                    timeMessage,
                    getString(R.string.alert_OK_button_title),
                    this,
                    {

                    }
                )
            timeConfig.startPosition = 0
            playerWrapper?.seekTo(timeConfig.startPosition)

            //Reset view model
            viewModel.resetPosition()

        }

        // This second check runs only once a player exists and the requested position is positive.
        if(viewModel.getPosition() > 0 && playerWrapper != null){
            val duration = viewModel.getPosition()
            val playerDuration = playerWrapper?.getPlayer()?.k()!!

            // A position beyond the value read from the player triggers InvalidTimeNumber; that
            // value is divided by 1000 for the message, so 95000 is shown as 95.
            if(duration > playerDuration){

                //Message and back to 0
                val timeMessage = TimeMessages.Companion.format(
                    null,
                    TimeErrorType.InvalidTimeNumber,
                    timeQueryString = viewModel.timeString(),
                    videoDurationiSec = playerDuration / 1000
                )

                AlertDialogHelper.showConfirmationAlertDialogWithTouchOutsideDismiss(
                    getString(R.string.deeplink_dialog_header_message),
                    timeMessage,
                    getString(R.string.alert_OK_button_title),
                    this,
                    {

                    }
                )

                timeConfig.startPosition = 0
                playerWrapper?.seekTo(timeConfig.startPosition)

                //Reset view model
                viewModel.resetPosition()
            }

        }

    }

    private fun handleDocumentRemoved(
        documentKey: String,
        result: DownloadResult
    ) {
        val objectKey = viewModel.vaultObject.name
        // Acts only when this viewer's object name matches the event key and the result is
        // REMOVED; other events are ignored.
        if (objectKey != null && objectKey == documentKey && result == DownloadResult.REMOVED) {
            AlertDialogHelper.showConfirmationAlertDialogWithTouchOutsideDismiss(
                getString(R.string.video_updated),
                "",
                getString(R.string.alert_OK_button_title),
                this, {
                    // The removed flag and the analytics event are set only inside the dialog's
                    // callback, not when the dialog is first shown.
                    viewModel.setRemoved(true)
                    Analytics.track("In-Use Doc Removed", "StationManager.InUseDocRemoved")
                }
            )
        }
    }

    private fun showDocumentInfo() {

        // Once the video is marked updated, an alert replaces the document info screen, so the
        // info screen is not opened for it.
        if (viewModel.isVideoUpdated()) {
            AlertDialogHelper.showConfirmationAlertDialogWithTouchOutsideDismiss(
                getString(R.string.video_updated),
                "",
                getString(R.string.alert_OK_button_title),
                this, {
                }
            )
        } else {
            val objectRef = viewModel.vaultObject
            Analytics.track(
                "Doc Viewer Doc Info Opened",
                "StationManager.DocViewerDocInfoOpened"
            )
            DeepLinkRouter.openDocumentInfo(objectRef, this)
        }
    }


    companion object {}

}
