/*
 * Shows one document page as a view that stacks four subviews (a low‑resolution page image, tiles,
 * link annotations and custom drawables), with each one bound to the same page info by setPageInfo
 * and released by recycle. Redraw requests go into renderSignal, and its subscription re‑renders
 * the low‑resolution image and the visible tiles later. Touch gestures go first to the annotation
 * subview's gesture listener and then to the tap and long‑press handlers. Those handlers convert
 * view points into page coordinates and report them to the touch listener, while two flags keep a
 * later plain tap or long press from being reported. Render‑mode changes are passed on to every
 * registered PageStateListener.
 */
package com.pspdfkit.internal.views.page;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.actions.ActionResolver;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.internal.utilities.DimensionUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.utilities.recycler.Recyclable;
import com.pspdfkit.internal.utilities.threading.RxUtilsKt;
import com.pspdfkit.internal.utilities.threading.SubjectHolder;
import com.pspdfkit.internal.views.page.helpers.AnnotationHitTester;
import com.pspdfkit.internal.views.page.subview.DrawableSubview;
import com.pspdfkit.internal.views.page.subview.LinkAnnotationsSubview;
import com.pspdfkit.internal.views.page.subview.LowResSubview;
import com.pspdfkit.internal.views.page.subview.TileSubview;
import com.pspdfkit.internal.views.utils.gestures.GestureAdapter;
import com.pspdfkit.internal.views.utils.gestures.GestureListener;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import com.pspdfkit.utils.PdfLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * View containing one page of a document.
 *
 * <p>This is the managing view of multiple subviews
 */
public class PageView2 extends View implements Recyclable, AnnotationProvider.OnAnnotationUpdatedListener {

    private final String LOG_TAG = "PSPDF.PageView";
    /**
     * The value emitted on renderSignal; onRenderComplete ignores it, so only the emission itself
     * counts.
     */
    private static final Integer ONE = 1;

    public enum PageRenderMode {
        LowRes,
        Detail
    }

    /**
     * The constructor registers this as a page state listener too, so it also gets render‑mode
     * changes. The annotation argument is null when the gesture did not land on an annotation.
     */
    public interface AnnotationGestureListener extends PageStateListener {
        boolean onAnnotationTapped(@NonNull PageView2 v, @Nullable MotionEvent event, @Nullable PointF documentPoint, @Nullable Annotation annotation);

        boolean onAnnotationLongPressed(@NonNull PageView2 v, @Nullable MotionEvent event, @Nullable PointF documentPoint, @Nullable Annotation annotation);
    }

    public interface PageStateListener {
        void onPageStateChanged(@NonNull PageView2 v, @NonNull PageRenderMode mode);
    }

    /**
     * Base for page helpers that keep a back reference to the owning view and hold the page info
     * between setPageInfo and recycle.
     */
    public abstract static class PageViewComponent implements Recyclable {

        @NonNull protected final PageView2 pageView;
        @Nullable protected PageView.PageInfo pageInfo;

        protected PageViewComponent(@NonNull PageView2 pageView) {
            this.pageView = pageView;
        }

        /**
         * Sets the page info. Recycling clears it, so it must be set again before re-use.
         */
        public void setPageInfo(@NonNull PageView.PageInfo pageInfo) {
            this.pageInfo = pageInfo;
        }

        @Override
        public void recycle() {
            pageInfo = null;
        }
    }

    @NonNull private final PageView parentView;

    /**
     * Drawn first in onDraw; if its draw call returns false, none of the other layers are drawn.
     */
    @NonNull private final LowResSubview pageContentSubview;
    @NonNull private final TileSubview dimensionSubview;
    @Nullable private PageView.PageInfo pageInfo;
    @NonNull /*package*/ LinkAnnotationsSubview annotationSubview;
    @NonNull private final AnnotationGestureListener touchListener;

    private final DrawableSubview drawableSubview;

    @NonNull private final GestureAdapter.GestureDispatcher gestureDispatcher;
    @NonNull private final List<PageStateListener> listeners = new ArrayList<>();

    /**
     * Set by the annotation handlers so that SingleTapGestureHandler skips exactly one later tap
     * and then clears the flag.
     */
    private boolean ignoreNextTap = false;
    private boolean ignoreNextLongPress = false;

    /**
     * Redraw requests are sent here by requestRedrawIfVisible and read by the subscription made in
     * subscribeRenderQueue.
     */
    @NonNull private final SubjectHolder<Integer> renderSignal = new SubjectHolder<>();
    /**
     * Created in subscribeRenderQueue and disposed in recycle; it stays null until a page info is
     * set.
     */
    @Nullable private G3.c_2 renderSubscription = null;

