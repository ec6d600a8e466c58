/*
 * Nullable width and height; a null value stops scaling.
 */
package app.barcode

data class ViewSize(
        val width: Int?,
        val height: Int?
) {
}
