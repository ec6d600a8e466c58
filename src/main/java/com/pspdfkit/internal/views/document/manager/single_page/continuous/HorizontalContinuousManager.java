/*
 * Lays pages out left to right in one row, each centred vertically within the height of the
 * tallest page. The constructor computes unscaled cumulative page offsets, the content size at
 * minZoom, a centred vertical offset, and a scroll that centres page 0. Page left edges scale with
 * zoom while the spacing between pages stays fixed, and scrollX is added on top. A pinch goes
 * canZoomTo and then isZoomAtLimit: the first records the start point in page coordinates, the
 * second rescales the zoom and content and scrolls by how far the pinch point moved. Flings and
 * drags feed the shared Scroller.
 */
package com.pspdfkit.internal.views.document.manager.single_page.continuous;

import android.graphics.Matrix;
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
import com.pspdfkit.internal.views.document.manager.AbstractPageScroller;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.internal.views.utils.ZoomAnimator;
import com.pspdfkit.utils.Size;

public final class HorizontalContinuousManager extends ContinuousSinglePageManager {

    public HorizontalContinuousManager(@NonNull DocumentView documentView, int viewWidth, int viewHeight, float minZoom, float maxZoom, float zoomScale, int pageSpacing, boolean fitWholePage, @NonNull PdfDocument2 document) {
        super(documentView, viewWidth, viewHeight, minZoom, maxZoom, zoomScale, pageSpacing, fitWholePage, document);
        for (Size s : this.pageSizes) {
            // contentHeight starts at 0 here, so after the loop it holds the tallest page height
            // times minZoom.
            if (s.height * minZoom > this.contentHeight) {
                this.contentHeight = s.height * minZoom;
            }
        }
        this.contentWidth *= minZoom;
        // Centres the content vertically: a 1920 view and 1400 of content give 260.
        this.scrollY = (viewHeight - ((int) this.contentHeight)) / 2;
        int pageCount = this.document.getPageCount();
        this.pageOffsets = new int[pageCount];
        this.pageOffsets[0] = 0;
        // Unscaled cumulative lefts by position: widths 1000 and 800 with spacing 20 give offsets
        // 0, 1020 and 1840.
        for (int i = 1; i < this.pageOffsets.length; i++) {
            this.pageOffsets[i] = (int) (this.pageOffsets[i - 1] + this.pageSizes.get(document.positionToPage(i - 1)).width + pageSpacing);
        }
        // Last offset plus last width, all times minZoom; a last width of 900 at minZoom 1 gives
        // 2740.
        this.initialWidth = this.contentWidth = (this.pageOffsets[pageCount - 1] + this.pageSizes.get(document.positionToPage(pageCount - 1)).width) * minZoom;
        this.initialHeight = this.contentHeight;
        // scrollX is still 0 here, so this centres page 0 in the document view's width.
        int initialScrollX = (-getPageLeft(0)) + ((documentView.getWidth() - getPageWidth(0)) / 2);
        this.scrollX = initialScrollX;
        // A zero-duration scroll puts the scroller at the start position, so the first isAnimating
        // reads it.
        this.scroller.startScroll(initialScrollX, this.scrollY, 0, 0, 0);
    }

    @Override
    public int getMinScrollX() {
        float f = this.contentWidth;
        int i = this.viewWidth;
        // Content that fits is centred (1080 view, 800 content gives 140); otherwise the bound is
        // negative (2740 content gives -1660).
        if (f <= i) {
            return (int) ((i - f) / 2.0f);
        }
        return (int) (i - f);
    }