    public PageView2(@NonNull final PageView parentView,
                     @NonNull final AnnotationGestureListener touchListener,
                     @NonNull PdfConfiguration configuration,
                     @NonNull ActionResolver actionResolver,
                     @NonNull AnnotationHitTester hitTester) {
        super(parentView.getContext());
        this.parentView = parentView;
        this.touchListener = touchListener;
        // The touch listener is always in the listener list; recycle adds it back after clearing
        // the list.
        addListener(touchListener);
        pageContentSubview = new LowResSubview(this, configuration);
        dimensionSubview = new TileSubview(this, getContext().getResources().getDisplayMetrics());
        LinkAnnotationsSubview.AnnotationTapHandler singleTapHandler = new AnnotationPressListener();
        // The object called AnnotationTapListener serves as the long‑press handler, and
        // AnnotationPressListener serves as the tap handler.
        LinkAnnotationsSubview.AnnotationLongPressHandler longPressHandler = new AnnotationTapListener();
        annotationSubview = new LinkAnnotationsSubview(this, actionResolver, singleTapHandler, longPressHandler, configuration, hitTester);

        drawableSubview = new DrawableSubview(this);

        // The gesture listeners are given to the dispatcher in this order: the annotation
        // subview's listener first, then the plain tap and long‑press handlers.
        final List<GestureListener> listeners = Arrays.asList(annotationSubview.getGestureListener(), new SingleTapGestureHandler(), new LongPressGestureHandler());
        gestureDispatcher = new GestureAdapter.GestureDispatcher(listeners);
        setFocusable(true);

        setDefaultFocusHighlightEnabled(false);
    }

    /**
     * Both onLayout and onSizeChanged call this method. A zero or negative size skips rendering,
     * and the idle check stops a new low‑resolution render from starting while one is already
     * running.
     */
    private void handleSizeChange(int w, int h) {
        if (w > 0 && h > 0 && pageContentSubview.isIdle()) {
            pageContentSubview.renderLowRes();
        }
    }

    @NonNull
    public GestureListener getGestureReceiver() {
        return gestureDispatcher;
    }

    @NonNull
    public Rect getLocalVisibleRect() {
        return parentView.getLocalVisibleRect();
    }

    public PageView getParentView() {
        return parentView;
    }

    /**
     * Passes null so the parent supplies the matrix; applyTransformation instead passes in a
     * caller's matrix.
     */
    public Matrix getPdfToPageViewTransformation() {
        return this.parentView.getPdfToViewTransformation(null);
    }

    /**
     * Each emission on renderSignal ends in onRenderComplete, and any error ends in onRenderError,
     * where it is logged rather than thrown.
     */
    private void subscribeRenderQueue() {
        renderSubscription =
                renderSignal.getFlowable()
                        .n(50L, TimeUnit.MILLISECONDS)
                        .K(F3.b_2.e())
                        .Z(
                                this::onRenderComplete,
                                this::onRenderError
                        );
    }

    public void onRenderModeChanged(@NonNull PageView2.PageRenderMode mode) {
        notifyListeners(mode);
    }

