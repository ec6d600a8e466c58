package pdf.document

import app.cache.DeepLinkError
import app.cache.DeepLinkParser
import app.cache.VaultInfoMapper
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

    private var isPendingSave = false

    private var isModified = false

    private var linkKind: EventAttributes = EventAttributes.UNSPECIFIED

    private var currentPage: Int = 0

    /**
     * Nothing is saved when vaultObject does not map to vault info. The timestamp is in
     * milliseconds since the epoch.
     */
    fun saveState(pageIndex: Int, zoom: Float, scrollLeft: Float, scrollTop: Float, scrollRight: Float, scrollBottom: Float) {
        VaultInfoMapper.toVaultInfo(vaultObject)?.let { vaultInfo ->

            val state = ViewableRenditionState(
                renditionID  = vaultInfo,
                timestamp   = Calendar.getInstance().time.time,
                pageIndex   = pageIndex,
                zoom        = zoom,
                scrollLeft  = scrollLeft,
                scrollTop   = scrollTop,
                scrollRight = scrollRight,
                scrollBottom= scrollBottom
            )
            lastStateManager.save(state)
        }
    }

    private var isAnimating: Boolean = false

    fun removeRecent() {
        recentVaultObjects.remove(vaultObject)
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

    fun getLastState() :ViewableRenditionState? {
        val vaultInfo = VaultInfoMapper.toVaultInfo(vaultObject) ?: return null
         // Null when no state has been stored for this vault info.
         return lastStateManager.load(vaultInfo) as ViewableRenditionState?
    }

    fun isModified():Boolean = isModified

    fun getLinkKind(): EventAttributes = linkKind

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

    fun getCurrentPage(): Int = currentPage

    fun isPendingSave():Boolean = isPendingSave

    fun isAnimating():Boolean = isAnimating

    fun setModified(modified: Boolean) {
        isModified = modified
    }

    fun setLinkKind(kind: EventAttributes) {
        linkKind = kind
    }

    /**
     * Positive page numbers are one-based and stored zero-based.
     */
    fun setCurrentPage(page: Int) {
        // Page 3 is stored as 2, while 0 and negative values are stored unchanged, so 0 and 1 both
        // end up as page 0.
        currentPage = if (page > 0) page - 1 else page
    }

    fun setPendingSave(pending: Boolean) {
        isPendingSave = pending
    }

    fun setAnimating(animating: Boolean) {
        isAnimating = animating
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
