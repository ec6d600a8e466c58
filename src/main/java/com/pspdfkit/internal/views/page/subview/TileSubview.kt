package com.pspdfkit.internal.views.page.subview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.DisplayMetrics
import android.util.Size
import com.pspdfkit.internal.LicenseManager
import com.pspdfkit.internal.RenderEngine
import com.pspdfkit.internal.rendering.PageRenderer
import com.pspdfkit.internal.rendering.options.PageRenderOptions
import com.pspdfkit.internal.rendering.options.RegionRenderOptions
import com.pspdfkit.internal.utilities.ObjectPool
import com.pspdfkit.internal.utilities.Preconditions
import com.pspdfkit.internal.utilities.recycler.Recyclable
import com.pspdfkit.internal.utilities.threading.PriorityScheduler
import com.pspdfkit.internal.utilities.threading.disposeAndClear
import com.pspdfkit.internal.views.page.PageView
import com.pspdfkit.internal.views.page.PageView2
import com.pspdfkit.utils.PdfLog
import io.reactivex.rxjava3.core.u_2
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * This class takes care of rendering different tiles at the final zoom level, then display them instead of the final page.
 */
class TileSubview(pageView: PageView2, displayMetrics: DisplayMetrics) :
    PageView2.PageViewComponent(pageView), Recyclable {

    /** Priority thread that will execute the rendering task.  */
    private val tileExecutor: PriorityScheduler = LicenseManager.p().a("tile-coordinator", 1)

    /** Pool of rects.  */
    private val rectPool = ObjectPool<Rect>({ createRect() }, 500)

    /** List of tiles at the previous rendered zoom level.  */
    private val recycledTiles: MutableList<Tile> = ArrayList(9)

    /** Size available for each bitmap.  */
    private val tileWidth: Int = displayMetrics.widthPixels / 2
    /**
     * Each tile is a quarter of the screen, e.g. 1080 x 2340 pixels gives 540 x 1170 tiles.
     */
    private val tileHeight: Int = displayMetrics.heightPixels / 2

    /** Current rendered tiles.  */
    private val tiles: MutableList<Tile> = ArrayList(9)

    /**
     * Disposable that refers to the current rendering job.
     * This is necessary so we can cancel the task before.
     */
    private var tileUpdateDisposable: G3.c_2? = null

    /** Temporary rect.  */
    private val visibleRect = Rect().also { it.set(pageView.localVisibleRect) }

    /** Reused paint for drawing tiles.  */
    private val tilePaint = Paint()

    /** Current rendered at zoom level.  */
    private var previousScale = 0f

    /** The scale at which the tiles are rendered.  */
    private var recycledScale = 0f

    /** Position of the tiles.  */
    private val tileRects: MutableList<Rect> = ArrayList(18)

    init {
        // Pass the tile size to the shared bitmap pool.
        RenderEngine.RenderEngineHolder.d().b(tileWidth, tileHeight)
    }

    /**
     * Clear the tiles from memory and reset previous scale. This is done to save memory
     * when the detailed view is not needed, so at lower zoom levels.
     *
     *
     * It will only request an invalidate if there were tiles before calling this method.
     */
    private fun clearTiles() {
        // Stale tiles go back to the pool first so their bitmaps are free for the next render.
        releaseRecycledTiles()

        // Only request a redraw if we actually cleared the view.
        val shouldInvalidate = tiles.isNotEmpty()
        // The flag is read before releasing, since the list is empty afterwards.
        releaseTiles(tiles)
        tiles.clear()
        // Resetting to 0 keeps the next update from treating this as a zoom change.
        previousScale = 0f
        if (shouldInvalidate) {
            pageView.postInvalidateOnAnimation()
        }
    }

    /**
     * Computes all the needed tile spots, given the current visible rectangle.
     * Will reuse the current array for building the tiles.
     */
    private fun computeTileRects() {
        // Unbound: tileRects is left untouched.
        val state = state ?: return
        // Rects from the previous pass go back to the pool before the grid is rebuilt.
        releaseTileRects()

        // Add a margin based on the tile size so region changes are not that noticeable.
        var startX = visibleRect.left - tileWidth / 2
        var startY = visibleRect.top - tileHeight / 2

        // Align a multiple of the tile with the margin we just added.
        if (startX > 0) {
            // Moves the start to the grid column just left of the page edge, so startX ends in
            // [-tileWidth, 0). Example: tileWidth 540, startX 730: 730 - (1 + 1) * 540 = -350.
            startX -= (startX / tileWidth + 1) * tileWidth
        }
        if (startY > 0) {
            startY -= (startY / tileHeight + 1) * tileHeight
        }

        val pageToViewScale = state.h()
        val pageWidth = (state.g().width * pageToViewScale).toInt()
        val pageHeight = (state.g().height * pageToViewScale).toInt()

        // Compute how many tiles will we have, and add one for partial coverage.
        val tileColumns = (Math.abs(startX) + pageWidth) / tileWidth + 1
        val tileRows = (Math.abs(startY) + pageHeight) / tileHeight + 1
        (0 until tileColumns).forEach { col ->
            (0 until tileRows).forEach { row ->
                // Compute and apply the offset for this tile.
                val xOffset = startX + col * tileWidth
                val yOffset = startY + row * tileHeight
                val nextTileRect = rectPool.a()
                nextTileRect.set(xOffset, yOffset, xOffset + tileWidth, yOffset + tileHeight)
                tileRects.add(nextTileRect)
            }
        }
    }

    /**
     * First, decides if there is a need to render the tiles, or refresh them in place.
     * The movement of tiles on screen is *not* an issue here.
     *
     *
     * This assumes that the caller ([updateTiles]) already determined if the zoom level
     * was changed or not. Without it, tiles won't be rendered.
     */
    private fun renderTiles() {
        val state = state ?: return

        // We need to recycle all the previously rendered tiles, so re-using them in the new render pass is not possible.
        if (areAllTilesRendered()) {
            // If we render successive zooms, the bitmaps will get recycled after a previously cancel job finishes, so release it.
            releaseRecycledTiles()
            // Fully rendered tiles are kept and drawn stretched while the new set renders;
            // requestDetailRender releases them once every new tile has a bitmap.
            recycledTiles.addAll(tiles)
            recycledScale = previousScale
        } else {
            // No luck, we need to recycle all the tiles before building the new ones.
            releaseTiles(tiles)
        }

        // Clear the tiles is already done or in the process of recycling them.
        tiles.clear()
        // previousScale is set before the tiles are built because Tile.createRenderOptions reads
        // it to size the page region, so new tiles render at the current scale.
        previousScale = state.h()
        // Any build still running is cancelled so its result never replaces the tiles of this
        // pass.
        disposeAndClear(tileUpdateDisposable)
        tileUpdateDisposable = u_2.z<List<Tile>> { buildTiles(state) }
            .L(tileExecutor.newScheduler(5))
            .E(F3.b_2.e())
            .I { newTiles ->
                tiles.clear()
                tiles.addAll(newTiles)
            }
    }

    /**
     * Request a detailed render from thr PageView and release recycled bitmaps resources.
     *
     *
     *  Bitmaps put in the recycled tiles queue are drawn on top of the tiles of [PageView2].
     * Meaning that in the case of a viewport smaller than the zoom level, bitmaps might cover
     * the viewport space not yet rendered and be drawn on top of the tiles of [PageView2].
     */
    private fun requestDetailRender() {
        // Called after each tile finishes; the old tiles stay on screen until the last current
        // tile has rendered. An empty tile list also counts as all rendered.
        if (!areAllTilesRendered()) {
            return
        }

        releaseRecycledTiles()
        pageView.onRenderModeChanged(PageView2.PageRenderMode.Detail)
        pageView.postInvalidateOnAnimation()
    }

    /**
     * Draws all available tiles in the canvas. If there are tiles from the previous zoom level, only
     * these tiles are drawn. Once the old tiles are recycled, the current tiles are drawn.
     */
    fun draw(canvas: Canvas): Boolean {
        // Drawing requires the subview to be bound to a page.
        val state = state
                ?: throw IllegalStateException("Trying to draw the TileSubview while the State is not initialized, meaning that the view was never bound to the page, or already recycled.")

        val drawBestTiles = { tiles: List<Tile>, scale: Float ->
            drawTiles(
                state,
                canvas,
                this,
                tiles,
                scale
            )
        }
        // Nothing is drawn before the page view is ready, and false is returned.
        return if (pageView.isReadyToDisplay) {
            // Either draw the tiles from the previous zoom level, or the current ones. Never both.
            drawBestTiles(
                recycledTiles,
                recycledScale
            ) || drawBestTiles(tiles, previousScale)
        } else {
            false
        }
    }

    /**
     * Draws all the rendered tiles in the canvas.
     */
    private fun drawTiles(
        state: PageView.PageBinding2,
        canvas: Canvas,
        subview: TileSubview,
        tiles: List<Tile>,
        scale: Float
    ): Boolean {
        // A scale of 0 marks an empty or cleared set; checking it here also keeps the division
        // below from dividing by zero.
        return if (tiles.isNotEmpty() && scale != 0f) {
            // Ratio between the current value of state.h() and the one the tiles were rendered at.
            // Example: rendered at 2.0, now 3.0, so bitmaps are scaled by 1.5 to fit the current
            // zoom.
            val translation = state.h() / scale

            // Save the state so we don't mess up the canvas.
            canvas.save()
            canvas.scale(translation, translation)
            // Pending tiles are skipped; bounds are in coordinates at the render scale.
            tiles.forEach { tile -> if (tile.isRendered) {
                tile.bitmap?.let { bitmap ->
                    canvas.drawBitmap(
                        bitmap,
                        tile.bounds.left.toFloat(),
                        tile.bounds.top.toFloat(),
                        subview.tilePaint
                    )
                }
            }
            }
            canvas.restore()
            true
        } else {
            false
        }
    }

    /**
     * Updates the tiles on screen, by looking if the view port has been modified or if the zoom level has changed.
     * There are 2 cases to account for: first one is if the zoom level is increased (lower detail level), then tiles will not be rendered at all.
     * In this case, refreshing the tiles in place is all that we need. But if it changes the view port much (like walking around when in the
     * high detail level), then it probably also makes sense to redraw the tiles.
     *
     *
     * Second rendering case is when the previous zoom level has changed. When that happens, we want to redraw all the tiles on screen,
     * so when the current tiles will be drawn on screen, they will be drawn at the right resolution level.
     *
     * @param render If true, then a render might get requested. Otherwise the tiles will get updated in place if needed, but never rendered.
     */
    fun updateTiles(render: Boolean) {
        val state = state ?: throw IllegalStateException(
            "Trying to update the TileSubview while the State is not initialized, meaning " +
                "that the view was never bound to the page, or already recycled."
        )

        val pageVisibleInViewport = pageView.parentView.h()

        // Save the new visible region.
        synchronized(visibleRect) { visibleRect.set(pageView.localVisibleRect) }

        // If the new rect has now changed on screen, compute the tiles again (usually translates them).
        val notZoomedOut = state.h() > 0.9f
        val heavyZoomIn = state.h() > 1.1f
        val shouldRenderTiles =
            pageView.parentView.parentView.r()
        // A previousScale of 0 means nothing is rendered yet, so it never counts as a zoom change;
        // refreshTiles then starts the first render.
        val zoomLevelChanged = previousScale != state.h() && previousScale != 0f
        if (pageVisibleInViewport) {
            // && binds tighter than ||, so a value of state.h() between 0.9 and 1.1 keeps tiles
            // only while parentView.parentView.r() is false.
            if (heavyZoomIn || notZoomedOut && !shouldRenderTiles) {
                // Tiles should be moved around when zooming in or out
                if (zoomLevelChanged) {
                    // OK, so now we need to render tiles at a different level. They've zoomed in or out far enough so this refresh is worth it.
                    if (render) {
                        renderTiles()
                    }
                } else {
                    // Great, the zoom level is the same. Let's see if we need to update our tile positions and/or release unused bitmaps.
                    refreshTiles()
                }
            } else if (shouldRenderTiles) {
                // We only need to clear the tiles if there's any tile otherwise they're already not visible
                clearTiles()
            }
        } else {
            // Tiles not visible, but we need to release them.
            clearTiles()
        }
    }

    /**
     * Build the tiles in the same thread.
     */
    private fun buildTiles(state: PageView.PageBinding2): List<Tile> {
        synchronized(visibleRect) {
        val newTiles = ArrayList<Tile>(9)
        computeTileRects()
        for (tileRect in tileRects) {
            // Check if the tile is in our current visible area.
            if (Rect.intersects(tileRect, visibleRect)) {
                val tile = Tile(state, tileRect)
                newTiles.add(tile)
            }
        }

        // All the tiles we need have been created. Let's render them all.
        for (tile in newTiles) {
            // Rendering starts only after every tile has taken its bitmap.
            tile.render()
        }
        return newTiles
        }
    }

    /**
     * Recycles all the tiles. These bitmaps will go back to the pool, so we don't keep all of those bitmaps in memory.
     *
     * @param tiles the list of tiles to be recycled
     */
    private fun releaseTiles(tiles: List<Tile>) {
        for (currentTile in tiles) {
            // Cancels the tile's render and returns its bitmap to the pool.
            currentTile.recycle2()
        }
    }

    /**
     * @return true if all of the current tiles have been rendered, otherwise false.
     */
    fun areAllTilesRendered(): Boolean {
        // Returns true for an empty list.
        for (tile in tiles) {
            if (!tile.isRendered) {
                return false
            }
        }
        return true
    }

    /** Creates a new [Rect] for the rect pool.  */
    private fun createRect(): Rect = Rect()

    /**
     * Releases the previous tiles, clears their references, and resets their [.recycledScale].
     */
    private fun releaseRecycledTiles() {
        releaseTiles(recycledTiles)
        recycledTiles.clear()
        // A scale of 0 makes drawTiles skip the recycled list.
        recycledScale = 0f
    }

    /**
     * Release [.tileRects] into [.rectPool] for later reuse and recycling
     */
    private fun releaseTileRects() {
        // The pooled rects return for reuse by later passes.
        rectPool.a(tileRects)
        tileRects.clear()
    }

    /**
     * Refresh the tiles in place.
     */
    private fun refreshTiles() {
        val state = state ?: return

        // Early return in the case where we have no tiles. Render them only if there's no rendering task running right now.
        if (tiles.isEmpty()) {
            // A pending render will fill the tiles, so starting a second one would only discard
            // it.
            val disposable = tileUpdateDisposable
            if (disposable != null && !disposable.isDisposed) {
                return
            }
            renderTiles()
            return
        }

        // Update the previous scale, we just have translated the tiles.
        previousScale = state.h()

        // Start by checking which tiles have been moved in and out the screen.
        val previousBounds = mutableListOf<Rect>()
        var shouldInvalidate = false
        tiles.iterator().run {
            while (hasNext()) {
                val tile = next()
                // Removal goes through the iterator so the list can shrink while it is traversed.
                if (!Rect.intersects(tile.bounds, visibleRect)) { // Tile is outside of the view port - discard
                    tile.recycle2()
                    shouldInvalidate = true
                    remove()
                } else {
                    previousBounds.add(tile.bounds)
                }
            }
        }

        // Then check which bounds are not covered by tiles on screen.
        // Tile is intersecting and wasn't drawn the previous time - add it.
        tileRects
            .filter { Rect.intersects(it, visibleRect) && !previousBounds.contains(it) }
            .forEach { rect ->
                val tile = Tile(state, rect).also { tiles.add(it) }
                tile.render()
            }

        // Only discarded tiles need a redraw; new ones invalidate when their render completes.
        if (shouldInvalidate) {
            pageView.postInvalidateOnAnimation()
        }
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        // Stops the tile thread when this subview is collected.
        tileExecutor.shutdown()
    }

    /**
     * Refreshes the tiles at the current zoom level if they were already rendered.
     */
    fun refreshVisibleTiles() {
        if (pageView.isReadyToDisplay) {
            synchronized(visibleRect) { visibleRect.set(pageView.localVisibleRect) }
            renderTiles()
        }
    }

    /**
     * Cancels the running tile update and clears all tiles.
     */
    override fun recycle() {
        super.recycle()

        // The pending build is cancelled before clearing so it can't refill the tiles afterwards.
        tileUpdateDisposable = disposeAndClear(tileUpdateDisposable)
        // Continue recycling
        clearTiles()
    }

    /**
     * Stores a rendered bitmap in its tile, if both the tile and the subview are still alive.
     */
    private class TileBitmapCallback(
        private val tileRef: WeakReference<Tile>,
        private val subviewRef: WeakReference<TileSubview>
    ) : J3.e<Bitmap> {
        override fun accept(bitmap: Bitmap) {
            onTileRendered(bitmap)
        }

        fun onTileRendered(bitmap: Bitmap) {
            val tile = tileRef.get()
            val subview = subviewRef.get()
            // Weak references let a pending render not keep the tile or subview alive; if either
            // was collected, the result is dropped.
            if (tile != null && subview != null) {
                tile.bitmap = bitmap
                tile.isRendered = true
                subview.requestDetailRender()
                subview.pageView.postInvalidateOnAnimation()
            }
        }
    }

    /**
     * Represents a single tile of the page.
     */
    inner class Tile(
        private val state: PageView.PageBinding2,
        tilePosition: Rect
    ) {

        /** Bounds of the tile in the global space.  */
        val bounds = Rect(tilePosition)

        /** The rendered bitmap.  */
        var bitmap: Bitmap? = RenderEngine.RenderEngineHolder.d().b()

        /** Render options needed for this Tile.  */
        private val renderOptions: PageRenderOptions = run {
            // If tile bitmap is null, we can't render the tile.
            val tileBitmap = bitmap ?: throw IllegalStateException("tileBitmap was null")
            // Built once per tile around its pooled bitmap; constructing a Tile throws if the pool
            // gave no bitmap.
            PageRenderOptions.v.a(
                backendRenderTarget = state.a().m(),
                pageIndex = state.c(),
                targetSize = Size(tileBitmap.width, tileBitmap.height),
                pageRenderConfiguration = state.d()
            ).copy(
                bitmap = tileBitmap,
                background = !state.b()
            )
        }

        /** Disposable for render task started by this Tile.  */
        private var renderDisposable: G3.c_2? = null

        /** If the Tile is already rendered or not.  */
        var isRendered = false

        init {
            Preconditions.b(state, "state was null")
        }

        /**
         * Creates the necessary [PageRenderOptions] depending on the current zoom level.
         * Sets the rendered region and the render quality.
         *
         * @return The [PageRenderOptions] to render the Tile.
         */
        private fun createRenderOptions(): PageRenderOptions {
            val pageSize = Size((state.g().width * previousScale).toInt(), (state.g().height * previousScale).toInt())

            // Lower quality when the page at the render scale is not at least 1.2 times the
            // visible area. Example: visible width 1080, page width 1200: 1296 > 1200, so 3.
            val renderQuality =
                if (visibleRect.width() * 1.2f > pageSize.width || visibleRect.height() * 1.2f > pageSize.height) {
                    3
                } else {
                    10
                }
            // The negative tile origin shifts the page so the tile's top-left corner lands at the
            // bitmap origin; tiles left of or above the page give a positive offset.
            return renderOptions.copy(
                renderRegion = RegionRenderOptions(
                    Point(-bounds.left, -bounds.top),
                    pageSize
                ),
                renderQuality = renderQuality,
                excludedAnnotationIds = state.f(),
                excludedAnnotationTypes = state.e(),
                clippingBox = state.i()
            )
        }

        /** Cancels all ongoing background render tasks started by this Tile.  */
        fun cancelRender() {
            // A cancelled tile counts as not rendered, which blocks requestDetailRender until it
            // renders again.
            renderDisposable = disposeAndClear(renderDisposable)
            isRendered = false
        }

        /** Tries to reuse the old bitmap and returns it to the pool so it can be used for other tiles. Also cancels the rendering.  */
        fun recycle2() {
            // The render is cancelled first so its callback can't attach a bitmap to this tile
            // after it went back to the pool.
            cancelRender()
            RenderEngine.RenderEngineHolder.d().e(bitmap)
            bitmap = null
        }

        /** Tries to render the current content at the desired zoom level.  */
        fun render() {
            // A repeated render replaces any earlier pending one.
            cancelRender()

            val tileRef = WeakReference(this)
            val smartReference = WeakReference(this@TileSubview)
            renderDisposable = PageRenderer.d(createRenderOptions())
                .i(100L, TimeUnit.MILLISECONDS)
                .E(F3.b_2.e())
                .J(TileBitmapCallback(tileRef, smartReference)) { error ->
                    PdfLog.e("PSPDF.TileSubview", "Failed when trying to render a tile at position $bounds, reason: ${error.message}")
                }
        }
    }
}
