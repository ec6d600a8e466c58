/*
 * Draws a soft rounded-rectangle shadow from a pre-rendered bitmap. The constructor sizes
 * everything from dp values and paints a translucent black rounded rectangle into a bitmap with
 * room left for the blur. startRenderScript must run before drawShadow for the blur to take
 * effect. Once it has, the bitmap is blurred in place on the next draw and reused after that.
 * releaseRenderScript frees the RenderScript objects.
 */
package com.pspdfkit.internal.views.magnifier

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.View
import com.pspdfkit.internal.utilities.DimensionUtils

internal open class BlurredShadowDrawer(private val view: View) {

    private val shadowPaint: Paint
    private val density: Float
    private val shadowWidth: Float
    private val shadowHeight: Float
    private val cornerRadius: Float
    private var offsetPx: Float
    private var blurRadius: Float
    private var shadowBounds : RectF? = null

    private val shadowRect: RectF
    private var renderScript: RenderScript? = null
    private var blurScript: ScriptIntrinsicBlur? = null
    private lateinit var blurredBitmap: Bitmap

    private var cachedBlurBitmap: Bitmap? = null

    init {
        // Initialize bitmap shadow padding and blur radius.
        density = DimensionUtils.dpToPx(view.context, 4f)
        shadowWidth = DimensionUtils.dpToPx(view.context, 100f)
        shadowHeight = DimensionUtils.dpToPx(view.context, 48f)
        cornerRadius = DimensionUtils.dpToPx(view.context, 38f)
        offsetPx = DimensionUtils.dpToPx(view.context, 24f)
        // For example, if 4dp is 8px and 24dp is 48px, the radius is 8 / 48 * 25 ≈ 4.17 px.
        blurRadius = density / offsetPx * 25f

        // Initialize paint.
        shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.style = Paint.Style.FILL
        // SRC_IN with black turns every drawn pixel black, and 255 * 0.4 gives an alpha of 102.
        shadowPaint.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        shadowPaint.alpha = (255 * 0.4).toInt() // 40% alpha.

        shadowRect = RectF(0f, 0f, shadowWidth, shadowHeight)

        renderShadowBitmap()
    }

    private fun renderShadowBitmap() {
        // The bitmap gets twice the truncated radius as margin, e.g. 8 px for a radius of 4.17.
        // The rectangle is inset by the radius so the blur can spread past its edges.
        val bmp = (blurRadius.toInt() * 2).let { shadowOffset ->
            Bitmap.createBitmap(
                (shadowWidth + shadowOffset).toInt(),
                (shadowHeight + shadowOffset).toInt(),
                Bitmap.Config.ARGB_8888
            )
        }
        blurredBitmap = bmp.apply {
            val canvas = Canvas(bmp)
            shadowBounds = RectF(blurRadius, blurRadius, blurRadius + shadowWidth, blurRadius + shadowHeight)
            canvas.drawRoundRect(shadowBounds!!, cornerRadius, cornerRadius, shadowPaint)

        }
    }

    /**
     * Method for blurring supplied bitmap using RenderScript.
     * Note: supplied bitmap **will be modified**. If you need to preserve source bitmap, please pass a copy.
     */
    private fun blurBitmap(bitmap: Bitmap): Bitmap? {
        if (blurRadius == 0.0f) {
            return bitmap
        }

        val renderScript: RenderScript = renderScript ?: return null

        val tmpIn: Allocation = Allocation.createFromBitmap(renderScript, bitmap)
        val tmpOut: Allocation = Allocation.createTyped(renderScript, tmpIn.type)

        blurScript?.apply {
            setRadius(blurRadius)
            setInput(tmpIn)
            forEach(tmpOut)
        }

        tmpOut.copyTo(bitmap)

        tmpIn.destroy()
        tmpOut.destroy()

        return bitmap
    }

    fun drawShadow(canvas: Canvas, left: Float, top: Float) {
        // If RenderScript has not been started, blurBitmap returns null and the cache stays empty.
        // The unblurred shape is drawn, and the blur is tried again on the next call.
        if (cachedBlurBitmap == null) {

            cachedBlurBitmap = blurBitmap(blurredBitmap)
        }
        // blurredBitmap is drawn because blurring writes back into that same bitmap. The left
        // offset cancels the rectangle's inset, but the top offset cancels only half of it, so the
        // shadow sits lower by half the radius.
        canvas.drawBitmap(blurredBitmap, left - blurRadius, top - (blurRadius / 2), null)
    }

    fun startRenderScript() {
        renderScript = RenderScript.create(view.context)
        renderScript?.let {
            blurScript =
                ScriptIntrinsicBlur.create(it, Element.U8_4(it))
        }
    }

    fun releaseRenderScript() {
        blurScript?.destroy()
        renderScript?.destroy()
    }


}
