package pdf.document

import app.cache.DeepLinkError
import app.cache.DeepLinkParser
import app.cache.toVaultInfo
import app.attrs.EventAttributes
import app.station.state.DocLastStateManager
import app.station.state.RecentVaultObjects
import app.station.state.ViewableRenditionState
import app.station.upload.StationDataUploader
import java.io.InputStream
import java.util.Calendar

class PdfDocumentController(
    private val lastStateManager: DocLastStateManager,
    private val recentVaultObjects: RecentVaultObjects,
) : StationDataUploader() {
    private fun interface PendingAction {
        fun run()
    }

    private var pendingItems = arrayListOf<PendingAction>()
    companion object {
        fun readBytes(inputStream: InputStream): ByteArray = inputStream.readBytes()
    }

    /** True while page, zoom and scroll changes are saved as the document's last state. */
    var isPendingSave = false

    /** True once the document is shown with its last state restored. */
    var isModified = false

    var linkKind: EventAttributes = EventAttributes.UNSPECIFIED

    /**
     * Positive page numbers are one-based and stored zero-based.
     */
    var currentPage: Int = 0
        set(page) {
            // Page 3 is stored as 2, while 0 and negative values are stored unchanged, so 0 and 1
            // both end up as page 0.
            field = if (page > 0) page - 1 else page
        }

    /**
     * Nothing is saved when vaultObject does not map to vault info. The timestamp is in
     * milliseconds since the epoch.
     */
    fun saveState(pageIndex: Int, zoom: Float, scrollLeft: Float, scrollTop: Float, scrollRight: Float, scrollBottom: Float) {
        vaultObject.toVaultInfo()?.let { vaultInfo ->

            val state = ViewableRenditionState(
                docKey      = vaultInfo,
                timestamp   = Calendar.getInstance().time.time,
                page        = pageIndex,
                zoom        = zoom,
                left        = scrollLeft,
                top         = scrollTop,
                right       = scrollRight,
                bottom      = scrollBottom
            )
            lastStateManager.put(state)
        }
    }

    var isAnimating: Boolean = false

    fun addRecent() {
        recentVaultObjects.addRecentObject(vaultObject)
    }

    /**
     * Returns an error message if the page is not a valid number or exceeds [docLength], else null.
     */
    fun checkPageNumber(pageParam: String?, docLength: Int): String? {
        var errorMessage :String? = null
        val pageInt = pageParam?.toIntOrNull()
        // A null, non-numeric or negative value is InvalidPageNumber; a null value is reported as
        // an empty string.
        if (pageInt == null || pageInt < 0) {
            errorMessage = DeepLinkParser.getErrorMessage(null, DeepLinkError.InvalidPageNumber, pageParam ?: "")

        } else if (docLength < pageInt) {
            errorMessage = DeepLinkParser.getErrorMessage(null, DeepLinkError.PageNumberTooBig,  pageParam.toString(), docLength)

        }
        return errorMessage
    }

    internal fun getLastState() :ViewableRenditionState? {
        val vaultInfo = vaultObject.toVaultInfo() ?: return null
         // Null when no state has been stored for this vault info.
         return lastStateManager.get(vaultInfo) as ViewableRenditionState?
    }

    suspend fun readDocumentBytes(source: java.io.InputStream, appContext: android.content.Context): ByteArray {
        return try {
            // On failure the vault data is uploaded first, then the original exception is rethrown
            // to the caller.
            Companion.readBytes(source)
        } catch (e: Exception) {
            uploadVaultData(appContext)
            throw e
        }
    }

    /**
     * Resets the flags of the shown document, for the next view of the screen.
     */
    fun clear() {
        isPendingSave = false
        isModified = false
        isAnimating = false
    }

    /**
     * Embedded and deep links only allow a missing page or page 0.
     */
    fun shouldAllowPage(targetPage: Int?): Boolean {
        return when (linkKind) {
            // Every other link kind, including UNSPECIFIED, allows any page.
            EventAttributes.EMBEDDED_LINK, EventAttributes.DEEP_LINK -> targetPage == null || targetPage == 0
            else -> true
        }
    }

    fun dispatchPending() {
        // Runs the actions in insertion order and does not clear the list, so a second call runs
        // them all again.
        pendingItems.forEach { item ->
            item.run()
        }
    }
}
