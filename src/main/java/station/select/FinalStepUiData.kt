/*
 * Holds whether the final step shows its confirmation dialog, off by default.
 */
package station.select

data class FinalStepUiData(
    val showConfirmDialog: Boolean = false
)
