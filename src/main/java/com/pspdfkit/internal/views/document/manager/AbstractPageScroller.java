/*
 * Base for page layout managers of a document view: it holds the view size, zoom limits and page
 * spacing, and leaves page geometry, scrolling and zoom animation to subclasses. Saved view states
 * are kept in PDF page coordinates; restoreViewState jumps to the page and queues applyViewState,
 * which runs only when runPendingActions is called and converts the state back through
 * computePageMatrix. setViewSize recomputes the layout, then posts a shift by however far the view
 * itself moved. scheduleRender replaces any earlier render subscription with a new one whose
 * action calls onUpdateTick, and isIdle stays false while that subscription, a layout, an
 * animation, queued actions or a pending state remain.
 */
package com.pspdfkit.internal.views.document.manager;

import F3.b_2;

import G3.c_2;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Scroller;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.document.PdfDocument2;
import com.pspdfkit.internal.utilities.GraphicsUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.utilities.threading.RxUtilsKt;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.utils.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class AbstractPageScroller {
    /**
     * Method reference to onUpdateTick, handed to each new render subscription in scheduleRender.
     */
    private final J3.a_2 tickAction = this::onUpdateTick;
    protected final float zoomScale;
    private static final boolean assertionsOff = true;
    private final io.reactivex.rxjava3.core.b_2 renderDebounceTimer = io.reactivex.rxjava3.core.b_2.G(50L, TimeUnit.MILLISECONDS, b_2.e());
    @NonNull
    protected final DocumentView documentView;
    @NonNull
    protected final PdfDocument document;
    protected List<Size> pageSizes;
    protected final int pageSpacing;
    /**
     * State passed to restoreViewState and not yet applied; while non-null, getViewState returns
     * it and isIdle is false.
     */
    @Nullable
    protected ViewState pendingViewState;
    @NonNull
    protected final PdfDocument2 scrollHelper;

    /**
     * Left and top of the document view when setViewSize last ran; the next call subtracts them
     * from the new position to get the scroll delta.
     */
    @IntRange(from = 0)
    protected int viewLeft = 0;

    @IntRange(from = 0)
    protected int viewTop = 0;
    protected int viewHeight;
    protected int viewWidth;
    /**
     * How far the view moved at the last setViewSize. Example: left going from 0 to 40 gives
     * scrollDeltaX 40, and applyScrollOffset shifts the visible rectangle right by 40.
     */
    protected int scrollDeltaX = 0;
    protected int scrollDeltaY = 0;
    /**
     * Cleared by applyScrollOffset and reported by isRenderPending.
     */
    protected boolean renderPending = false;
    /**
     * Current render subscription; non-null and not disposed means isRenderInProgress is true.
     */
    @Nullable
    private c_2 renderDisposable = null;
    /**
     * Work queued by enqueueAction until runPendingActions; a non-empty list keeps isIdle false.
     */
    private final List<Runnable> pendingActions = new ArrayList();
    protected final float minZoom;
    protected final float maxZoom;

    protected AbstractPageScroller(@NonNull DocumentView documentView, int viewWidth, int viewHeight, float zoomScale, float minZoom, float maxZoom, int pageSpacing, @NonNull PdfDocument2 scrollHelper) {
        if (!assertionsOff && documentView.getDocument() == null) {
            throw new AssertionError();
        }
        this.documentView = documentView;
        this.document = documentView.getDocument();
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.zoomScale = zoomScale;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pageSpacing = pageSpacing;
        this.scrollHelper = scrollHelper;
    }

    /**
     * Runs from the message posted by setViewSize, after the layout was recomputed for the new
     * size.
     */
    private void applyScrollOffset() {
        RectF currentVisibleRect = getCurrentVisibleRect();
        float deltaX = (float) this.scrollDeltaX;
        currentVisibleRect.left += deltaX;
        float deltaY = (float) this.scrollDeltaY;
        currentVisibleRect.top += deltaY;
        // Right and bottom are rebuilt from the new view size rather than shifted, because width
        // and height may have changed along with the position.
        currentVisibleRect.right = currentVisibleRect.left + this.viewWidth;
        currentVisibleRect.bottom = currentVisibleRect.top + this.viewHeight;
        // A duration of 0 moves there without animation; a render is then scheduled for the new
        // position.
        animateToRect(currentVisibleRect, 0L);
        this.renderPending = false;
        scheduleRender();
    }

    /**
     * Converts a saved state back to a scroll position: the saved centre, in PDF coordinates, goes
     * through the page matrix into page pixels, and a rectangle of view size divided by zoom is
     * built around it. Example: view 1000×800 at zoom 2 gives a 500×400 rectangle centred on that
     * point.
     */
    private void applyViewState(ViewState viewState) {
        PointF rectCenter = GraphicsUtils.getRectCenter(viewState.visibleRect);
        RectUtils.mapPoint(rectCenter, computePageMatrix(viewState.pageIndex, null));
        float width = this.viewWidth;
        float zoom = viewState.zoom;
        int scaledWidth = (int) (width / zoom);
        int scaledHeight = (int) (this.viewHeight / zoom);
        float centerX = rectCenter.x;
        float halfWidth = scaledWidth / 2.0f;
        float centerY = rectCenter.y;
        float halfHeight = scaledHeight / 2.0f;
        RectF rectF = new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
        RectF mapToPageRect = mapToPageRect(rectF);
        applyRectScroll(mapToPageRect, viewState.pageIndex, 0L);
        // The identity check ensures that only the state still pending is cleared and reported, so
        // an older queued state cannot clear a newer one set by a later restoreViewState.
        if (this.pendingViewState == viewState) {
            this.pendingViewState = null;
            this.documentView.onViewStateRestored(viewState);
        }
    }

    /**
     * Returns the velocity unless its direction differs from the offset or the offset is below the threshold.
     */
    public static int computeSnapOffset(float density, int offset, int velocity) {
        // Example with density 2: the threshold is 64, so offset 50 yields 0; offset 100 with
        // velocity -300 yields 0 because the signs differ; offset 100 with velocity 300 yields
        // 300. An offset of 0 with a non-zero velocity counts as a direction change.
        int belowThreshold = 0;
        boolean directionChanged = Math.signum((float) offset) != Math.signum((float) velocity);
        if (Math.abs(offset) < density * 32.0f) {
            belowThreshold = 1;
        }
        if (directionChanged || belowThreshold != 0) {
            return 0;
        }
        return velocity;
    }

    /**
     * Bounds span the whole int range, so the fling itself is not clamped; limiting the position
     * is up to the caller.
     */
    protected static void flingScroller(Scroller scroller, int startX, int startY, int velocityX, int velocityY) {
        scroller.fling(startX, startY, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * True only between scheduleRender creating a subscription and that subscription being
     * disposed.
     */
    private boolean isRenderInProgress() {
        c_2 disposable = this.renderDisposable;
        return disposable != null && !disposable.isDisposed();
    }

    public abstract boolean canZoomTo(float scale, float x, float y);

    public abstract int computePageOffset(int x, int y);

    /**
     * Returns the visible area relative to the page's top-left corner: scroll position minus page
     * origin, sized to the view. Example: scrollY 1200, page top 1000 and view height 800 give top
     * 200 and bottom 1000.
     */
    @NonNull
    protected RectF computePageRect(@IntRange(from = 0) int pageIndex) {
        RectF rectF = new RectF();
        rectF.left = this.documentView.getScrollX() - getPageLeft(pageIndex);
        rectF.top = this.documentView.getScrollY() - getPageTop(pageIndex);
        rectF.right = rectF.left + this.viewWidth;
        rectF.bottom = rectF.top + this.viewHeight;
        return rectF;
    }

    /**
     * Maps PDF page coordinates to page view coordinates, flipping the y axis.
     */
    @NonNull
    public Matrix computePageMatrix(@IntRange(from = 0) int pageIndex, @Nullable Matrix matrix) {
        // A matrix passed in is reset and reused, so callers can avoid allocating one per call.
        if (matrix != null) {
            matrix.reset();
        } else {
            matrix = new Matrix();
        }
        float pageHeight = getPageHeightPx(pageIndex);
        // Example: a page 792 points tall laid out 1584 px high gives scale 2, so PDF y=0 maps to
        // 1584 (bottom) and y=792 maps to 0 (top).
        float scale = pageHeight / this.document.getPageSize(pageIndex).height;
        matrix.setScale(scale, -scale);
        matrix.postTranslate(0.0f, pageHeight);
        return matrix;
    }

    protected abstract int computeScrollOffset(int x, int y);

    public abstract void setCurrentPage(@IntRange(from = 0) int pageIndex);

    public abstract void setPageActive(@IntRange(from = 0) int pageIndex, boolean animate);

    /**
     * The view delta must be read before viewLeft and viewTop are overwritten. The shift itself is
     * deferred with post so that it runs on the view's message queue after this call returns.
     */
    public void setViewSize(int width, int height) {
        this.scrollDeltaX = this.documentView.getLeft() - this.viewLeft;
        this.scrollDeltaY = this.documentView.getTop() - this.viewTop;
        this.viewLeft = this.documentView.getLeft();
        this.viewTop = this.documentView.getTop();
        this.viewWidth = width;
        this.viewHeight = height;
        onLayoutChanged();
        this.documentView.post(() -> applyScrollOffset());
    }

    protected abstract void animateToRect(@NonNull RectF rect, long duration);

    public abstract boolean isScrolling();

    /**
     * Disposing first means repeated calls leave one live subscription at a time, and only the
     * newest one reaches onUpdateTick.
     */
    protected void scheduleRender() {
        RxUtilsKt.disposeAndClear(this.renderDisposable);
        this.renderDisposable = this.renderDebounceTimer.A(this.tickAction);
    }

    public abstract void onUpdateTick();

    public abstract void setZoom(float newZoom);

    public abstract void zoomToRect(@NonNull RectF rect, @IntRange(from = 0) int pageIndex, long duration, boolean animate);

    @NonNull
    public abstract RectF mapToPageRect(@NonNull RectF rect);

    public abstract void addPageView(@NonNull PageView pageView);

    protected abstract void animateZoomToDuration(int x, int y, @IntRange(from = 0) int pageIndex, float zoom, long delay, long duration);

    public abstract void layoutPageView(@NonNull PageView pageView, int viewLeft, int viewTop);

    public abstract void animateZoomTo(int x, int y, @IntRange(from = 0) int pageIndex, float zoom, long delay);

    public abstract void setAnimationsEnabled(boolean enabled);

    protected abstract void applyRectScroll(@NonNull RectF rect, @IntRange(from = 0) int pageIndex, long duration);

    public abstract boolean isAnimating();

    public abstract void scrollToPosition(int initialScrollX, int initialScrollY, int scrollRangeY);

    public abstract boolean isZoomAtLimit(float zoomScale, float zoomScaleCompensation, float zoomMax);

    public abstract void scrollToRect(@NonNull RectF rect, @IntRange(from = 0) int scrollRangeY, long duration);

    public abstract void setTouchEnabled(boolean enabled);

    public abstract int getFirstVisiblePage();

    public abstract int getLastVisiblePage();

    public abstract int getPageCount();

    public abstract int getPageLeft(@IntRange(from = 0) int coordinateIndex);

    public abstract int getPageTop(@IntRange(from = 0) int pageIndex);

    protected abstract int getPageOffsetY(@IntRange(from = 0) int pageIndex);

    @IntRange(from = 0)
    public abstract int getCurrentPage();

    public abstract Size getPageSize(@IntRange(from = 0) int coordinateIndex);

    public abstract int getPageHeightPx(@IntRange(from = 0) int pageIndex);

    protected abstract int getPageScrollOffset(@IntRange(from = 0) int pageIndex);

    public abstract int getMaxScrollX();

    public abstract int getMaxScrollY();

    @IntRange(from = -1)
    public abstract int getNearestPage(@IntRange(from = -1) int currentScrollY);

    public abstract int getVisiblePageCount();

    public abstract boolean isPageInView(final @IntRange(from = 0) int pageIndex, final int pageHeight);

    public abstract boolean isPageOnScreen(@IntRange(from = 0) int pageIndex, int pageWidth);

    public abstract boolean isPageVisible(@IntRange(from = 0) int pageIndex, int pageHeight);

    public float getMaxZoom() {
        return this.maxZoom;
    }

    public float getMinZoom() {
        return this.minZoom;
    }

    public abstract float getPageZoom(@IntRange(from = 0) int zoomIndex);

    public int getViewHeight() {
        return this.viewHeight;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    protected abstract void recomputeLayout();

    @NonNull
    public RectF getCurrentVisibleRect() {
        return getVisibleRect();
    }

    public float getZoomScale() {
        return this.zoomScale;
    }

    /**
     * Switches pages without animation; restoreViewState relies on this before the exact position
     * is applied.
     */
    protected void jumpToPage(@IntRange(from = 0) int pageIndex) {
        setPageActive(pageIndex, false);
    }

    /**
     * The page jump happens now, while the precise rectangle and zoom are applied only when
     * runPendingActions runs the queued action. Until then, getViewState returns this state and
     * isIdle is false.
     */
    public void restoreViewState(@NonNull ViewState viewState) {
        this.pendingViewState = viewState;
        jumpToPage(viewState.pageIndex);
        enqueueAction(new Runnable() {
            @Override
            public final void run() {
                AbstractPageScroller.this.applyViewState(viewState);
            }
        });
    }

    /**
     * Uses a fixed 500 ms animation duration.
     */
    public void scrollToPage(int x, int y, @IntRange(from = 0) int pageIndex, float zoom, long delay) {
        animateZoomToDuration(x, y, pageIndex, zoom, delay, 500L);
    }

    public boolean hasPendingViewState() {
        return this.pendingViewState != null;
    }

    public boolean isRenderPending() {
        return this.renderPending;
    }

    public abstract boolean isLayoutInProgress();

    protected void onLayoutChanged() {
        recomputeLayout();
    }

    @NonNull
    public RectF getVisibleRect() {
        return computePageRect(getCurrentPage());
    }

    /**
     * True only when no layout, animation, render subscription, queued action or pending view
     * state remains.
     */
    public boolean isIdle() {
        return !isLayoutInProgress() && !isAnimating() && !isRenderInProgress() && this.pendingActions.isEmpty() && this.pendingViewState == null;
    }

    @NonNull
    public DocumentView getDocumentView() {
        return this.documentView;
    }

    /**
     * A pending state is returned unchanged, so saving before a restore finishes keeps the
     * restored position instead of capturing the interim scroll position.
     */
    @NonNull
    public ViewState getViewState() {
        ViewState viewState = this.pendingViewState;
        if (viewState == null) {
            return new ViewState(getVisibleRectInDocument(), getCurrentPage(), getPageZoom(getCurrentPage()));
        }
        return viewState;
    }

    /**
     * Inverse-maps the page-pixel visible rectangle into PDF coordinates, the form ViewState
     * stores and applyViewState expects.
     */
    @NonNull
    public RectF getVisibleRectInDocument() {
        RectF visibleRect = getVisibleRect();
        RectUtils.mapRectInverse(visibleRect, computePageMatrix(getCurrentPage(), null));
        return visibleRect;
    }

    /**
     * Actions run in the order they were queued, and the list is emptied only after all of them
     * have run.
     */
    public void runPendingActions() {
        for (Runnable runnable : this.pendingActions) {
            runnable.run();
        }
        this.pendingActions.clear();
    }

    protected void enqueueAction(@NonNull Runnable runnable) {
        this.pendingActions.add(runnable);
    }

    /**
     * Parcelable snapshot of page index, visible rectangle in PDF coordinates and zoom, used to
     * save and restore the scroll position.
     */
    public static class ViewState implements Parcelable {
        public static final Parcelable.Creator<ViewState> CREATOR = new Parcelable.Creator<ViewState>() {
            @Override
            public ViewState createFromParcel(Parcel source) {
                return new ViewState(source);
            }

            @Override
            public ViewState[] newArray(int size) {
                return new ViewState[size];
            }
        };
        public final int pageIndex;
        @NonNull
        public final RectF visibleRect;
        public final float zoom;

        public ViewState(@NonNull RectF visibleRect, @IntRange(from = 0) int pageIndex, float zoom) {
            this.visibleRect = visibleRect;
            this.zoom = zoom;
            this.pageIndex = pageIndex;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @NonNull
        @Override
        public String toString() {
            PointF pointF = new PointF(this.visibleRect.centerX(), this.visibleRect.centerY());
            return "ViewState{visibleRectCenter=" + pointF + ", currentZoom=" + this.zoom + ", currentPageIndex=" + this.pageIndex + '}';
        }

        /**
         * The write order (rectangle, page index, zoom) must match the read order in the Parcel
         * constructor; changing one without the other corrupts restored states.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.visibleRect, flags);
            dest.writeInt(this.pageIndex);
            dest.writeFloat(this.zoom);
        }

        public ViewState(@NonNull Parcel source) {
            this.visibleRect = (RectF) source.readParcelable(RectF.class.getClassLoader());
            this.pageIndex = source.readInt();
            this.zoom = source.readFloat();
        }
    }
}
