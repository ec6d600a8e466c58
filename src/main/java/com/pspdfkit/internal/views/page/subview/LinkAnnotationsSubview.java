/*
 * Loads a page's annotations asynchronously, turns the link annotations that should be shown into
 * AnnotationView objects, draws them and sends touches on them to the supplied tap and long-press
 * handlers. loadAnnotations runs when the bound page state changes or when an annotation on the
 * same page is updated. The callbacks it passes in store the raw annotation list, filter through
 * shouldHandleLink, build views with createAnnotationView and install them in onLinksLoaded. The
 * annotationViews list is shared by the load callback, drawing and gesture handling, so each
 * access synchronizes on it. The single Matrix field is refreshed from the page view before each
 * coordinate conversion.
 */
package com.pspdfkit.internal.views.page.subview;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionResolver;
import com.pspdfkit.annotations.actions.UriAction;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.internal.annotations.AnnotationView;
import com.pspdfkit.internal.annotations.drawing.LinkAnnotationView;
import com.pspdfkit.internal.utilities.AnnotationUtils;
import com.pspdfkit.internal.utilities.DimensionUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.utilities.threading.RxUtilsKt;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.internal.views.page.PageView2;
import com.pspdfkit.internal.views.page.helpers.AnnotationHitTester;
import com.pspdfkit.internal.views.utils.gestures.GestureAdapter;
import com.pspdfkit.internal.views.utils.gestures.GestureListener;
import com.pspdfkit.media.MediaUri;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.core.q_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws and tap-handles link annotations from a page.
 */
public final class LinkAnnotationsSubview extends PageView2.PageViewComponent implements AnnotationProvider.OnAnnotationUpdatedListener {

    /** Interface, that is called when user taps on link annotations. */
    public interface AnnotationTapHandler {
        /**
         * Returns whether the tap was consumed; on false, the touched link view runs its own
         * onTap.
         */
        boolean handleTap(@NonNull LinkAnnotationsSubview subview, @NonNull Annotation annotation, MotionEvent event, @NonNull PointF pagePoint, @NonNull PointF viewPoint);
    }

    /** Interface, that is called when user long presses on link annotations. */
    public interface AnnotationLongPressHandler {
        /**
         * Its result becomes the return value of the gesture's onLongPress.
         */
        boolean handleLongPress(@NonNull LinkAnnotationsSubview subview, @NonNull Annotation annotation, MotionEvent event, @NonNull PointF pagePoint, @NonNull PointF viewPoint);
    }

    @NonNull private final ActionResolver actionResolver;
    @NonNull private final AnnotationTapHandler tapHandler;
    @NonNull private final AnnotationLongPressHandler longPressHandler;
    /**
     * When false, shouldHandleLink rejects links whose URI parses as a video.
     */
    private final boolean videoPlaybackEnabled;
    @NonNull private final ArrayList<AnnotationType> excludedTypes;
    /**
     * Raw annotation list of the current load. It is null until that list arrives and is set back
     * to null at the start of each load, so hit testing is skipped in between.
     */
    @Nullable private List<Annotation> linkAnnotations;
    @NonNull final List<AnnotationView> annotationViews = new ArrayList<>();
    @NonNull private final GestureListener gestureListener = new AnnotationGestureHandler();
    /**
     * Screen-to-page transformation reused across calls; pageView.applyTransformation fills it
     * right before each use.
     */
    private final Matrix matrix = new Matrix();
    private final AnnotationHitTester hitTester;

    /**
     * Subscription of the running load; it is disposed before a new load starts and on recycle.
     */
    private G3.c_2 loadDisposable;

