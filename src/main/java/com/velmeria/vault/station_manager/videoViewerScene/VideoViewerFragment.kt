/*
 * Plays one vault video. On each start it reads the fragment arguments, builds a fresh
 * VideoViewModel, copies the video to a temp file on the IO dispatcher, and only then builds a
 * VideoPlayer around that copy, prepares it and wraps its ExoPlayer in a MediaSession. The
 * player's state flow drives the loading bar and the dialogs for bad start times. A view model
 * shared with the parent fragment switches between fullscreen and windowed layouts and can pause
 * playback. onStop undoes setup in a fixed order, so the next onStart can rebuild everything.
 */
package com.velmeria.vault.station_manager.videoViewerScene

import android.media.AudioManager
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.session.MediaSession
import app.cache.AlertDialogManager
import app.cache.DeepLinkError
import app.cache.DeepLinkParser
import app.cache2.VaultDocument
import app.documents.PlaybackAction
import app.documents.StationManagerViewModel
import app.documents.ViewerEvent
import app.support2.ViewVisibility
import app.support2.viewBinding
import app.ui.support.ViewModelFactoryLambda
import app.video.PlaybackState
import app.video.VideoViewModel
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.BaseNavFragment
import com.velmeria.vault.station_manager.R
import app.binding.VideoPlayerBinding
import com.velmeria.vault.station_manager.objects.AppGlobals
import com.velmeria.vault.station_manager.objects.StationStorage
import commonui.StationViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import vault.json.VaultParser
import galnotro.GalnoTro
import kotlin.math.max

class VideoViewerFragment : BaseNavFragment(R.layout.fragment_video_viewer) {

    /**
     * Set in setupView on every onStart by direct construction, not through a ViewModelProvider,
     * so each start gets a new instance; it must be set before any other member reads it.
     */
    private lateinit var viewModel: VideoViewModel

    /**
     * Stays null until the temp copy succeeds, so every player call before then uses a safe call
     * and does nothing.
     */
    private var player: VideoPlayer? = null
    private var mediaSession: MediaSession? = null

    private val binding by viewBinding(VideoPlayerBinding::bind)

    private val tag = "VideoAct"
    /**
     * Handed to VideoPlayer at construction. The fragment writes the start position into it
     * beforehand and sets it back to 0 when the saved time is rejected.
     */
    private val playbackState by lazy { PlaybackState() }
    /**
     * Scoped to the parent fragment, so this fragment must be hosted inside another fragment; the
     * parent's arguments-based factory runs only if the model does not exist yet.
     */
    private val sharedViewModel: StationManagerViewModel by viewModels(
        ownerProducer = { requireParentFragment() },
        factoryProducer = ViewModelFactoryLambda { _, appComps ->
            StationManagerViewModel.create(appComps, arguments)
        }
    )
    private var sessionInfo: StationViewModel? = null
    private var copyJob: Job? = null
    /**
     * Each onStart creates new LiveData wrappers, so onStop removes their observers through this
     * list; otherwise observers would pile up across restarts.
     */
    private val observedLiveData = mutableListOf<LiveData<*>>()

    private fun createMediaSession(exoPlayer: ExoPlayer) {

        mediaSession = MediaSession.Builder(requireContext(), exoPlayer).build()

    }


    /**
     * A position of 0 is not saved, so stopping before playback has moved keeps the earlier saved
     * position.
     */
    private fun savePlaybackPosition() {
        if (player != null) {
            val currentPosition = player?.getPlayer()?.currentPosition!!
            if (currentPosition > 0) {
                viewModel.savePosition(player?.getPlayer()?.currentPosition!!, player?.getPlayer()?.duration!!)
            }
        }
    }

    private fun collectCopyState() {

        // Emits once: true if the copy succeeded. flowOn moves the copy off the main thread while
        // collection stays in viewScope.
        val copyToTemp = flow {
            Log.d(tag, "Going to copyToTemp File")

            val videoCopied = viewModel.copyVideoToTemp(AppGlobals.documentStore)
            emit(videoCopied)
        }.flowOn(Dispatchers.IO)

        // Kept so onStop can cancel it; this also ends the state-flow collection below, which
        // otherwise never completes.
        copyJob = viewScope.launch {
            copyToTemp.collect { videoCopied ->

                Log.d(tag, "Going to collect copyToTemp $videoCopied")

                if (videoCopied) {

                    playbackState.enabled = false
                    // A negative stored position starts playback at 0, for example -500 becomes 0.
                    // showErrorIfNeeded still sees the raw negative value and reports it.
                    playbackState.playbackPosition = max(viewModel.positionMs, 0L)

                    Log.d(tag, "Going to init wrapper $playbackState")

                    player = VideoPlayer(
                        playbackState,
                        binding.playerView,
                        binding.timeBar,
                        binding.controlButtons,
                        requireContext(),
                        resources.getInteger(R.integer.exoplayer_playback_fastforward_increment_ms),
                        resources.getInteger(R.integer.exoplayer_playback_rewind_increment_ms),
                        this@VideoViewerFragment::handleException,
                        viewModel.videoPath!!
                    )

                    playVideo()

                    // The session is built only after prepare, around the same ExoPlayer the
                    // wrapper owns.
                    createMediaSession(player!!.getPlayer())

                    // launch flows
                    coroutineScope {
                        // Suspends for as long as the player's state flow emits, and forwards each
                        // state to updateControlUi.
                        player?.getStateFlow()?.collect { controlState ->
                            updateControlUi(controlState)
                        }
                    }
                } else {
                    Log.d(tag, "Copy temp video failed!")
                }
            }
        }
    }

