/*
 * Holds the scroll offsets, the zoom and the child layout shared by the single-page continuous
 * managers, on top of the scaled page sizes from the parent class. Its own scrollX/scrollY and
 * zoom are moved by an Android Scroller and a ZoomAnimator. isAnimating polls the scroller on each
 * call, clamps or copies its position, updates the current page, and re-measures and lays out
 * every child PageView. Zoom requests map page coordinates through computePageMatrix and end in
 * applyRectScroll or animateZoom. When the requested page differs from the current page, the
 * manager first calls jumpToPage and then runs the zoom through postDelayed. Subclasses supply the
 * minimum scroll values and the page positions for their axis.
 */
package com.pspdfkit.internal.views.document.manager.single_page.continuous;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.Scroller;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.internal.document.PdfDocument2;
import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.document.manager.single_page.SinglePageDocumentManager;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.internal.views.utils.ZoomAnimator;
import com.pspdfkit.utils.Size;

public abstract class ContinuousSinglePageManager extends SinglePageDocumentManager {

    protected ContinuousSinglePageManager(@NonNull DocumentView view, int viewWidth, int viewHeight, float minZoom, float maxZoom, float zoomScale, int pageSpacing, boolean fitWholePage, @NonNull PdfDocument2 document) {
        super(view, viewWidth, viewHeight, minZoom, maxZoom, zoomScale, pageSpacing, fitWholePage, document);
        // The animator and scroller are created here, after the parent constructor has already run
        // recomputeLayout.
        this.zoomAnimator = new ZoomAnimator(view, this);
        this.scroller = new Scroller(view.getContext());
        // The zoom starts at minZoom and replaces the field default of 1.
        this.zoom = minZoom;
        if (this.currentPage == -1) {
            this.currentPage = 0;
        }
    }

    /**
     * Maps the page point to view coordinates, then builds a view-sized rect shrunk by the ratio
     * of target to current zoom and centred on that point. Example: zoom 1, target 2 and a
     * 1000x800 view give a 500x400 rect around the point, which applyRectScroll then animates to
     * fill the view.
     */
    private void zoomToPoint(int x, int y, int page, float to, long duration) {
        PointF point = new PointF(x, y);
        RectUtils.mapPoint(point, computePageMatrix(page, null));
        float ratio = to / this.zoom;
        int viewRectWidth = (int) (this.viewWidth / ratio);
        int viewRectHeight = (int) (this.viewHeight / ratio);
        RectF viewRect = new RectF(
                point.x - viewRectWidth / 2.0f,
                point.y - viewRectHeight / 2.0f,
                point.x + viewRectWidth / 2.0f,
                point.y + viewRectHeight / 2.0f
        );
        applyRectScroll(viewRect, page, duration);
    }

    private void zoomToPageRect(RectF rect, int page, long duration) {
        // Update source rect to our page.
        RectF mappedRect = new RectF();
        RectUtils.mapRect(rect, mappedRect, computePageMatrix(page, null));
        applyRectScroll(mappedRect, page, duration);
    }

