/*
 * Renders a downscaled bitmap of the page off the main thread and draws it stretched over the page
 * view, painting the background colour when no bitmap is ready. renderLowRes builds render options
 * on a background scheduler and checks the shared bitmap cache first. A cache hit is scaled into
 * the target bitmap, and if the sizes differ a fresh render follows; a miss renders fresh. Each
 * result becomes pendingBitmap and is put in the cache. Two bitmap slots, guarded by the instance
 * lock, let draw keep showing the previous image while a new one renders. show must run before
 * draw shows content, and recycle disposes the work and releases both slots.
 */
package com.pspdfkit.internal.views.page.subview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Size
import androidx.annotation.ColorInt
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.BackgroundTaskExecutor
import com.pspdfkit.internal.InternalServices
import com.pspdfkit.internal.datastructures.PixelSize
import com.pspdfkit.internal.rendering.PageRenderer
import com.pspdfkit.internal.rendering.options.PageRenderOptions
import com.pspdfkit.internal.utilities.DeviceUtils
import com.pspdfkit.internal.utilities.GraphicsUtils
import com.pspdfkit.internal.utilities.bitmap.BitmapHolder
import com.pspdfkit.internal.utilities.threading.disposeAndClear
import com.pspdfkit.internal.views.page.PageView
import com.pspdfkit.internal.views.page.PageView.PageViewComponent
import com.pspdfkit.internal.views.page.PageView2.PageInfo
import com.pspdfkit.utils.PdfLog
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subscribers.DisposableSubscriber
import java.util.concurrent.Callable

/**
 * Renders a low-resolution bitmap of the page content.
 *
 * @param pageView The [PageView] this subview is attached to.
 * @param configuration The configuration being used.
 */
