/*
 * Routes a tapped link either into the app's document viewer or out to an external app. openLink
 * is the entry point. A link whose host matches the vault's host is parsed from its URL fragment
 * into a document id, versions and page. The link is then resolved to a document on
 * Dispatchers.Default, and the open callback or the browser fallback runs back on Dispatchers.Main
 * through the injected scope. Every other link, and any vault link that yields no document or no
 * parsed info, goes to an ACTION_VIEW intent. Analytics events record in-app opens and some
 * failures.
 */
package norberex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.util.Log
import androidx.annotation.StringRes
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.cache.SnackbarMessages
import galnotro.GalnoTro

class DocumentLinkHandler(
    private val vault: Vault,
    private val scope: CoroutineScope,
    private val openDocumentHandler: (NorbeRexData) -> Unit
) {
    companion object {
        /**
         * Name of the query parameter, placed after '?' inside the fragment, that carries the page
         * value.
         */
        private const val queryParamName = "anQS"
        /**
         * A page value looks like "page12", which parsePageNumber turns into 12.
         */
        private const val pagePrefix = "page"
    }

    /**
     * parseUriInfo returns null for links that are not doc_info vault links, and that null is
     * passed on unchanged to the loader.
     */
    private suspend fun resolveDocument(
        uri: String,
        context: Context
    ): VaultDocInformationObject {
        val uriInfo = parseUriInfo(uri)
        return VaultDocuments.loadFirstReadableDocument(uriInfo, vault, context)
    }

    /**
     * The in-app viewer is chosen only when both the document and the parsed link info are
     * present. Rendition type "video_rendition__v" selects video, and any other value, null
     * included, selects PDF.
     */
    fun resolveLinkType(uri: String, docInfo: VaultDocInformationObject?): LinkType {
        return when {
            docInfo?.document != null && docInfo.uriInfo != null -> {
                val rtype = docInfo.document?.renditionType
                when (rtype) {
                    "video_rendition__v" -> LinkType.VIDEOVIEW_SHOW_LINK
                    else -> LinkType.PDFVIEW_SHOW_LINK
                }
            }
            else -> LinkType.SEND_TO_OS_BROWSER
        }
    }

    /**
     * NEW_TASK is required because the intent is started from the application context rather than
     * from an activity.
     */
    private fun openInBrowser(url: String) {
        val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val context = DocViewerApp.context
        // Checking for a handling activity first avoids ActivityNotFoundException; when none
        // exists, the user is shown a message instead.
        if (openIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(openIntent)
        } else {
            Log.w("Station Manager", "No activity found for URI: $url")
            showToast(R.string.toast_action_could_not_be_completed)
        }
    }

    fun openLink(uri: String) {
        if (isVaultLink(uri)) {
            openNorbeRex(uri)
        } else {
            openInBrowser(uri)
        }
    }

    /**
     * Resolves the string resource through the application context and shows it with
     * SnackbarMessages.
     */
    private fun showToast(@StringRes message: Int) {
        val myString = DocViewerApp.context.getString(message)
        SnackbarMessages.show(DocViewerApp.context, myString)
    }

    /**
     * Only the hosts are compared. Scheme, port and path are ignored, so http and https links to
     * the vault host both count.
     */
    fun isVaultLink(inURI: String): Boolean {
        val targetUri = Uri.parse(inURI)
        val vaultUri = Uri.parse(vault.url)
        return targetUri != null && targetUri.host == vaultUri.host
    }

    /**
     * Example: for a fragment of "doc_info/123/2/1?anQS=page5", stripQuery leaves
     * "doc_info/123/2/1". This gives id 123, major 2 and minor 1. The sanitizer then reads "page5"
     * from the part after '?', which yields page "5".
     */
    fun parseUriInfo(inURI: String): VaultURIInfo? {
        if (!isVaultLink(inURI)) {
            return null
        }
        val uri = Uri.parse(inURI)
        val fragment = uri.fragment
        if (fragment != null) {
            val stripped = stripQuery(fragment)
            if (!stripped.isEmpty()) {
                val pieces = stripped.split("/")
                if (!pieces.isEmpty()) {
                    // Lowercasing lets a fragment such as "DOC_INFO/..." match too.
                    val type = pieces[0].lowercase(Locale.getDefault())
                    if (type == "doc_info" && pieces.size >= 2) {
                        val doc_id = pieces[1].toIntOrNull()
                        // A missing or non-numeric major or minor version becomes -1.
                        val major = if (pieces.size >= 3) pieces[2].toIntOrNull() ?: -1 else -1
                        val minor = if (pieces.size >= 4) pieces[3].toIntOrNull() ?: -1 else -1
                        val sanitizer = UrlQuerySanitizer(fragment)
                        // The page stays "0" when the parameter is absent or empty.
                        var pageNumberStr: String? = "0"

                        sanitizer.getValue(queryParamName)?.let { page ->
                            if (page.isNotEmpty())
                                pageNumberStr = parsePageNumber(page).toString()
                        }
                        // A non-numeric document id makes the whole parse return null.
                        if (doc_id != null) {
                            return VaultURIInfo(
                                    inURI,
                                    uri.host!!,
                                    doc_id,
                                    major,
                                    minor,
                                    pageNumberStr ?: "0"
                            )
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Keeps the text before the first '?'. "a?b?c" gives "a", and "?x" gives an empty string,
     * which parseUriInfo rejects.
     */
    private fun stripQuery(value: String): String {
        var value: String = value
        if (value.length > 0 && value.contains('?')) {
            val pieces = value.split("?")
            if (pieces != null && !pieces.isEmpty()) {
                value = pieces[0]
            }
        }
        return value
    }

    /**
     * The value must be longer than the prefix. "page" and "pageX" both give 0, "12" without the
     * prefix gives 0, and "page-3" gives -3.
     */
    fun parsePageNumber(value: String): Int {
        if (value.isNotEmpty() && value.length > pagePrefix.length && value.startsWith(pagePrefix)) {
            val num = value.removePrefix(pagePrefix)
            return num.toIntOrNull() ?: 0
        }
        return 0
    }

    /**
     * Open embedded vault link in the document viewer or, if that is not possible, in the browser
     */
    private fun openNorbeRex(url: String) {
        // resolve the document referenced by the vault link off the main thread
        scope.launch(Dispatchers.Default) {
            val docInfo = resolveDocument(url, DocViewerApp.context)
            val linkType = resolveLinkType(url, docInfo)
            withContext(Dispatchers.Main) {
                // The video branch never changes this, so videos always open at position "0".
                var entityId = "0"
                when (linkType) {
                    LinkType.PDFVIEW_SHOW_LINK -> {
                            // For PDFs, the parsed page number string becomes the document
                            // position.
                            entityId = docInfo.uriInfo?.pageNumber ?: "0"
                            docInfo.document?.let {
                                GalnoTro.logAction(
                                    "quality:stationmanager - PDF Embedded Link Opened",
                                    "StationManager.PDFNorbeRexOpened",
                                    mapOf(
                                        "Result" to "OpenedInApp"
                                    )
                                )
                                openDocumentHandler(NorbeRexData(it, entityId))
                            }
                        }
                    LinkType.VIDEOVIEW_SHOW_LINK -> {
                        docInfo.document?.let {
                            // The video branch logs the same event name and result as the PDF
                            // branch.
                            GalnoTro.logAction(
                                "quality:stationmanager - PDF Embedded Link Opened",
                                "StationManager.PDFNorbeRexOpened",
                                mapOf(
                                    "Result" to "OpenedInApp"
                                )
                            )
                            openDocumentHandler(NorbeRexData(it, entityId))

                        }
                    }
                    else -> {
                        // log why the link could not be opened in the app
                        // finally, open the ORIGINAL link in the browser
                        if (docInfo.uriInfo?.error == DocumentStatus.DuplicateFilesAgnosticID) {
                            // A duplicate-ID error is logged as MultipleDocsFound even if a
                            // document was returned.
                            GalnoTro.logAction(
                                "quality:stationmanager - PDF Embedded Link Opened",
                                "StationManager.PDFNorbeRexOpened",
                                mapOf(
                                    "Result" to "MultipleDocsFound"
                                )
                            )
                        } else if (docInfo.document == null) {
                            // A found document that lacks parsed link info is not logged, but it
                            // still falls through to the browser.
                            GalnoTro.logAction(
                                "quality:stationmanager - PDF Embedded Link Opened",
                                "StationManager.PDFNorbeRexOpened",
                                mapOf(
                                    "Result" to "DocNotFound"
                                )
                            )
                        }
                        openInBrowser(url)
                    }
                }
            }
        }
    }
}
