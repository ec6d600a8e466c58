/*
 * Decides whether a barcode found in an analysed image lies fully within an on-screen box, and
 * draws a rounded border on a view. isBarcodeInside scales the barcode's bounding box from image
 * to view coordinates with scaleRect, turns the box sides into a Rect with toRect, and compares
 * the two. Any null size, side or bounding box makes the answer false.
 */
package app.barcode

import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.google.mlkit.vision.barcode.common.Barcode
import kotlin.math.roundToInt

object HitViewChecker {
    private fun heightRatio (first:Int?, second: Int?): Float? =
        if (first!=null  && second != null)
            first.toFloat() / second.toFloat()
        else null


    private fun widthRatio (first:Int?, second: Int?): Float? =
        if (first!=null  && second != null)
            first.toFloat() / second.toFloat()
        else null


    // Horizontal edges scale by view width / image height, vertical edges by view height / image width.
    private fun scaleRect(
        originalRect: Rect,
        originalSize: ViewSize,
        inputImageSize: ViewSize
    ): Rect? =
        ((inputImageSize.height to originalSize.width).let { (value1,value2) ->

            heightRatio(value2, value1)
        })?.let {
            // Example: for an image 480 wide and 640 high and a view 1080 by 1440, height is
            // 1080/640 = 1.6875 and width is 1440/480 = 3, so left 100 becomes 169 and top 50
            // becomes 150.
            height->

            ((inputImageSize.width to originalSize.height
                    ).let{ (value1,value2) ->
                widthRatio(value2, value1)
            })?.let {
                width->
                Rect(
                    (originalRect.left * height).roundToInt(),
                    (originalRect.top * width).roundToInt(),
                    (originalRect.right * height).roundToInt(),
                    (originalRect.bottom * width).roundToInt()
                )
            }
        }



    private fun HitViewSides.toRect ()= run{
        if (left != null && top != null && right != null && bottom !=null)
            Rect(left,top,right,bottom)
        else null
    }



    fun isBarcodeInside(
        viewSize: ViewSize,
        inputImageSize: ViewSize,
        hitViewSides: HitViewSides,
        barcode: Barcode
    ): Boolean =
    barcode.boundingBox?.let {
        scaleRect(it, viewSize, inputImageSize)
    }.let { scaled ->
        hitViewSides.toRect().let {
            // Rect.contains needs the scaled box to lie entirely inside the hit area, though their
            // edges may touch.
            if (it == null || scaled == null)
                false
            else
                it.contains(scaled)
        }
    }


    /**
     * Replaces the view's background; the corner radius and stroke width are in pixels.
     */
    fun applyBorder(color:Int, strokeWeight:Int, view: View) {
        val shape = GradientDrawable()
        shape.setCornerRadius( 8f)
        shape.setStroke(strokeWeight, color)
        view.setBackground(shape)
    }


}