    public LinkAnnotationsSubview(@NonNull PageView2 parent,
                                  @NonNull ActionResolver actionResolver,
                                  @NonNull AnnotationTapHandler tapHandler,
                                  @NonNull AnnotationLongPressHandler longPressHandler,
                                  @NonNull PdfConfiguration configuration,
                                  @NonNull AnnotationHitTester hitTester) {
        super(parent);
        this.actionResolver = actionResolver;
        this.tapHandler = tapHandler;
        this.longPressHandler = longPressHandler;
        videoPlaybackEnabled = configuration.isVideoPlaybackEnabled();
        excludedTypes = new ArrayList<>(configuration.getExcludedAnnotationTypes());
        this.hitTester = hitTester;
    }

    @Override
    public void onStateChanged(@NonNull PageView.PageBinding2 page) {
        super.onStateChanged(page);
        loadAnnotations();
    }


    /**
     * Requires a bound state and throws IllegalStateException otherwise.
     */
    private void loadAnnotations() {
        final PageView.PageBinding2 currentState = this.state;
        if (currentState == null) {
            throw new IllegalStateException("Trying to load the annotations in AnnotationsSubview while the State is not initialized, " +
                    "meaning that the view was never bound to the page, or already recycled.");
        }
        // Cancels the previous load before starting this one.
        loadDisposable = RxUtilsKt.disposeAndClear(loadDisposable);
        linkAnnotations = null;
        loadDisposable = currentState.getDocument().getAnnotationProvider()
                .getAnnotationsAsync(state.getPageIndex())
                .r(this::setLinkAnnotations)
                .y(q_2::I)
                .v(this::shouldHandleLink)
                .M(this::createAnnotationView)
                .b0()
                .E(F3.b_2.e())
                .J(this::onLinksLoaded, LinkAnnotationsSubview::logLoadError);
    }

    /**
     * Reads the current page transformation and pushes it to every view, holding the list lock so
     * that onLinksLoaded cannot swap the list during the loop.
     */
    public void updateMatrix() {
        synchronized (annotationViews) {
            pageView.applyTransformation(matrix);
            for (AnnotationView annotationView : annotationViews) {
                annotationView.applyMatrix(matrix);
            }
        }
    }

    /**
     * Draws the annotation views. Returns false, if there are no annotation views to draw.
     */
    public boolean drawAnnotations(Canvas canvas) {
        // Draws while holding the lock; a false return tells the caller that nothing was drawn.
        synchronized (annotationViews) {
            if (annotationViews.isEmpty()) {
                return false;
            }

            for (AnnotationView annotationView : annotationViews) {
                annotationView.draw(pageView.getContext(), canvas);
            }
        }

        return true;
    }

    @Override
    public void recycle() {
        super.recycle();
        // Stops a pending load before the views are cleared.
        loadDisposable = RxUtilsKt.disposeAndClear(loadDisposable);
        synchronized (annotationViews) {
            annotationViews.clear();
        }
    }

    private AnnotationView createAnnotationView(Annotation annotation) throws Throwable {
        // LINK annotations get a LinkAnnotationView built with actionResolver; any other type gets
        // a plain AnnotationView.
        if (annotation.getType() == AnnotationType.LINK) {
            return new LinkAnnotationView((LinkAnnotation) annotation, actionResolver);
        } else {
            return new AnnotationView(annotation);
        }
    }

    private void setLinkAnnotations(List annotations) throws Throwable {
        linkAnnotations = annotations;
    }

    private static void logLoadError(Throwable throwable) throws Throwable {
        PdfLog.e("PSPDF.AnnotSubview", throwable, "Exception while retrieving link annotations.");
    }

    @NonNull
    public GestureListener getGestureListener() {
        return gestureListener;
    }

    // Returns true, if the analyzed annotation will be used to produce a link-view for it (presentation).
    private boolean isVisibleAnnotation(@NonNull Annotation annotation) {
        // The type must not be in this subview's excluded list, and AnnotationUtils.shouldRender
        // must accept the annotation.
        return !excludedTypes.contains(annotation.getType()) && AnnotationUtils.shouldRender(annotation);
    }

