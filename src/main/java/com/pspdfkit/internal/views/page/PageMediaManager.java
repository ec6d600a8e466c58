/*
 * Manages the media overlay views for one page. It loads the page's screen, rich media and link
 * annotations and wraps each one in a MediaContent held in a map. A PageMediaController view is
 * added to the page only when playback or a non-NONE playback state needs one. A display runs
 * attachMedia and loadMedia, then onAnnotationsLoaded calls updateMediaViews, which acts once per
 * display and only after pending states were set and annotations finished loading. Rendition
 * actions, rich media actions, taps and direct calls all go through playMedia, pauseMedia and
 * stopMedia, which create views lazily through getOrCreateMediaView.
 */
package com.pspdfkit.internal.views.page;

import android.graphics.Matrix;
import android.view.MotionEvent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.RichMediaAnnotation;
import com.pspdfkit.annotations.ScreenAnnotation;
import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionResolver;
import com.pspdfkit.annotations.actions.RenditionAction;
import com.pspdfkit.annotations.actions.RichMediaExecuteAction;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.media.MediaContent;
import com.pspdfkit.internal.model.DocumentModel;
import com.pspdfkit.internal.utilities.DimensionUtils;
import com.pspdfkit.internal.utilities.recycler.Recyclable;
import com.pspdfkit.internal.utilities.threading.RxUtilsKt;
import com.pspdfkit.internal.views.document.media.MediaPlaybackState;
import com.pspdfkit.internal.views.page.helpers.AnnotationHitTester;
import com.pspdfkit.internal.views.page.helpers.AnnotationSelector;
import com.pspdfkit.internal.views.utils.gestures.GestureAdapter;
import com.pspdfkit.internal.views.utils.gestures.GestureListener;
import com.pspdfkit.ui.overlay.OverlayLayoutParams;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.core.q_2;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles overlay video playback within a given page.
 */
public final class PageMediaManager implements Recyclable {

    /**
     * The same set selects what loadAnnotationsAsync fetches and what processAnnotations lets
     * through to onMediaAnnotationReceived.
     */
    private static final EnumSet<AnnotationType> MEDIA_ANNOTATION_TYPES = EnumSet.of(
            AnnotationType.SCREEN,
            AnnotationType.RICHMEDIA,
            AnnotationType.LINK);

    @NonNull private final PageView pageView;

    @Nullable private final PdfDocument document;

    @NonNull private final PdfConfiguration configuration;
    @NonNull private final ActionResolver actionResolver;

    /**
     * Handle of the load started in loadAnnotationsAsync; cancelPendingLoad replaces it with the
     * value returned by the dispose helper.
     */
    @Nullable private G3.c_2 loadDisposable;

    @Nullable private PageMediaController.MediaPlaybackListener playbackListener;

    /**
     * Set by attachMedia and cleared by detachMedia; onAnnotationsLoaded checks it to decide
     * whether to refresh views itself when loading finishes after the page was shown.
     */
    private boolean started = false;

    private boolean annotationsLoaded = false;

    /**
     * Becomes true on any setPendingMediaStates call, even with an empty list; updateMediaViews
     * does nothing until it is true.
     */
    private boolean hasPendingStates = false;

    /**
     * True until updateMediaViews has run for the current display; detachMedia sets it back so the
     * next display applies auto-start or pending states again.
     */
    private boolean needsRefresh = true;

    /**
     * A key mapped to null is media known for this page that has no view yet; createMediaView
     * fills the value and removeMediaView or removeAllMediaViews put null back while keeping the
     * key.
     */
    @NonNull private final Map<MediaContent, PageMediaController> mediaViews = new HashMap<>();

    /**
     * Stays null when only empty lists were passed; applyPendingMediaStates clears it once a state
     * has been matched to a media entry.
     */
    @Nullable private List<MediaPlaybackState> pendingMediaStates = null;

    @NonNull private final GestureListener gestureHandler;

    /**
     * The constructor's filter limits hits to LinkAnnotation instances, so the gesture listener
     * only reacts to link annotations.
     */
    @NonNull private final AnnotationSelector annotationHitTester; //for link annotation

    PageMediaManager(@NonNull PageView pageView, @NonNull DocumentModel document,
            @NonNull PdfConfiguration configuration,
            @NonNull ActionResolver actionResolver,
            @NonNull AnnotationHitTester hitTester) {
        this.pageView = pageView;
        this.configuration = configuration;
        this.actionResolver = actionResolver;
        this.gestureHandler = new MediaGestureListener();
        this.annotationHitTester = new AnnotationSelector(hitTester);
        annotationHitTester.setFilter(annotation -> isLinkAnnotation(annotation));
        this.document = document;
    }