    protected void zoomToViewRect(@NonNull RectF rect, @IntRange(from = 0) int page, long duration) {
        // Picks the zoom at which the rect width fills the view: zoom 1, view 1000 and a rect 250
        // wide give 4.
        float to = (this.zoom * this.viewWidth) / rect.width();
        // Converts the rect to on-screen coordinates by adding the page position and subtracting
        // the document view's own scroll, so computeFocus works in view space.
        int pageLeft = getPageLeft(page) - this.documentView.getScrollX();
        int rectLeft = (int) rect.left + pageLeft;
        int rectRight = (int) rect.right + pageLeft;
        int x = ZoomAnimator.computeFocus(rectLeft, rectRight, 0, this.viewWidth);
        int pageHeight = getPageHeightPx(page) - this.documentView.getScrollY();
        int rectTop = ((int) rect.top) + pageHeight;
        int rectBottom = ((int) rect.bottom) + pageHeight;
        this.zoomAnimator.animateZoom(x, ZoomAnimator.computeFocus(rectTop, rectBottom, 0, this.viewHeight), this.zoom, to, duration);
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public Size getPageSize(@IntRange(from = 0) int page) {
        return this.pageSizes.get(page);
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public int getPageCount() {
        // Returns the negated horizontal scroll offset.
        return -this.scrollX;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public int getFirstVisiblePage() {
        // Negated minimum horizontal scroll plus the view width.
        return (-getMinScrollX()) + this.viewWidth;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public float getPageZoom(@IntRange(from = 0) int page) {
        return this.zoom;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public void setCurrentPage(@IntRange(from = 0) int page) {
        // Smooth only when the target is within two pages: moving from 3 to 5 animates, while
        // moving from 3 to 6 jumps.
        setPageActive(page, Math.abs(page - this.currentPage) <= 2);
    }

    public int getPageWidth(@IntRange(from = 0) int page) {
        // The stored width is already fitted to the view; the current zoom scales it again.
        return (int) (this.pageSizes.get(page).width * this.zoom);
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public int getMaxScrollX() {
        // Returns the negated vertical scroll offset.
        return -this.scrollY;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public int getMaxScrollY() {
        return (-getMinScrollY()) + this.viewHeight;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public void setAnimationsEnabled(boolean enabled) {
        // Enabling clears the zooming and render-pending flags and schedules a render; disabling
        // changes nothing.
        if (enabled) {
            this.zooming = false;
            this.renderPending = false;
            scheduleRender();
        }
    }

    @NonNull
    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public RectF getCurrentVisibleRect() {
        RectF rect = new RectF();
        // The own scroll offset is subtracted from the document view's scroll, and the rect is
        // sized to the view.
        rect.left = this.documentView.getScrollX() - this.scrollX;
        rect.right = rect.left + this.viewWidth;
        rect.top = this.documentView.getScrollY() - this.scrollY;
        rect.bottom = rect.top + this.viewHeight;
        return rect;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public void onUpdateTick() {
        // Called on each update tick and passes true, so vertical re-centring, when needed,
        // animates.
        setTouchEnabled(true);
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public boolean isAnimating() {
        // Runs on every call, even when the scroller has already finished.
        this.documentView.notifyScrollUpdate();
        if (this.scroller.computeScrollOffset()) {
            // When not zooming, or when zoomed to at least zoomScale with a render pending, the
            // position is clamped to getMinScrollX..getLastVisiblePage and
            // getMinScrollY..getVisiblePageCount; otherwise it is taken unclamped from the
            // scroller.
            if (!this.zooming || (this.zoom >= this.zoomScale && this.renderPending)) {
                this.scrollX = MathUtils.clampInt(this.scroller.getCurrX(), getMinScrollX(), getLastVisiblePage());
                this.scrollY = MathUtils.clampInt(this.scroller.getCurrY(), getMinScrollY(), getVisiblePageCount());
            } else {
                this.scrollX = this.scroller.getCurrX();
                this.scrollY = this.scroller.getCurrY();
            }
            // Offset 0,0 asks the subclass for the page at the view centre.
            int newPage = computePageOffset(0, 0);
            // Only update the current page when not zoomed out.
            if (newPage != this.currentPage && this.zoom >= this.zoomScale) {
                this.documentView.onPageChanged(newPage);
                this.currentPage = newPage;
            }
            // Each child is laid out again, because page positions include scrollX/scrollY.
            int count = this.documentView.getChildCount();
            for (int i = 0; i < count; i++) {
                PageView pageView = this.documentView.getChildAt(i);
                measureIfLayoutRequested(pageView);
                layoutPageView(pageView);
            }
            return true;
        }
        return false;
    }


    private void measureIfLayoutRequested(PageView view) {
        // Measures only when the child has requested layout, which avoids a measure pass on every
        // frame.
        if (view.isLayoutRequested()) {
            measurePageView(view, View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
        }
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public void layoutPageView(@NonNull PageView view) {
        // Left comes from getPageLeft and top from getPageHeightPx; getPageWidth and getPageTop
        // give the scaled width and height.
        int page = view.getState().getPageIndex();
        int left = getPageLeft(page);
        int top = getPageHeightPx(page);
        view.layout(left, top, getPageWidth(page) + left, getPageTop(page) + top);
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public void measurePageView(@NonNull PageView view, int widthMode, int heightMode) {
        int page = view.getState().getPageIndex();
        // Both measure specs use the scaled page width and height, so the child matches its layout
        // bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(getPageWidth(page), widthMode), View.MeasureSpec.makeMeasureSpec(getPageTop(page), heightMode));
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public boolean isPageVisible(int x, int y) {
        // The tap is shifted by half the view, because computePageOffset measures from the view
        // centre.
        int fx = x - (this.viewWidth / 2);
        int fy = y - (this.viewHeight / 2);
        PageView pageView = this.documentView.getPageView(computePageOffset(fx, fy));
        if (pageView != null) {
            int page = pageView.getState().getPageIndex();
            // Only at exactly the default zoom does the page view choose a zoom rect, using tap
            // coordinates relative to the page's top-left. A found rect is animated over 200 ms
            // and returns true; any other case returns false.
            if (this.zoom == this.zoomScale) {
                int scrollX = x + this.documentView.getScrollX();
                int scrollY = y + this.documentView.getScrollY();
                RectF docRect = pageView.findZoomRect(
                        scrollX - getPageLeft(page),
                        scrollY - getPageHeightPx(page)
                );
                if (docRect != null) {
                    zoomToViewRect(docRect, page, 200L);
                    return true;
                }
            }
        }
        return false;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public boolean isScrolling() {
        // Stops the scroller immediately, marks touch as released and a render as pending, and
        // always returns true.
        this.touchActive = false;
        this.renderPending = true;
        this.scroller.forceFinished(true);
        return true;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public void scrollToPosition(int x, int y, int duration) {
        // The deltas move point x,y to the view centre: with a 1000-wide view and x = 200, dx =
        // 300.
        this.scroller.startScroll(
                this.scrollX,
                this.scrollY,
                (this.viewWidth / 2) + (-x),
                (-y) + (this.viewHeight / 2),
                duration
        );
        this.documentView.postInvalidateOnAnimation();
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public void animateZoomTo(int x, int y, @IntRange(from = 0) int page, float delta, long duration) {
        // The target zoom is relative: with zoom 2 and delta 1.5, it zooms to 3.
        scrollToPage(x, y, page, this.zoom * delta, duration);
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public void scrollToPage(int x, int y, @IntRange(from = 0) int page, float to, long duration) {
        animateZoomToDuration(x, y, page, to, duration, 0);
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    protected void animateZoomToDuration(int x, int y, @IntRange(from = 0) int page, float to, long duration, long delay) {
        // The caller's delay is used only after a page jump; on the current page the zoom starts
        // at once.
        if (this.currentPage != page) {
            jumpToPage(page);
        } else {
            delay = 0;
        }
        this.documentView.postDelayed(() -> zoomToPoint(x, y, page, to, duration), delay);
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public void scrollToRect(@NonNull RectF box, @IntRange(from = 0) int page, long duration) {
        long delay = 0;
        if (this.currentPage != page) {
            jumpToPage(page);
            // A fixed 500 ms wait after the jump comes before the rect is mapped with the new page
            // matrix.
            delay = 500;
        }
        this.documentView.postDelayed(() -> ContinuousSinglePageManager.this.zoomToPageRect(box, page, duration), delay);
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    protected void animateToRect(@NonNull RectF src, long duration) {
        // A zero-width rect returns without animating.
        if (src.width() == 0.0f) {
            return;
        }
        int x = this.scrollX;
        int y = this.scrollY;
        RectF viewRect = new RectF(
                0.0f,
                0.0f,
                this.viewWidth,
                this.viewHeight
        );
        // src is shifted in place by the scroll offset, so the caller's rect changes.
        src.left += x;
        src.right += x;
        src.top += y;
        src.bottom += y;
        this.zoomAnimator.animateRect(viewRect, src, this.zoom, duration);
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    protected void applyRectScroll(@NonNull RectF dst, @IntRange(from = 0) int page, long duration) {
        // Same as animateToRect, except that the rect is shifted by the page position rather than
        // the raw scroll, and dst is changed in place.
        if (dst.width() != 0.0f) {
            int left = getPageLeft(page);
            int top = getPageHeightPx(page);
            RectF viewRect = new RectF(
                    0.0f,
                    0.0f,
                    this.viewWidth,
                    this.viewHeight
            );
            dst.left += left;
            dst.right += left;
            dst.top += top;
            dst.bottom += top;
            this.zoomAnimator.animateRect(viewRect, dst, this.zoom, duration);
        }
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public void zoomToRect(@NonNull RectF rect, @IntRange(from = 0) int page, long duration, boolean force) {
        // The page rect is mapped to view coordinates, then shifted by the distance between the
        // target page and the current page, so it can be compared with the visible rect.
        RectF targetRect = new RectF(rect);
        RectUtils.mapRectInPlace(targetRect, computePageMatrix(page, null));
        RectF viewRect = getVisibleRect();
        int scrollYOffset = getPageLeft(page) - getPageLeft(this.currentPage);
        int scrollHeightOffset = getPageHeightPx(page) - getPageHeightPx(this.currentPage);
        targetRect.left += scrollYOffset;
        targetRect.right += scrollYOffset;
        targetRect.top += scrollHeightOffset;
        targetRect.bottom += scrollHeightOffset;
        // Zooms only if forced or if the target is not already fully visible.
        if (force || !viewRect.contains(targetRect)) {
            // The smaller fit ratio is capped at the current zoom, so this zooms out or keeps the
            // zoom. Example: zoom 2, a 1000x800 view and a 2000x400 target give min(1, 4, 2) = 1,
            // which is then clamped into min..max.
            float ratio = Math.min(Math.min(
                    getPageZoom(page) * (viewRect.width() / targetRect.width()),
                    getPageZoom(page) * (viewRect.height() / targetRect.height())
            ), getPageZoom(page));
            float min = Math.max(getMinZoomScale(), getDefaultZoomScale());
            // The unmapped rect centre is passed as a page point, because zoomToPoint maps it
            // itself; 100 ms applies only after a page jump.
            animateZoomToDuration(
                    (int) rect.centerX(),
                    (int) rect.centerY(),
                    page,
                    MathUtils.clampFloat(ratio, min, getMaxZoomScale()),
                    duration,
                    100
            );
        }
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public void setZoom(float to) {
        this.zoom = to;
        // Snap to the default zoom when the current zoom is close to it.
        if (Math.abs(this.zoom - this.zoomScale) < 0.1) {
            this.zoom = this.zoomScale;
            this.contentWidth = this.initialWidth;
            this.contentHeight = this.initialHeight;
        }
        int pageCount = this.documentView.getChildCount();
        for (int i = 0; i < pageCount; i++) {
            PageView view = this.documentView.getChildAt(i);
            measurePageView(view, View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            layoutPageView(view);
            view.postInvalidateOnAnimation();
        }
        // Below the default zoom, after 50 ms it runs isPageVisible at the last pinch focus and
        // keeps zooming set; at or above it, zooming clears unless a render is pending.
        if (this.zoom < this.zoomScale) {
            this.documentView.postDelayed(this::scrollToFocusPoint, 50);
            this.zooming = true;
        } else if (!this.renderPending) {
            this.zooming = false;
        }
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public int getPageTop(@IntRange(from = 0) int page) {
        // Returns the scaled page height, not a vertical position.
        return (int) (this.pageSizes.get(page).height * this.zoom);
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public int getCurrentPage() {
        return this.currentPage;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public boolean isLayoutInProgress() {
        // Reports the zooming flag.
        return this.zooming;
    }

    /**
     * @return The minimum scrolling in the horizontal direction.
     */
    protected abstract int getMinScrollX();

    /**
     * @return The minimum scrolling in the vertical direction.
     */
    protected abstract int getMinScrollY();

    private void scrollToFocusPoint() {
        // focusX/focusY are set when a pinch starts.
        isPageVisible((int) this.focusX, (int) this.focusY);
    }

    protected float zoom = 1.0f;
    protected int currentPage = 0;
    protected ZoomAnimator zoomAnimator;
    /**
     * Page that was current when the pinch began; its matrix is used for every pinch step.
     */
    protected int touchStartPage = 0;

    /**
     * Own scroll offsets, added to each page position; they are kept apart from the document
     * view's scroll.
     */
    protected int scrollX;
    protected int scrollY;
    protected boolean zooming = false;
    protected boolean touchActive;

    protected float focusX;
    protected float focusY;

    protected Scroller scroller;

    /**
     * Total scaled content size; the pinch steps rescale it, and setZoom restores the initial
     * values when it snaps.
     */
    protected float contentWidth;
    protected float contentHeight;
    protected float initialWidth;
    protected float initialHeight;
}
