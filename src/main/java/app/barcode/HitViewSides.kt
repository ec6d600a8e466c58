/*
 * Nullable edge coordinates; any null side makes hit checks false.
 */
package app.barcode

data class HitViewSides(
        val left: Int?,
        val top: Int?,
        val right: Int?,
        val bottom: Int?
) {
}