    public int getStateValue() {
        return this.pageView.getState().getValue();
    }

    /**
     * Called when the page is displayed. Reloads any missing media and applies pending states.
     */
    void attachMedia() {
        // Set before updating so that a load completing later also refreshes views through
        // onAnnotationsLoaded.
        this.started = true;
        updateMediaViews();
    }

    /**
     * Called when the page goes out of view. Destroys all media views.
     */
    void detachMedia() {
        // Only acts after attachMedia, so a repeated detach does not reset needsRefresh a second
        // time.
        if (started) {
            removeAllMediaViews();
            this.started = false;
            this.needsRefresh = true;
        }
    }

    /**
     * Loads the media annotations of the bound page.
     */
    public void loadMedia(@NonNull PageView.PageBinding2 binding) {
        loadAnnotationsAsync(document, binding);
    }

    void processAnnotations(@NonNull List<Annotation> annotations) {
        // Annotations of other types are dropped here; those that pass are still ignored by
        // onMediaAnnotationReceived until the first refresh of the display has run.
        q_2.I(annotations).v((a) -> isMediaAnnotation((Annotation) a))
                .W(F3.b_2.e())
                .S(media -> onMediaAnnotationReceived((Annotation) media));
    }

    public void setPlaybackListener(
            @Nullable PageMediaController.MediaPlaybackListener playbackListener) {
        // The listener is stored so createMediaView can give it to views made later; entries with
        // a null controller are skipped here.
        this.playbackListener = playbackListener;
        for (PageMediaController controller : mediaViews.values()) {
            if (controller != null) {
                controller.setOnMediaPlaybackChangeListener(playbackListener);
            }
        }
    }

    /**
     * Plays a given media and re-creates anything necessary for playback if needed.
     */
    public void playMedia(@NonNull MediaContent media) {
        // Creates the view if needed; when createMediaView returns null (no document or video
        // playback disabled) the call does nothing.
        final PageMediaController controller = getOrCreateMediaView(media);
        if (controller != null && !controller.isPlaying()) {
            controller.play();
        }
    }

    /**
     * Pauses the passed in media if playing.
     */
    public void pauseMedia(@NonNull MediaContent media) {
        final PageMediaController controller = getOrCreateMediaView(media);
        if (controller != null && controller.isPlaying()) {
            controller.pause();
        }
    }

    /**
     * Stops the passed in media, or removes its view if it has no playback state.
     */
    public void stopMedia(@NonNull MediaContent media) {
        // Media whose state is NONE loses its view instead of being stopped; its MediaContent
        // stays in the map with a null value.
        if (media.getPlaybackState() == MediaContent.PlaybackState.NONE) {
            removeMediaView(media);
        } else {
            final PageMediaController controller = getOrCreateMediaView(media);
            if (controller != null) {
                controller.stop();
            }
        }
    }

    /**
     * Stops the passed in media if it is playing, otherwise plays it.
     */
    public void toggleMediaPlayback(@NonNull MediaContent media) {
        // The view is created first so isPlaying can be read; the stop branch goes through
        // stopMedia, so NONE-state media has its view removed rather than stopped.
        final PageMediaController controller = getOrCreateMediaView(media);
        if (controller != null) {
            if (controller.isPlaying()) {
                stopMedia(media);
            } else {
                playMedia(media);
            }
        }
    }

    /**
     * Sets the current playback position of passed in media.
     */
    public void setMediaPosition(@NonNull MediaContent media, @IntRange(from = 0) int position) {
        final PageMediaController controller = getOrCreateMediaView(media);
        if (controller != null) {
            controller.seekTo(position);
        }
    }

    /**
     * Returns the current playback position of the passed in media or zero.
     */
    public int getMediaPosition(@NonNull MediaContent media) {
        final PageMediaController controller = getOrCreateMediaView(media);
        // Returns 0 when no view could be created, so callers doing arithmetic on the result start
        // from 0.
        return controller != null ? controller.getPosition() : 0;
    }

    /**
     * Executes a rendition action.
     */
    public void onRenditionAction(@NonNull RenditionAction action) {
        if (document == null) {
            return;
        }
        // The screen annotation is looked up asynchronously, and handleRenditionAction runs only
        // once it arrives.
        action.getScreenAnnotationAsync(document).s(F3.b_2.e())
                .x((screen) -> handleRenditionAction(action, (ScreenAnnotation) screen));
    }