    private fun createViewModel(
        vaultObjectKey: String?,
        vault: Vault?
    ): VideoViewModel {

        // The vault and document key are set right after construction, before setupView calls
        // loadVideo.
        val videoViewModel = VideoViewModel(
            requireContext(),
            AppGlobals.docLastStateManager,
            AppGlobals.recentVaultObjects
        )

        videoViewModel.vault = vault

        videoViewModel.vaultObject = VaultDocument(vaultObjectKey ?: "")

        return videoViewModel
    }

    /**
     * Releases the session's player and then the session, and clears the field, so a second call
     * does nothing.
     */
    private fun releaseMediaSession() {
        mediaSession?.let {
            it.player.release()
            it.release()
            mediaSession = null
        }
    }

    /**
     * Only failures caused by Loader.UnexpectedLoaderException get handled. The view model
     * processes them on IO, then the resync dialog opens on Main. Every other error is only
     * logged.
     */
    private fun handleException(playbackException: PlaybackException) {
        val originException = playbackException.cause

        if (originException is Loader.UnexpectedLoaderException) {

            viewScope.launch(Dispatchers.IO) {
                viewModel.handlePlaybackException(playbackException, requireContext())
                viewScope.launch(Dispatchers.Main) {
                    showResyncDialog(AppGlobals)
                }
            }
        } else {
            Log.d(tag, "onPlayerError: $playbackException")
            playbackException.printStackTrace()
        }
    }