    /**
     * Removes a listener that was previously added with {@link #addListener(PageStateListener)}.
     */
    public void removeListener(@NonNull PageStateListener listener) {
        synchronized (listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Binds this view and its subviews to the given page and subscribes to render requests.
     *
     * @param pageInfo Page info object
     */
    public void setPageInfo(@NonNull PageView.PageInfo pageInfo) {
        this.pageInfo = pageInfo;
        pageContentSubview.setPageInfo(pageInfo);
        dimensionSubview.setPageInfo(pageInfo);
        annotationSubview.setPageInfo(pageInfo);
        drawableSubview.setPageInfo(pageInfo);

        // The accessibility delegate is built from the page's document and index, so it is
        // replaced every time a new page is bound.
        ViewCompat.setAccessibilityDelegate(this, new ActionItem(this.getParentView().getParentView(),
                pageInfo.getDocument(), pageInfo.getPageIndex()));
        // Subscribing here rather than in the constructor means redraw requests are handled only
        // after a page is bound.
        subscribeRenderQueue();
        this.requestLayout();
    }

    /**
     * Updates the subviews when the page is shown or hidden.
     */
    public void onVisibilityChanged(boolean visible) {
        this.dimensionSubview.updateTiles(visible);
        annotationSubview.updateMatrix();

        drawableSubview.refresh();
    }

    /**
     * Returns the rectangle found at a certain position, if there is one.
     *
     * @param x The X position of the touch.
     * @param y The Y position of the touch.
     * @return A RectF describing the found rectangle, an empty RectF if there is no page info set yet,
     *         or null if nothing was found.
     */
    @Nullable
    public RectF getHitRect(int x, int y) {
        // An empty rectangle, not null, tells the caller that no page is bound yet.
        if (pageInfo == null) {
            return new RectF();
        }

        final Matrix transformation = this.getPdfToPageViewTransformation();
        final PointF point = new PointF(x, y);

        // The touch point is turned into page coordinates with the inverse of the page‑to‑view
        // matrix before the document is asked for a rectangle.
        RectUtils.mapPointInverse(point, transformation);

        // The same pixel margin is used as the search tolerance and, afterwards, to grow the
        // rectangle that is found.
        final int snappingRect = DimensionUtils.dpToPx(this.getContext(), 4);
        final RectF result = this.pageInfo.getDocument().getRectAt(this.pageInfo.getPageIndex(), point, snappingRect);

        if (result != null) {
            // The rectangle is mapped back into view coordinates before it is enlarged. For
            // example, if dpToPx returned 8, a mapped rectangle 100 px wide would come back 116 px
            // wide, 8 px larger on each side.
            RectUtils.mapRect(result, transformation);
            result.inset(-snappingRect, -snappingRect);
        }

        return result;
    }

    /**
     * Handles a debounced render request by re-rendering the low resolution page and the visible tiles.
     */
    private void onRenderComplete(Integer ignored) {
        // Check for pageinfo; we might have been recycled during this process.
        if (pageInfo != null) {
            // A detached view is not re‑rendered, even though it still has page info.
            if (isAttachedToWindow()) {
                pageContentSubview.renderLowRes();
                dimensionSubview.refreshVisibleTiles();
            }
        }
    }

    private void onRenderError(Throwable throwable) {
        PdfLog.e(LOG_TAG, throwable, "Exception in rendering queue!");
    }

    /**
     * Adds a listener that will be notified about page state changes.
     */
    public void addListener(@NonNull PageStateListener pageStateListener) {
        synchronized (listeners) {
            this.listeners.add(pageStateListener);
        }
    }

    /**
     * Created, removed and z‑order events do nothing here; only updates are passed to the
     * annotation subview.
     */
    @Override
    public void onAnnotationCreated(@NonNull Annotation annotation) {

    }

    @Override
    public void onAnnotationUpdated(@NonNull Annotation annotation) {
        annotationSubview.onAnnotationUpdated(annotation);
    }

    @Override
    public void onAnnotationRemoved(@NonNull Annotation annotation) {

    }

    @Override
    public void onAnnotationZOrderChanged(int pageIndex, @NonNull List<Annotation> oldOrder, @NonNull List<Annotation> newOrder) {

    }

    /**
     * Tells the low‑resolution subview to show itself once the page is hidden.
     */
    public void onPageHidden() {
        this.pageContentSubview.show();
    }

    /**
     * Notifies all listeners about the given render mode.
     */
    private void notifyListeners(@NonNull PageRenderMode mode) {
        // Each listener is called on a copy of the list, so a listener that adds or removes
        // listeners during the callback changes the real list without disturbing this loop. The
        // lock is still held during the callbacks.
        synchronized (listeners) {
            // Note: copying to avoid concurrent access.
            List<PageStateListener> listenersCopy = new ArrayList<>(listeners);
            for (PageStateListener listener : listenersCopy) {
                listener.onPageStateChanged(this, mode);
            }
        }
    }

    /**
     * Requests a redraw of the page.
     *
     * <p>Unless {@code deep} is set, the call is ignored while no part of the view is visible.
     */
    public void requestRedrawIfVisible(boolean deep) {
        // This calls View's getLocalVisibleRect(Rect), which returns false when no part of the
        // view is visible. It is not the no‑argument method above, which asks the parent view.
        if (deep || getLocalVisibleRect(new Rect())) {
            renderSignal.emit(ONE);
        }
    }

    /**
     * Passes the matrix on to the parent page view.
     */
    public void applyTransformation(@NonNull Matrix matrix) {
        parentView.getPdfToViewTransformation(matrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout is checked as well as onSizeChanged, so a page whose size stays the same still
        // gets its first render once the low‑resolution subview is idle.
        handleSizeChange(getWidth(), getHeight());
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (!pageContentSubview.draw(canvas)) {
            return;
        }

        dimensionSubview.draw(canvas);
        annotationSubview.drawAnnotations(canvas);
        drawableSubview.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The old width and height are ignored; only the new size decides whether to render.
        handleSizeChange(w, h);
    }

    /**
     * Returns whether the parent page view reports the page as ready to display.
     */
    public boolean isReadyToDisplay() {
        return this.parentView.isReadyToDisplay();
    }

    /**
     * Returning true from onTapStart accepts the tap so that onSingleTap can be delivered later.
     */
    private class SingleTapGestureHandler extends GestureAdapter {
        @Override
        public boolean onTapStart(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTap(MotionEvent e) {
            // If an annotation handler has just set this flag, the tap is not reported and the
            // flag is cleared, so only one tap is skipped.
            if (ignoreNextTap) {
                ignoreNextTap = false;
                return false;
            }

            // Touches outside this view's bounds are turned down before any change of coordinates.
            if (!DimensionUtils.isTouchInside(PageView2.this, e)) {
                return false;
            }

            final PointF point = new PointF(e.getX(), e.getY());

            // The touch listener gets page coordinates with a null annotation, which marks a tap
            // on an empty part of the page.
            RectUtils.mapPointInverse(point, getPdfToPageViewTransformation());

            return touchListener.onAnnotationTapped(
                    PageView2.this,
                    e,
                    point,
                    null);
        }
    }

    private class LongPressGestureHandler extends GestureAdapter {
        @Override
        public boolean onLongPressStart(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onLongPress(MotionEvent e) {
            // The flag is set only when the annotation long‑press handler's listener returned
            // false. In that case the next long press is dropped and the flag is cleared.
            if (ignoreNextLongPress) {
                ignoreNextLongPress = false;
                return false;
            }

            if (!DimensionUtils.isTouchInside(PageView2.this, e)) {
                return false;
            }

            final PointF point = new PointF(e.getX(), e.getY());

            RectUtils.mapPointInverse(point, getPdfToPageViewTransformation());

            return touchListener.onAnnotationLongPressed(
                    PageView2.this,
                    e,
                    point,
                    null);
        }
    }

    /**
     * Handles a tap on an annotation by passing the raw page point, not the adjusted one, to the
     * touch listener.
     */
    private class AnnotationPressListener implements LinkAnnotationsSubview.AnnotationTapHandler {
        @Override
        public boolean handleTap(@NonNull LinkAnnotationsSubview subview, @NonNull Annotation annotation, @NonNull MotionEvent event, @NonNull PointF rawDocumentPoint, @NonNull PointF documentPoint) {
            // The flag is set whether or not the listener accepts the tap.
            ignoreNextTap = true;
            return touchListener.onAnnotationTapped(PageView2.this, event, rawDocumentPoint, annotation);
        }
    }

    private class AnnotationTapListener implements LinkAnnotationsSubview.AnnotationLongPressHandler {
        @Override
        public boolean handleLongPress(@NonNull LinkAnnotationsSubview subview, @NonNull Annotation annotation, @NonNull MotionEvent event, @NonNull PointF rawDocumentPoint, @NonNull PointF documentPoint) {
            boolean success = touchListener.onAnnotationLongPressed(PageView2.this, event, rawDocumentPoint, annotation);
            // Unlike the tap handler, this sets the skip flag only when the listener turns the
            // long press down.
            ignoreNextLongPress = !success;
            return success;
        }
    }

    /**
     * Clicks from accessibility or the keyboard have no event, point or annotation, so the touch
     * listener gets nulls for all three.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return touchListener.onAnnotationTapped(this, null, null, null);
    }

    @Override
    public void recycle() {
        pageInfo = null;

        // The list is cleared and only the touch listener is added back, keeping the constructor's
        // rule that it is always registered; other listeners must register again after reuse.
        synchronized (listeners) {
            listeners.clear();
            listeners.add(touchListener);
        }
        pageContentSubview.recycle();
        dimensionSubview.recycle();
        annotationSubview.recycle();
        drawableSubview.recycle();
        // Unsubscribe render signal.
        renderSubscription = RxUtilsKt.disposeAndClear(renderSubscription);
    }

    /**
     * The providers are given to the drawable subview, which draws last in onDraw, above the
     * annotations.
     */
    public void setDrawableProviders(List<PdfDrawableProvider> drawableProviders) {
        drawableSubview.setDrawableProviders(drawableProviders);
    }

    /**
     * Drawables known to the drawable subview are accepted, so when they invalidate themselves
     * this view is redrawn.
     */
    @MainThread
    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        return drawableSubview.verifyDrawable(who) || super.verifyDrawable(who);
    }
}