    // Returns true, if the analyzed annotation is a visible link annotation. Returns false for links
    // pointing at a video while video playback is disabled.
    private boolean shouldHandleLink(Annotation annotation) throws Throwable {
        if (!isVisibleAnnotation(annotation)) {
            return false;
        }
        if (annotation.getType() != AnnotationType.LINK) {
            return false;
        }
        LinkAnnotation linkAnnotation = (LinkAnnotation) annotation;
        // Example: with playback disabled, a link whose UriAction URI MediaUri reports as a video
        // returns false, while a link with a non-URI action or a null URI still returns true.
        if (!videoPlaybackEnabled) {
            Action action = linkAnnotation.getAction();
            if (action instanceof UriAction) {
                UriAction uriAction = (UriAction) action;
                if (uriAction.getUri() != null) {
                    if (MediaUri.parse(uriAction.getUri()).isVideoUri()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void onLinksLoaded(List views) throws Throwable {
        PdfLog.d("PSPDF.AnnotSubview", "Link annotations retrieved.");

        // Swaps in the new views while holding the lock, so drawing and gesture lookups see either
        // the old list or the new one.
        synchronized (annotationViews) {
            annotationViews.clear();
            annotationViews.addAll(views);
        }

        // New views need the current transformation to be placed correctly, and only then is the
        // page redrawn.
        updateMatrix();
        pageView.invalidate();
    }

    private class AnnotationGestureHandler extends GestureAdapter {

        /**
         * Returns a link-view at a given point on the screen.
         */
        @Nullable
        private AnnotationView findTouchedView(MotionEvent event) {
            // Converts each view's screen rect to device pixels and returns the first view, in
            // list order, that contains the touch coordinates cast to int.
            synchronized (annotationViews) {
                for (AnnotationView annotationView : annotationViews) {
                    RectF screenRect = annotationView.getDrawable().getScreenRect();
                    RectF deviceScreenRect = DimensionUtils.toDeviceRect(pageView.getContext(), screenRect);

                    if (deviceScreenRect.contains((int) event.getX(), (int) event.getY())) {
                        return annotationView;
                    }
                }
            }
            return null;
        }

        @Nullable
        private Annotation hitTestAnnotation(MotionEvent event) {
            Annotation annotation = null;
            // Skips hit testing while no annotation list has arrived for the current load.
            if (linkAnnotations != null) {
                pageView.applyTransformation(matrix);
                annotation = hitTester.getAnnotationAt(event, matrix);
            }

            return annotation;
        }

        /**
         * The link view pressed at the moment.
         */
        private AnnotationView pressedAnnotation;

        @Override
        public void onRelease(MotionEvent event) {
            if (pressedAnnotation != null) {

                // Tell the view that it is not "pressed" any longer.
                pressedAnnotation.release();
                pressedAnnotation = null;

                // Redraw the content.
                pageView.postInvalidate();
            }
        }

        @Override
        public void onCancel(MotionEvent event) {
            if (pressedAnnotation != null) {

                // Tell the view that it is not "pressed" any longer.
                pressedAnnotation.cancelPress();
                pressedAnnotation = null;

                // Redraw the content.
                pageView.postInvalidate();
            }
        }

        @Override
        public boolean onSingleTap(MotionEvent event) {
            final Annotation hit = hitTestAnnotation(event);
            final AnnotationView touchedView = findTouchedView(event);
            // A link view under the finger takes precedence over the hit tester's result as the
            // touched annotation.
            final Annotation touched = (touchedView != null) ? touchedView.getAnnotation() : hit;

            if (touched != null) {
                final PointF viewPoint = new PointF(event.getX(), event.getY());
                final PointF pagePoint = new PointF(viewPoint.x, viewPoint.y);
                pageView.applyTransformation(matrix);
                RectUtils.toPdfPoint(pagePoint, matrix);

                // When both exist and differ in type, as when the hit tester finds a non-link
                // annotation where a link view also lies, the hit annotation goes to the handler
                // and the link view's own onTap is not run.
                if (hit != null && touched.getType() != hit.getType() && isVisibleAnnotation(hit)) {
                    // The hit annotation differs in type from the touched link view, so the hit
                    // annotation is passed to the tap handler.
                    tapHandler.handleTap(LinkAnnotationsSubview.this, hit, event, pagePoint, viewPoint);
                } else {
                    boolean result = false;

                    if (isVisibleAnnotation(touched)) {
                        // Invoke the callback with the actual annotation hit.
                        result = tapHandler.handleTap(LinkAnnotationsSubview.this, touched, event, pagePoint, viewPoint);
                    }

                    if (!result && touchedView != null) {
                        // If the tap handler didn't consume the gesture, try to handle it in the view.
                        touchedView.onTap();
                    }
                }
            }

            // Always reports the tap as not consumed, whatever the handlers returned.
            return false;
        }

        @Override
        public boolean isDragging(MotionEvent event) {
            // A press on a link view counts as dragging until onRelease or onCancel clears it.
            return pressedAnnotation != null;
        }

        @Override
        public boolean hitsAnnotation(MotionEvent event) {
            // Asks only the hit tester, so an area covered only by a link view's screen rect does
            // not count as a hit.
            return hitTestAnnotation(event) != null;
        }

        @Override
        public void onDown(MotionEvent event) {

            // If we have a previous pressed link annotation reset it.
            if (pressedAnnotation != null) {
                // Cancels the press on any view still marked as pressed before a new one is
                // pressed.
                pressedAnnotation.cancelPress();
            }

            // Save this pressed view.
            pressedAnnotation = findTouchedView(event);

            if (pressedAnnotation != null) {
                // Tell the view that it is "pressed".
                pressedAnnotation.press();

                pageView.applyTransformation(matrix);

                // Update page rect for the correct transform.
                pressedAnnotation.getDrawable().updatePageRect(matrix);

                // Large annotations are redrawn with a delay.
                boolean shouldRedrawTwice = pressedAnnotation.getDrawable().getScreenRect().height() > DimensionUtils.convertDpToPx(pageView.getContext(), 64)
                        && pressedAnnotation.getDrawable().getScreenRect().width() > DimensionUtils.convertDpToPx(pageView.getContext(), 128);

                pageView.postInvalidateDelayed(shouldRedrawTwice ? 100 : 0);
            }
        }

        @Override
        public boolean onLongPress(MotionEvent event) {
            AnnotationView touchedView = findTouchedView(event);
            // Unlike onSingleTap, this consults the hit tester only when no link view is under the
            // finger.
            Annotation touched = (touchedView != null) ? touchedView.getAnnotation() : hitTestAnnotation(event);
            if (touched != null) {
                PointF viewPoint = new PointF(event.getX(), event.getY());
                PointF pagePoint = new PointF(viewPoint.x, viewPoint.y);
                pageView.applyTransformation(matrix);
                RectUtils.toPdfPoint(pagePoint, matrix);
                // Invoke the callback with the actual annotation hit.
                if (isVisibleAnnotation(touched)) {
                    return longPressHandler.handleLongPress(LinkAnnotationsSubview.this, touched, event, pagePoint, viewPoint);
                }
            }

            return false;
        }

    }

    @Override
    public void onAnnotationCreated(@NonNull Annotation annotation) {

    }

    @Override
    public void onAnnotationUpdated(@NonNull Annotation annotation) {
        final PageView.PageBinding2 currentState = this.state;
        // Reloads only for updates on the bound page; updates on other pages, or before the view
        // is bound, are ignored.
        if (currentState != null && currentState.getPageIndex() == annotation.getPageIndex()) {
            loadAnnotations();
        }
    }

    @Override
    public void onAnnotationRemoved(@NonNull Annotation annotation) {

    }

    @Override
    public void onAnnotationZOrderChanged(int pageIndex, @NonNull List<Annotation> oldOrder, @NonNull List<Annotation> newOrder) {

    }
}
