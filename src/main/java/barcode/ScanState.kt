package barcode

import android.util.Size

/**
 * Shared state of the code scanner: the camera resolution it asks for, and the last invalid code
 * reported, so that the same code is not reported again while its error shows.
 */
object ScanState {
    private val resolution = Size(720, 1280)

    @Volatile
    private var lastCode: String? = null

    fun targetResolution(): Size = resolution

    fun lastCode(): String? = lastCode

    fun setLastCode(code: String?) {
        lastCode = code
    }
}