internal class LowResSubview(
        pageView: PageView,
        configuration: PdfConfiguration,
) : PageViewComponent(pageView) {

    /**
     * Disposed before each new render and in recycle; while it is non-null, isRendering reports
     * true.
     */
    private var lowResSubscription: Disposable? = null

    /**
     * The bitmap that is drawn in preference to [pendingBitmap].
     * When a new rendering starts, [pendingBitmap] is moved to [displayedBitmap] and [pendingBitmap] is cleared.
     */
    private var displayedBitmap: BitmapHolder? = null

    /**
     * The most recently rendered bitmap.
     * When it arrives, the previous [displayedBitmap] is recycled.
     */
    private var pendingBitmap: BitmapHolder? = null

    /** Whether the page view has already been notified about a finished low-res rendering. */
    private var isAwaitingRedraw = false
    /**
     * Set only by show and cleared by recycle; while false, draw paints just the background
     * colour.
     */
    private var isPageVisible = false

    @ColorInt
    private val backgroundColor = GraphicsUtils.processColor(configuration.backgroundColor, configuration.isToGrayscale, configuration.isInvertColors)
    /**
     * A fixed pixel count from the configuration takes precedence over the device-derived limit.
     * SubviewSizeScaler keeps the low-res bitmap's area within this value.
     */
    private val maxPixelCount = configuration.fixedLowResRenderPixelCount ?: DeviceUtils.getBitmapPixelLimit(pageView.context.applicationContext)
    /**
     * Bitmap filtering smooths the small bitmap when it is stretched to the view's size.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val drawRect = Rect()

    fun show() {
        isPageVisible = true
        // Redraws on the next animation frame, with no follow-up action.
        invalidateThen(null)
    }

    /**
     * Renders a new low-res image for the current page.
     */
    fun renderLowRes() {
        // Without a bound page, nothing happens.
        pageInfo?.let { pageInfo ->
            lowResSubscription = lowResSubscription.disposeAndClear()
            // Page dimensions are truncated to whole pixels, e.g. 612.7 x 792.0 becomes 612 x 792.
            val size = PixelSize(pageInfo.pageSize.width.toInt(), pageInfo.pageSize.height.toInt())
            val lowRes = SubviewSizeScaler.scaleToMaxPixels(
                size,
                maxPixelCount
            )
            // The scaler returns an empty size when the page area or the pixel limit is zero, so
            // nothing is rendered.
            if (lowRes.width <= 0 || lowRes.height <= 0) {
                PdfLog.e(TAG, "Failed to render low-res page image: 0 size bitmap is not possible.")
                return
            }

            // The last finished bitmap is promoted so it keeps being drawn while the new one
            // renders; if none is pending, the current displayed one stays.
            synchronized(this) {
                displayedBitmap = pendingBitmap ?: displayedBitmap
                pendingBitmap = null
            }

            val targetRect = Rect()

            // The return value tells whether any part of the view is on screen; targetRect is not
            // used afterwards.
            val visibleNow = pageView.getGlobalVisibleRect(targetRect)

            // Visible pages get the higher-priority scheduler (15 versus 5), matching the priority
            // put into the render options.
            val priority = if (visibleNow) 15 else 5

            // Options are created on the background scheduler because creating them takes a bitmap
            // from the pool. A cache hit goes through scaleCachedBitmap, and an empty cache lookup
            // switches to a fresh render.
            lowResSubscription = Single
                    .fromCallable { renderOptionsCallable(pageInfo, lowRes, visibleNow).call() }
                    .subscribeOn(BackgroundTaskExecutor.getExecutors().getScheduler(priority))
                    .flatMapPublisher { renderOptions ->
                        loadCachedBitmap(renderOptions)
                                .flatMapPublisher {
                                    // This can emit two results: the scaled cached image, then a
                                    // fresh rendering.
                                    scaleCachedBitmap(renderOptions, it)
                                }
                                .switchIfEmpty(renderFlow(renderOptions).toFlowable())
                    }
                    .subscribeWith(object : DisposableSubscriber<RenderingResult>() {
                        // This can run twice for one render, after a scaled cache hit and again
                        // after the fresh render; each call replaces pendingBitmap.
                        override fun onNext(renderingResult: RenderingResult) {
                            synchronized(this@LowResSubview) {
                                pendingBitmap = renderingResult.bitmap
                                // The result is cached under its render options, so a later render
                                // with equal options can reuse it.
                                InternalServices.getRenderingServices().getBitmapCache().put(renderingResult.renderOptions, renderingResult.bitmap)

                                // The old displayed image is released only after its replacement
                                // is stored in pendingBitmap, which draw falls back to.
                                displayedBitmap?.recycle()
                                displayedBitmap = null

                                // Only the first result after binding or recycle notifies the page
                                // view through onContentReady; isAwaitingRedraw is reset only in
                                // recycle, so later results just invalidate.
                                if (!isAwaitingRedraw) {
                                    isAwaitingRedraw = true
                                    invalidateThen { pageView.onContentReady(PageView.ContentType.LowRes) }
                                } else {
                                    invalidateThen(null)
                                }
                            }
                        }
                        // Errors are only logged, and draw keeps showing whatever bitmap remains,
                        // or the background colour.
                        override fun onError(throwable: Throwable) {
                            PdfLog.e(TAG, "Failed to render low-res page image: " + throwable.message)
                        }
                        override fun onComplete() = Unit
                    })
        }
    }

    /**
     * Idle means that no result is waiting and no subscription is held. renderLowRes moves any
     * pending bitmap to the displayed slot, so hasPendingBitmap is true only between a result
     * arriving and the next render or recycle.
     */
    val isIdle: Boolean
        get() = !hasPendingBitmap && !isRendering

    val hasPendingBitmap: Boolean
        get() = pendingBitmap != null

    private val isRendering: Boolean
        get() = lowResSubscription != null

    /**
     * The rendered bitmap is paired with its options so that onNext can store it in the cache.
     */
    private fun renderFlow(renderOptions: PageRenderOptions): Single<RenderingResult> {
        return PageRenderer.render(renderOptions).flatMap { bitmap ->
            val holder = BitmapHolder(bitmap)
            Single.just(RenderingResult(holder, renderOptions))
        }
    }

    /**
     * Draws onto the given [canvas].
     *
     * @return `true` if actual page content was drawn, `false` if a placeholder was drawn.
     * @see [renderLowRes]
     */
    fun draw(canvas: Canvas): Boolean {
        // Drawing requires a bound page.
        pageInfo ?: throw IllegalStateException("Trying to draw the LowResSubview while the State is not initialized, meaning that the view was never bound to the page, or already recycled.")

        // Locked because onNext swaps the bitmap slots from the thread that delivers results.
        val bitmap = synchronized(this) {
            if (isPageVisible) {
                displayedBitmap?.let {
                    it.bitmap
                }
                // Fall back to the newly rendered bitmap only if it has a non-zero height.
                    ?: pendingBitmap?.let {
                        if (it.bitmap.height > 0) it.bitmap else null
                    }
            } else {
                null
            }
        }

        return if (bitmap != null) {
            // The bitmap is stretched to the whole view regardless of its size, e.g. a 500x700
            // bitmap on a 1000x1400 view is drawn at double size.
            drawRect.set(0, 0, pageView.width, pageView.height)
            canvas.drawBitmap(bitmap, null, drawRect, paint)
            true
        } else {
            // The placeholder fill; returning false tells the caller that no page content was
            // drawn.
            canvas.drawColor(backgroundColor)
            false
        }
    }

    /**
     * Draws the cached bitmap into the target bitmap of [renderOptions]. If the cached bitmap has a different size,
     * a fresh rendering is emitted afterwards.
     */
    private fun scaleCachedBitmap(
            renderOptions: PageRenderOptions, cachedBitmap: Bitmap
    ): Flowable<RenderingResult> {
        val scaledFlowable = Single.fromCallable {
            // The options' target bitmap is wrapped together with the options' bitmap pool.
            val targetBitmap = BitmapHolder(renderOptions.bitmapPool, renderOptions.targetBitmap)
            // This might be running on different threads, so we need to protect the target bitmap
            // just in case.
            synchronized(targetBitmap.bitmap) {
                val targetCanvas = Canvas(targetBitmap.bitmap)
                // A null source rect draws the whole cached bitmap, scaled to fill the target.
                targetCanvas.drawBitmap(
                        cachedBitmap,
                        null,
                        Rect(0, 0, targetBitmap.bitmap.width, targetBitmap.bitmap.height),
                        null)
            }
            RenderingResult(targetBitmap, renderOptions)
        }.toFlowable()
        // If the sizes differ, the scaled copy is only an approximation; concatWith emits the
        // fresh render after it.
        return if (cachedBitmap.width != renderOptions.targetBitmap.width ||
                cachedBitmap.height != renderOptions.targetBitmap.height) {
            scaledFlowable.concatWith(renderFlow(renderOptions))
        } else {
            scaledFlowable
        }
    }

    /**
     * Synchronized on the same instance monitor as draw and onNext, so the slots are not swapped
     * mid-release.
     */
    @Synchronized
    override fun recycle() {
        super.recycle()
        isAwaitingRedraw = false
        isPageVisible = false
        // The subscription is disposed before the bitmaps are released so that no further onNext
        // refills the slots.
        lowResSubscription = lowResSubscription.disposeAndClear()
        pendingBitmap?.recycle()
        pendingBitmap = null
        displayedBitmap?.recycle()
        displayedBitmap = null
    }

    private class RenderingResult(
            val bitmap: BitmapHolder, val renderOptions: PageRenderOptions)

    /**
     * Creates the render options for a low-res rendering into a freshly obtained bitmap.
     */
    private fun renderSingle(pageInfo: PageInfo, bitmapSize: PixelSize, isPageVisible: Boolean): PageRenderOptions {
        /**
         * A bitmap of exactly the low-res size is taken from the shared pool and becomes the
         * render target.
         */
        val bitmap = InternalServices.getBitmapPool().getBitmap(
            bitmapSize.width,
            bitmapSize.height
        )

        val c = PageRenderOptions.create(
            pageInfo.document.renderTarget,
            pageInfo.pageIndex,
            Size(
                bitmapSize.width,
                bitmapSize.height
            ),
            pageInfo.pageRenderConfiguration
        ).let {
            // Uses the same visible-to-priority mapping as renderLowRes.
            val priority = if (isPageVisible) 15 else 5
            val excludedIds = pageInfo.excludedIds
            val excludedTypes = pageInfo.rendererExcludedAnnotationTypes
            // copy keeps the rest of the created options, adding the target bitmap, priority,
            // excluded annotations and the form and widget flags from pageInfo.
            it.copy(
                targetBitmap = bitmap,
                priority = priority,
                excludedIds = excludedIds,
                excludedTypes = excludedTypes,
                renderForms = pageInfo.isRenderForm,
                renderWidgets = pageInfo.isRenderAnnotations
            )
        }
        return c
    }

    /**
     * Invalidates the page view on the next animation frame, then runs [actionToRunAfterInvalidate].
     *
     * @param actionToRunAfterInvalidate task to run immediately after invalidation
     */
    private fun invalidateThen(actionToRunAfterInvalidate: Runnable?) {
        // postOnAnimation runs the block on the view's UI thread at the next frame, so onNext can
        // call this from the thread that delivers results.
        pageView.postOnAnimation {
            pageView.invalidate()
            actionToRunAfterInvalidate?.run()
        }
    }

    private fun renderOptionsCallable(
        pageInfo: PageInfo,
        bitmapSize: PixelSize,
        isPageVisible: Boolean
    ) = Callable {
        renderSingle(pageInfo, bitmapSize, isPageVisible)
    }

    /**
     * Maybe.fromCallable completes empty when the cache returns null, which triggers switchIfEmpty
     * in renderLowRes.
     */
    private fun loadCachedBitmap(renderOptions: PageRenderOptions) = Maybe.fromCallable {
        InternalServices.getRenderingServices().getBitmapCache().get(renderOptions)
    }

    companion object {
        private const val TAG = "PSPDF.LowResSubview"
    }
}