    /**
     * Executes a richmedia action.
     */
    public void onRichMediaAction(@NonNull RichMediaExecuteAction action) {
        if (document == null) {
            return;
        }
        // Like onRenditionAction, but resolves the rich media annotation and dispatches to
        // handleRichMediaAction.
        action.getRichMediaAnnotationAsync(document).s(F3.b_2.e())
                .x(annotation -> handleRichMediaAction(action, (RichMediaAnnotation) annotation));
    }

    /**
     * Stores pending media playback states.
     */
    public void setPendingMediaStates(@NonNull List<MediaPlaybackState> states) {
        // Marks states as delivered even when the list is empty; for example, a non-empty call
        // followed by an empty one keeps the first list to be applied.
        hasPendingStates = true;
        if (!states.isEmpty()) {
            this.pendingMediaStates = states;
        }
    }

    @Override
    public void recycle() {
        // Unlike removeAllMediaViews, the following clear also drops every MediaContent key, so
        // the next load starts from an empty map.
        removeAllMediaViews();
        mediaViews.clear();
    }

    @NonNull
    GestureListener getGestureHandler() {
        return gestureHandler;
    }

    boolean handleMediaTouch(@NonNull MotionEvent motionEvent) {
        // Returns true as soon as any controller's bounds contain the event and the event is on
        // that controller; once true it stays true for the rest of the loop.
        boolean handled = false;
        for (PageMediaController controller : mediaViews.values()) {
            if (controller != null && (handled || (DimensionUtils.isEventWithinBounds(controller, motionEvent) && DimensionUtils.isEventOnTarget(
                    controller, motionEvent)))) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Asynchronously loads the media annotations for the given page. When loading completes,
     * {@link #onAnnotationsLoaded()} is called.
     */
    private void loadAnnotationsAsync(@NonNull PdfDocument document, @NonNull PageView.PageBinding2 binding) {
        // Removing the views also cancels any earlier load, so results from a previous binding
        // cannot arrive after the map is cleared.
        removeAllMediaViews();
        mediaViews.clear();
        // Each emitted annotation is registered through findOrCreateMedia with a null view;
        // onAnnotationsLoaded runs when the stream ends, and errors are only logged.
        loadDisposable = document.getAnnotationProvider()
                .getAllAnnotationsOfTypeAsync(MEDIA_ANNOTATION_TYPES, binding.getPageIndex(), 1)
                .N(F3.b_2.e())
                .p(this::onAnnotationsLoaded)
                .T(annotation -> findOrCreateMedia((Annotation) annotation),
                        error -> logLoadError((Throwable) error));
    }

    private void onAnnotationsLoaded() {
        // Views are refreshed here only if the page is already showing; otherwise attachMedia does
        // it later.
        this.annotationsLoaded = true;
        if (started) {
            updateMediaViews();
        }
    }

    private void onAnnotationsUnloaded() {
        annotationsLoaded = false;
    }

    private void updateMediaViews() {
        // Runs only once per display, after pending states were set and annotations were loaded.
        if (hasPendingStates && needsRefresh && annotationsLoaded) {
            // With no saved states, auto-start media begins playing; otherwise the saved play,
            // pause and position states are restored instead of auto-starting.
            if (pendingMediaStates == null || pendingMediaStates.isEmpty()) {
                playAutoStartMedia();
            } else {
                applyPendingMediaStates();
            }
            // Runs after playback changes so views exist for media that still has a playback state
            // but was not started by a request.
            ensureRequiredMediaViews();
            needsRefresh = false;
        }
    }

    private void onMediaAnnotationReceived(Annotation media) {
        // Before the first refresh the initial load handles annotations; afterwards a new
        // annotation is registered and then either played or given a view.
        if (!needsRefresh) {
            if (findMediaByAnnotation(media) == null) {
                final MediaContent content = findOrCreateMedia(media);
                if (content != null) {
                    if (content.isAutoStart()) {
                        playMedia(content);
                    } else {
                        ensureMediaView(content);
                    }
                }
            }
        }
    }

    @Nullable
    private PageMediaController getOrCreateMediaView(@NonNull MediaContent media) {
        // Matches by identity rather than equals; when no key matches or its value is null, a new
        // view is created and stored under the given media.
        for (MediaContent mediaContent : mediaViews.keySet()) {
            if (mediaContent == media) {
                PageMediaController controller = mediaViews.get(mediaContent);
                if (controller != null) {
                    return controller;
                }
            }
        }
        return createMediaView(media);
    }

    private void ensureRequiredMediaViews() {
        for (MediaContent mediaContent : mediaViews.keySet()) {
            // Media with a NONE state gets no view; media whose playback was already requested is
            // skipped here.
            if (mediaContent.getPlaybackState() != MediaContent.PlaybackState.NONE && !mediaContent
                    .isPlaybackRequested()) {
                ensureMediaView(mediaContent);
            }
        }
    }

    private void ensureMediaView(@NonNull MediaContent content) {
        if (content.getPlaybackState() != MediaContent.PlaybackState.NONE) {
            getOrCreateMediaView(content);
        }
    }

    private void playAutoStartMedia() {
        // Each auto-start entry goes through playMedia, which creates its view on demand.
        for (MediaContent mediaContent : mediaViews.keySet()) {
            if (mediaContent.isAutoStart()) {
                playMedia(mediaContent);
            }
        }
    }

    private void applyPendingMediaStates() {
        if (pendingMediaStates != null && !pendingMediaStates.isEmpty()) {
            // States are matched by page index and object number; for example, a state for page 2,
            // object 17, playing at index 4000 calls playMedia on that media and then seeks it to
            // 4000.
            for (MediaPlaybackState state : pendingMediaStates) {
                for (MediaContent mediaContent : mediaViews.keySet()) {
                    Annotation media = mediaContent.getAnnotation();
                    if (media.getPageIndex() == state.getPageIndex() && media.getObjectNumber()
                            == state.getObjectNumber()) {
                        if (state.isPlaying()) {
                            playMedia(mediaContent);
                        } else {
                            pauseMedia(mediaContent);
                        }
                        setMediaPosition(mediaContent, state.getIndex());
                        // Clearing the field does not end the outer loop, which keeps iterating
                        // the list it already holds.
                        pendingMediaStates = null;
                    }
                }
            }
        }
    }

    @Nullable
    private MediaContent findMediaByAnnotation(@NonNull Annotation annotation) {
        for (Map.Entry<MediaContent, PageMediaController> entry : mediaViews.entrySet()) {
            // Uses equals on the document annotation, unlike findMediaForAnnotation, which
            // compares getAnnotation by identity.
            if (entry.getKey().getDocumentAnnotation().equals(annotation)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Nullable
    private MediaContent findMediaForAnnotation(@NonNull Annotation annotation) {
        // When nothing matches, a fresh MediaContent is returned without being added to the map;
        // getOrCreateMediaView registers it once a view is created.
        for (MediaContent mediaContent : mediaViews.keySet()) {
            if (mediaContent != null && mediaContent.getAnnotation() == annotation) {
                return mediaContent;
            }
        }

        return MediaContent.fromAnnotation(annotation);
    }

    @Nullable
    private MediaContent findOrCreateMedia(@NonNull Annotation annotation) {
        MediaContent mediaContent = findMediaByAnnotation(annotation);
        if (mediaContent != null) {
            return mediaContent;
        }

        // fromAnnotation may return null, in which case nothing is added to the map and null is
        // returned.
        mediaContent = MediaContent.fromAnnotation(annotation);
        if (mediaContent != null) {
            mediaViews.put(mediaContent, null);
        }
        return mediaContent;
    }

    private static boolean isMediaAnnotation(Annotation annotation) {
        return MEDIA_ANNOTATION_TYPES.contains(annotation.getType());
    }

    private static boolean isLinkAnnotation(Annotation annotation) {
        return annotation instanceof LinkAnnotation;
    }


    private static void logLoadError(Throwable error) {
        PdfLog.e("PSPDFKit.MediaPlayer", error, "Error while retrieving video annotations.");
    }

    @Nullable
    private PageMediaController createMediaView(@NonNull MediaContent media) {
        // Every caller checks for null, so a missing document or disabled video playback makes
        // media calls do nothing.
        if (document == null || !configuration.isVideoPlaybackEnabled()) {
            return null;
        }

        final PageMediaController mediaView =
                new PageMediaController(pageView.getContext(), document);
        // The view is positioned over the annotation's bounding box using the LAYOUT sizing mode.
        final OverlayLayoutParams params =
                new OverlayLayoutParams(media.getAnnotation().getBoundingBox(),
                        OverlayLayoutParams.SizingMode.LAYOUT);
        mediaView.setLayoutParams(params);
        mediaView.setOnMediaPlaybackChangeListener(playbackListener);
        mediaView.setMediaContent(media);
        // The map entry is updated before the view is added, so later lookups return this
        // controller instead of creating another one.
        mediaViews.put(media, mediaView);

        pageView.addView(mediaView);

        return mediaView;
    }

    private void removeMediaView(@Nullable MediaContent media) {
        for (MediaContent mediaContent : mediaViews.keySet()) {
            // Identity comparison; the loop stops at the first matching key whether or not it had
            // a view.
            if (mediaContent == media) {
                final PageMediaController mediaView = mediaViews.get(mediaContent);
                if (mediaView != null) {
                    mediaView.stop();
                    mediaView.setMediaContent(null);
                    // The key stays with a null value, so a later getOrCreateMediaView creates a
                    // new view for the same media.
                    mediaViews.put(mediaContent, null);
                    pageView.removeView(mediaView);
                }
                break;
            }
        }
    }

    private void removeAllMediaViews() {
        // The pending load is cancelled first, so a running load stops registering media while the
        // views are being torn down.
        cancelPendingLoad();
        for (MediaContent mediaContent : mediaViews.keySet()) {
            final PageMediaController mediaView = mediaViews.get(mediaContent);
            if (mediaView != null) {
                mediaView.stop();
                mediaView.setMediaContent(null);
                mediaViews.put(mediaContent, null);
                pageView.removeView(mediaView);
            }
        }
    }

    private void cancelPendingLoad() {
        // onAnnotationsUnloaded is passed as the callback, which clears annotationsLoaded, and the
        // returned value replaces the stored handle.
        loadDisposable = RxUtilsKt.disposeAndClearWithCallback(loadDisposable, () -> {
            onAnnotationsUnloaded();
        });
    }

    private void handleRenditionAction(RenditionAction action, ScreenAnnotation screen) {
        final MediaContent media = findMediaForAnnotation(screen);
        if (media == null) {
            return;
        }

        // RESUME is handled exactly like PLAY; rendition types not listed here do nothing.
        switch (action.getRenditionActionType()) {
            case PLAY:
                playMedia(media);
                break;
            case PAUSE:
                pauseMedia(media);
                break;
            case RESUME:
                playMedia(media);
                break;
            case STOP:
                stopMedia(media);
                break;
            case PLAY_STOP:
                toggleMediaPlayback(media);
                break;
        }
    }

    private void handleRichMediaAction(RichMediaExecuteAction action,
            RichMediaAnnotation annotation) {
        final MediaContent media = findMediaForAnnotation(annotation);
        if (media == null) {
            return;
        }

        // Types not listed fall to default and play. SEEK adds 5000 to the position; REWIND
        // subtracts 5000 and stops at 0, so from 3000 it gives max(0, -2000) = 0.
        switch (action.getRichMediaExecuteActionType()) {
            case PAUSE:
                pauseMedia(media);
                break;
            case SEEK:
                setMediaPosition(media, getMediaPosition(media) + 5000);
                break;
            case REWIND:
                setMediaPosition(media, Math.max(0, getMediaPosition(media) - 5000));
                break;
            default:
                playMedia(media);
                break;
        }
    }

    private class MediaGestureListener extends GestureAdapter {
        /**
         * The same Matrix instance is filled in onDown through getInverseMatrix and then reused by
         * onTap for its hit test.
         */
        private final Matrix matrix = new Matrix();

        private boolean isDownOnAnnotation;

        @Override
        public boolean onTap(MotionEvent e) {
            // Widgets with an action have it run and the tap is consumed; any other hit annotation
            // is played, but the tap is still reported as not handled.
            final Annotation annotation = annotationHitTester.getAnnotationAt(e, matrix, true);

            if (annotation instanceof WidgetAnnotation) {
                WidgetAnnotation widget = (WidgetAnnotation) annotation;
                Action action = widget.getAction();
                if (action != null) {
                    actionResolver.executeAction(action);
                    return true;
                }
            } else if (annotation != null) {
                final MediaContent mediaContent = findMediaForAnnotation(annotation);
                if (mediaContent != null) {
                    playMedia(mediaContent);
                }
            }
            return false;
        }

        @Override
        public boolean shouldInterceptTouch(MotionEvent e) {
            // Touches are intercepted only when the last down event landed on a link annotation.
            return isDownOnAnnotation;
        }

        @Override
        public void onDown(MotionEvent e) {
            // Records whether the down event hit a filtered annotation, using the page's inverse
            // matrix to map the touch onto the page.
            isDownOnAnnotation = annotationHitTester.getAnnotationAt(e,
                    pageView.getInverseMatrix(matrix), true) != null;
        }
    }

}