    @Override
    public int getMinScrollY() {
        return Math.min(0, this.viewHeight - ((int) this.contentHeight));
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public int getPageLeft(@IntRange(from = 0) int page) {
        // Spacing stays unscaled: position 2, offset 1840, spacing 20 and zoom 2 give (1840 - 40)
        // * 2 + 40 = 3640, plus scrollX.
        int segment = this.scrollHelper.pageToPosition(page);
        int pageLeft = this.pageOffsets[segment];
        int offset = segment * this.pageSpacing;
        return this.scrollX + ((int) (((pageLeft - offset) * this.zoom) + offset));
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public int getPageHeightPx(@IntRange(from = 0) int page) {
        float pageHeight = this.pageSizes.get(page).height * this.zoom;
        // Centres the page within the content height; a page taller than the content gets 0.
        return this.scrollY + ((int) Math.max((this.contentHeight - pageHeight) / 2.0f, 0.0f));
    }

    @Override
    public boolean isPageVisible(int x, int y) {
        if (super.isPageVisible(x, y)) {
            return true;
        }
        // Away from the default zoom, animates back to zoomScale over 200 ms, with a vertical
        // focus from computeFocus.
        if (this.zoom != this.zoomScale) {
            int visible = (int) (this.contentHeight / this.zoom);
            int pageTop = (this.viewHeight - visible) / 2;
            this.zoomAnimator.animateZoom(x, ZoomAnimator.computeFocus(pageTop, pageTop + visible, this.scrollY, this.scrollY + ((int) this.contentHeight)), this.zoom, this.zoomScale, 200L);
        } else {
            float zoomedOut = this.zoom * 2.5f;
            // At default zoom it zooms in 2.5 times. Example: zoom 1 gives 2.5, and scrollY 260
            // gives inView 260 * 2.5 / 1.5 = 433; with a 1920 view, y is clamped to 433..1487, or
            // the view centre is used if that range is empty. Any outcome returns true.
            int inView = (int) (this.scrollY * (zoomedOut / (zoomedOut - 1.0f)));
            int max = this.viewHeight - inView;
            int zoomAnimator = inView >= max ? this.viewHeight / 2 : MathUtils.clampInt(y, inView, max);
            this.zoomAnimator.animateZoom(x, zoomAnimator, this.zoom, zoomedOut, 200L);
        }
        return true;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public int computePageOffset(int x, int y) {
        return this.scrollHelper.positionToPage(computeScrollOffset(x, y));
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public int computeScrollOffset(int x, int y) {
        // Returns a layout position, not a page: 0 while the first page's left edge is at or right
        // of 0, the last position once the last page's right edge is inside the view, and
        // otherwise the position whose left edge is at or before viewCenter + x and before the
        // next one.
        int pageCount = this.pageOffsets.length;
        int firstPage = this.scrollHelper.positionToPage(0);
        int lastPage = this.scrollHelper.positionToPage(pageCount - 1);
        if (getPageLeft(firstPage) >= 0) {
            return 0;
        }
        if (getPageLeft(lastPage) + getPageWidth(lastPage) <= this.viewWidth) {
            return pageCount - 1;
        }
        int x2 = x + (this.viewWidth / 2);
        if (x2 < getPageLeft(firstPage)) {
            return 0;
        }
        for (int i = 0; i < pageCount - 1; i++) {
            if (getPageLeft(this.scrollHelper.positionToPage(i)) <= x2 && x2 < getPageLeft(this.scrollHelper.positionToPage(i + 1))) {
                return i;
            }
        }
        return pageCount - 1;
    }


    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public boolean isPageInView(int velocityX, int velocityY) {
        // Ignored while a touch is active.
        if (this.touchActive) {
            return false;
        }
        this.scroller.forceFinished(true);
        // Velocities are negated into scroll deltas; vertical velocity is dropped only when the
        // content is shorter than the view and both axes move.
        AbstractPageScroller.flingScroller(this.scroller, this.scrollX, this.scrollY, -velocityX, (this.viewHeight <= this.contentHeight || velocityX == 0 || velocityY == 0) ? -velocityY : 0);
        this.documentView.postInvalidateOnAnimation();
        return true;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public boolean isPageOnScreen(int x, int y) {
        this.scroller.forceFinished(true);
        // An instant scroll by the negated deltas; y is dropped only when the content is no taller
        // than the view and both deltas are non-zero.
        this.scroller.startScroll(this.scrollX, this.scrollY, -x, (x == 0 || y == 0 || this.viewHeight < this.contentHeight) ? -y : 0, 0);
        this.documentView.postInvalidateOnAnimation();
        return true;
    }

    @Override
    protected void jumpToPage(int page) {
        // getPageLeft already includes scrollX, so the final X centres the page in the document
        // view.
        int newX = -(getPageLeft(page) + (getPageWidth(page) - this.documentView.getWidth()) / 2);
        this.scroller.forceFinished(true);
        this.scroller.startScroll(this.scrollX, this.scrollY, newX, 0, 0);
        // With zero duration, the final X applies at once, so following code sees the new scroll.
        this.scrollX = this.scroller.getFinalX();
        this.documentView.postInvalidateOnAnimation();
    }

    @Override
    public int getLastVisiblePage() {
        float f = this.contentWidth;
        int i = this.viewWidth;
        // Used as the maximum horizontal scroll: the centring offset when the content fits,
        // otherwise 0.
        return (int) (f > ((float) i) ? 0 : (i - f) / 2.0f);
    }

    @Override
    public int getVisiblePageCount() {
        // Maximum vertical scroll: the centring offset when the content fits vertically, otherwise
        // 0.
        return Math.max(0, this.viewHeight - ((int) this.contentHeight));
    }

    @Override
    public void setPageActive(@IntRange(from = 0) int page, boolean smooth) {
        this.scroller.forceFinished(true);
        // Subtracting the page left, which includes scrollX, puts the page's left edge at the
        // view's left edge.
        this.scroller.startScroll(this.scrollX, this.scrollY, -getPageLeft(page), 0, smooth ? 200 : 0);
        if (!smooth) {
            this.scrollX = this.scroller.getFinalX();
        }
        this.documentView.postInvalidateOnAnimation();
    }

    @Override
    public void setTouchEnabled(boolean smooth) {
        float f = this.contentHeight;
        int i = this.viewHeight;
        // Acts only when the content fits vertically, animating back to the centred scrollY over
        // 200 ms if smooth.
        if (f <= i) {
            int y = (i - ((int) f)) / 2;
            if (y != this.scrollY) {
                this.scroller.forceFinished(true);
                Scroller scroller = this.scroller;
                int i2 = this.scrollX;
                int i3 = this.scrollY;
                scroller.startScroll(i2, i3, 0, y - i3, smooth ? 200 : 0);
                this.documentView.postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean canZoomTo(float delta, float x, float y) {
        // Marks touch and zoom active and stores the focus and start page, then maps the start
        // point into page coordinates through the inverse of that page's matrix.
        this.touchActive = true;
        this.zooming = true;
        this.focusX = x;
        this.focusY = y;
        this.touchStartPage = getCurrentPage();
        this.pinchStartPoint.set(x, y);
        this.documentView.getPageMatrix(this.touchStartPage, this.pageMatrix);
        RectUtils.mapPointInverse(this.pinchStartPoint, this.pageMatrix);
        return true;
    }

    @Override
    public boolean isZoomAtLimit(float delta, float x, float y) {
        this.zooming = true;
        // A clamped zoom equal to the current one means a limit was reached, and it returns true
        // without changes.
        float from = MathUtils.clampFloat(delta * this.zoom, this.minZoom, this.maxZoom);
        if (from == this.zoom) {
            return true;
        }
        float scale = from / this.zoom;
        this.zoom = from;
        // The page gaps are not scaled: 2740 with three pages, spacing 20 and scale 2 gives (2740
        // - 40) * 2 + 40 = 5440.
        this.contentWidth = ((this.contentWidth - ((this.documentView.getPageCount() - 1) * this.pageSpacing)) * scale) + ((this.documentView.getPageCount() - 1) * this.pageSpacing);
        this.contentHeight *= scale;
        this.pinchCurrentPoint.set(x, y);
        this.documentView.getPageMatrix(this.touchStartPage, this.pageMatrix);
        RectUtils.mapPointInverse(this.pinchCurrentPoint, this.pageMatrix);
        // The pinch movement in page coordinates is mapped back to a view distance and scrolled
        // instantly, x as is and y negated.
        float newScrollYFloat = RectUtils.mapDistance(this.pinchCurrentPoint.x - this.pinchStartPoint.x, this.pageMatrix);
        float newForcedNewScrollY = -RectUtils.mapDistance(this.pinchCurrentPoint.y - this.pinchStartPoint.y, this.pageMatrix);
        this.scroller.forceFinished(true);
        this.scroller.startScroll(this.scrollX, this.scrollY, (int) newScrollYFloat, (int) newForcedNewScrollY, 0);
        int pageCount = this.documentView.getChildCount();
        // Children are re-measured and laid out at the new zoom straight away rather than on the
        // next animation poll.
        for (int i = 0; i < pageCount; i++) {
            PageView pageView = this.documentView.getChildAt(i);
            measurePageView(pageView, View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            layoutPageView(pageView);
            pageView.postInvalidateOnAnimation();
        }
        return true;
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    @NonNull
    public RectF mapToPageRect(@NonNull RectF viewRect) {
        RectF pageRect = new RectF(viewRect);
        int page = getCurrentPage();
        float scrollHeight = getPageTop(page);
        float offsetX;
        float offsetY;
        // If the scaled page is shorter than the rect, the offset centres it; otherwise the rect
        // is shifted up only as far as it overhangs the page bottom, and no further than its own
        // top.
        if (scrollHeight < pageRect.height()) {
            offsetY = -(pageRect.top + (int) (pageRect.height() - scrollHeight) / 2);
        } else {
            offsetY = -Math.min(pageRect.top, Math.max(pageRect.bottom - scrollHeight, 0.0f));
        }
        float minScrollX = this.contentWidth;
        // Horizontally, a left edge left of scrollX is pushed right; a rect past the content width
        // is pulled back so its right edge meets it.
        if (minScrollX >= viewRect.right) {
            offsetX = -Math.min(viewRect.left - this.scrollX, 0.0f);
        } else {
            offsetX = minScrollX - viewRect.right;
        }
        pageRect.top += offsetY;
        pageRect.bottom += offsetY;
        pageRect.left += offsetX;
        pageRect.right += offsetX;
        return pageRect;
    }

    protected int getPageScrollOffset(int index) {
        // Both of these methods throw AbstractMethodError whenever they are called.
        throw new AbstractMethodError();
    }

    protected int getPageOffsetY(int index) {
        throw new AbstractMethodError();
    }

    /**
     * Unscaled left offsets indexed by layout position rather than by page index.
     */
    private final int[] pageOffsets;
    /**
     * Reused on every pinch event instead of being allocated each time.
     */
    private final PointF pinchStartPoint = new PointF();
    private final PointF pinchCurrentPoint = new PointF();
    private final Matrix pageMatrix = new Matrix();
}