    /**
     * Clears the immersive flags and pins the player's bottom edge to the top of the time bar, so
     * the bar sits below the video rather than over it.
     */
    private fun applyWindowedLayout() {

        requireActivity().window.decorView.systemUiVisibility = 0

        binding.timeBar.setFullScreenMode(false)

        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.videoContainer)
        constraintSet.connect(
            binding.playerView.id,
            ConstraintSet.BOTTOM,
            binding.timeBar.id,
            ConstraintSet.TOP
        )
        constraintSet.applyTo(binding.videoContainer)
    }

    /**
     * Order matters here: the view model must exist before readArguments and initViewModel use it,
     * and the copy starts only after loadVideo has run.
     */
    private fun setupView() {

        val key = this.arguments?.getString("VAULT_OBJECT_KEY")

        val vaultStr = this.arguments?.getString("VAULT_STR_KEY")
        val vault = vaultStr?.let { VaultParser.parse(vaultStr) }

        viewModel = createViewModel(key, vault)

        val documentId = viewModel.getInitializedVaultObject()?.documentId ?: ""
        val releaseDate = viewModel.getInitializedVaultObject()?.createdDate

        // The route label is the document id and the creation date, joined by two spaces.
        currentRoute = "$documentId  $releaseDate"

        readArguments()
        initViewModel()
        collectCopyState()

        val station = StationStorage.loadStation(requireContext())

        // Throws if the arguments carried no vault or if no station is stored.
        sessionInfo = StationViewModel(vault!!, station!!, AppGlobals.preferences)

        // Falls back to 0 when no vault object is loaded, and is logged as text.
        val size = viewModel.getInitializedVaultObject()?.size ?: 0L

        GalnoTro.logAction(
            "quality:stationmanager - Video Opened",
            "StationManager.VideoOpened",
            mapOf(
                "RenditionSize" to size.toString()
            )
        )

        viewScope.launch(Dispatchers.IO) {
            checkAndSend(requireContext(), AppGlobals, viewModel)
        }

        // Each shared UI state picks the layout from its fullscreen flag, so the layout follows
        // the parent rather than local state.
        sharedViewModel.stateFlow.asLiveData().also { observedLiveData.add(it) }.observe(viewLifecycleOwner) { uiState ->
            if (uiState.appBarCompatState.isFullScreen) applyFullscreenLayout()
            else applyWindowedLayout()
        }

        // All other playback events are ignored. Pausing does nothing until the player exists.
        sharedViewModel.playbackEventsFlow.asLiveData().also { observedLiveData.add(it) }.observe(viewLifecycleOwner) { event ->
            if (event == PlaybackAction.PauseVideo.instance) {
                player?.pause()
            }
        }

    }

    private fun initViewModel() {

        viewModel.loadVideo()
    }

    private fun releasePlayer() {
        player?.release()
    }

    private fun setupFullScreenButton() {
        binding.timeBar.fullScreenButton.setOnClickListener {
            sharedViewModel.dispatch(ViewerEvent.ToggleFullscreen.instance)
        }
    }

    /**
     * Both control views get every state. Initial and Buffering show the loader. Played, Paused
     * and Ended hide it, and on their first-load variant the saved start time is checked once.
     */
    private fun updateControlUi(btnState: PlayerButtonState) {

        binding.timeBar.setPlayerButtonState(btnState)
        binding.controlButtons.setPlayerButtonState(btnState)

        Log.d(tag, "showControlUI $btnState")

        when (btnState) {

            is PlayerButtonState.Initial,
            is PlayerButtonState.Buffering -> {
                ViewVisibility.show(binding.loadingBar)
            }

            is PlayerButtonState.Played -> {

                ViewVisibility.hide(binding.loadingBar)

                if (btnState.firstTimeLoaded) showErrorIfNeeded()
            }

            is PlayerButtonState.Paused -> {

                ViewVisibility.hide(binding.loadingBar)

                if (btnState.firstTimeLoaded) showErrorIfNeeded()
            }

            is PlayerButtonState.Ended -> {

                ViewVisibility.hide(binding.loadingBar)

                if (btnState.firstTimeLoaded) showErrorIfNeeded()
            }

            else -> {}
        }
    }

    private fun showErrorIfNeeded() {
        Log.d(
            tag,
            "showErrorMsgIfNecessary() ${viewModel.positionMs} ${viewModel.getTimeText()}"
        )

        val isValid = viewModel.isValid

        // A negative saved time or an invalid view model shows the invalid-file dialog, seeks to 0
        // and clears the saved position.
        if (viewModel.positionMs < 0 || !isValid) {

            val errorMsgValue = DeepLinkParser.getErrorMessage(
                null,
                DeepLinkError.NegativeTimeNumber,
                timeNumberStr = viewModel.getTimeText()
            )

            val title = getString(R.string.invalid_file)
            val confirmBtn = getString(R.string.ok)

            AlertDialogManager.showConfirmDialog(
                title,
                errorMsgValue,
                confirmBtn,
                requireContext()
            ) {
            }

            playbackState.playbackPosition = 0
            player?.seekTo(playbackState.playbackPosition)
            viewModel.resetPosition()
        }

        // A saved time past the end also gets rejected. For example, a position of 90000 ms on a
        // 60000 ms video reports 60, since the duration is divided by 1000, then seeks to 0.
        if (viewModel.positionMs > 0 && player != null && viewModel.positionMs > player?.getPlayer()?.duration!!) {

            val errorMsgValue = DeepLinkParser.getErrorMessage(
                null,
                DeepLinkError.InvalidTimeNumber,
                timeNumberStr = viewModel.getTimeText(),
                theWrongTimeNumber = player?.getPlayer()?.duration!! / 1000
            )

            val title = getString(R.string.invalid_file)
            val confirmBtn = getString(R.string.ok)

            AlertDialogManager.showConfirmDialog(
                title,
                errorMsgValue,
                confirmBtn,
                requireContext()
            ) {
            }

            playbackState.playbackPosition = 0
            player?.seekTo(playbackState.playbackPosition)
            viewModel.resetPosition()
        }
    }

    private fun applyFullscreenLayout() {
        // Hides both the navigation and status bars in sticky immersive mode, and pins the
        // player's bottom edge to the parent's bottom edge, so the time bar no longer pushes the
        // video up.
        requireActivity().window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        binding.timeBar.setFullScreenMode(true)

        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.videoContainer)
        constraintSet.connect(
            binding.playerView.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM
        )
        constraintSet.applyTo(binding.videoContainer)
    }

    private fun playVideo() {
        player?.prepare()
    }

    private fun stopPlayer() {
        player?.stopAndSave()
    }

    /**
     * Because the keys are removed after being passed on, the next onStart passes null for both,
     * and a restart does not apply the requested start time again.
     */
    private fun readArguments() {
        val timeStart = arguments?.getString("TIME_START_KEY")
        val nav = arguments?.getString("NAV_FROM")
        viewModel.setArguments(timeStart, nav)

        // clean timeStart arguments after restoring
        arguments?.remove("TIME_START_KEY")
        arguments?.remove("NAV_FROM")

    }

    override fun onStart() {
        super.onStart()

        // Shows the loader right away, before the player exists.
        updateControlUi(PlayerButtonState.Initial)

        // Makes the volume keys control the music stream while this screen is shown.
        requireActivity().volumeControlStream = AudioManager.STREAM_MUSIC
        setupView()

        val data = viewModel.getInitializedVaultObject()

        setupFullScreenButton()

        viewModel.start()
    }

    override fun onStop() {
        super.onStop()

        // Cancelled first, so a copy that finishes late cannot build a player after teardown.
        copyJob?.cancel()
        observedLiveData.forEach { it.removeObservers(viewLifecycleOwner) }
        observedLiveData.clear()

        // The position is read from the live player, so it must be saved before the player is
        // stopped and released.
        savePlaybackPosition()
        stopPlayer()
        releaseMediaSession()
        releasePlayer()

        // Runs in a scope of its own, not tied to the view lifecycle, so releasing the store still
        // runs after the view's coroutines are cancelled.
        CoroutineScope(Dispatchers.IO).launch {
            viewModel.releaseStore(AppGlobals.documentStore)
        }

        viewModel.stop()
    }
}
