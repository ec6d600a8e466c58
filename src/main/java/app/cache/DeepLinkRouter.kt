/*
 * Turns a parsed deep link into the NavigationInformation the UI should open. routeAsync moves the
 * work onto the IO dispatcher and branches on the link type. Listing links go straight to the
 * document list. Document links first load the first readable document, then buildDocumentRoute
 * picks the video viewer, the PDF viewer, or the document list with an error message. Several
 * steps read DocViewerApp.currentActivity with `!!`, so an activity must be set or those calls
 * throw.
 */
package app.cache

import app.attrs.EventAttributes
import app.navigation.DocListNavigationInformation
import app.navigation.NavigationDestination
import app.navigation.NavigationInformation
import app.navigation.ViewerNavigationInformation
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.Station
import norberex.DocumentStatus
import norberex.VaultDocInformationObject
import norberex.VaultDocuments
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/**
 * Routes a [DeepLinkInfo] into the correct [NavigationInformation] for the UI layer.
 * Handles document loading, rendition selection, and error-to-message mapping.
 */
abstract class DeepLinkRouter {
    /**
     * Every routing function sits in the companion object, so callers use it through the class
     * name with no instance.
     */
    companion object {

        /**
         * Loads the linked document and returns the appropriate [NavigationInformation]
         * (PDF viewer, video viewer, or document list with an error message).
         */
        private suspend fun routeDocument(
            inDeepLinkInfo: DeepLinkInfo,
            vault: Vault,
            station: Station
        ): NavigationInformation {
            // This blocking load runs on the IO dispatcher because routeDocument is private and is
            // reached only from routeAsync's withContext block.
            val theDocument = VaultDocuments.loadFirstReadableDocument(
                inDeepLinkInfo.uriInfo,
                vault,
                DocViewerApp.currentActivity!!
            )
            // The loaded object is handed on even if loading failed; buildDocumentRoute inspects
            // its status and chooses the error route itself.
            return buildDocumentRoute(inDeepLinkInfo, vault, station, theDocument)
        }

        /**
         * Entry point: resolves the navigation target for the deep link on a coroutine dispatcher.
         */
        suspend fun routeAsync(
            inDeepLinkInfo: DeepLinkInfo,
            vault: Vault,
            station: Station
        ): NavigationInformation = withContext(Dispatchers.IO) {
            // Because this when is the block's result, it must cover every LinkType, so adding a
            // LinkType value will not compile until it gets a branch here.
            when (inDeepLinkInfo.linkType) {
                LinkType.Document -> routeDocument(inDeepLinkInfo, vault, station)
                LinkType.DocumentListing -> buildDocumentListRoute(inDeepLinkInfo, vault, station)
            }
        }

        /**
         * Builds a navigation route that opens the document list screen for a
         * listing-type deep link.
         */
        fun buildDocumentListRoute(
            inDeepLinkInfo: DeepLinkInfo,
            vault: Vault,
            station: Station
        ): NavigationInformation {
            // A listing link carries no error text or title, only the category list to open.
            val destination = DocListNavigationInformation(
                null,
                null,
                true,
                inDeepLinkInfo.categoryList,
                LinkType.DocumentListing
            )
            return NavigationInformation(
                NavigationDestination.Doclist,
                vault,
                station,
                DocViewerApp.currentActivity!!,
                destination
            )
        }

        /**
         * Builds the final navigation destination for a single document:
         * - video rendition → [NavigationDestination.VideoViewer]
         * - other/no rendition → [NavigationDestination.PDFViewer]
         * - error → [NavigationDestination.Doclist] with an error message
         */
        fun buildDocumentRoute(
            inDeepLinkInfo: DeepLinkInfo,
            vault: Vault,
            station: Station,
            theDocument: VaultDocInformationObject
        ): NavigationInformation {
            // The document counts as readable only when an object was loaded and its URI status is
            // NoError.
            val documentReadable = theDocument.document != null &&
                    theDocument.uriInfo?.error == DocumentStatus.NoError
            // Both the parse result on the link and the load result must be error-free to open a
            // viewer. Any other combination falls through to the document list.
            if (inDeepLinkInfo.error == DeepLinkError.NoError && documentReadable) {
                // The rendition type decides the viewer. Only the exact string
                // "video_rendition__v" selects video, and a null rendition goes to PDF.
                val rendition = theDocument.document?.renditionType

                // Route to either the video viewer or the PDF viewer depending on rendition type
                if (rendition != null && rendition == "video_rendition__v") {
                    // Video Player
                    val viewerInformation = ViewerNavigationInformation(
                        theDocument.document!!,
                        inDeepLinkInfo.uriInfo,
                        inDeepLinkInfo.uriInfo.timeStr,
                        "0",
                        true,
                        EventAttributes.DEEP_LINK
                    )
                    // The video route passes the link's time string as the start position and "0"
                    // where the PDF route passes a page number.
                    return NavigationInformation(
                        NavigationDestination.VideoViewer,
                        vault,
                        station,
                        DocViewerApp.context,
                        null,
                        viewerInformation
                    )
                }

                // PDF viewer
                val viewerInformation = ViewerNavigationInformation(
                    theDocument.document!!,
                    inDeepLinkInfo.uriInfo,
                    "0",
                    inDeepLinkInfo.uriInfo.pageNumber,
                    true,
                    EventAttributes.DEEP_LINK
                )
                // The PDF route mirrors the video one with the arguments swapped: time "0" and the
                // link's page number.
                return NavigationInformation(
                    NavigationDestination.PDFViewer,
                    vault,
                    station,
                    DocViewerApp.context,
                    null,
                    viewerInformation
                )
            }

            // The error is computed again from both the document and the link. If it comes back
            // NoError, message and title stay null and the list opens with no error shown.
            val error = DeepLinkParser.checkDocumentError(theDocument, inDeepLinkInfo)
            val hasError = error != DeepLinkError.NoError
            val errorMessage = if (hasError) DeepLinkParser.getErrorMessage(inDeepLinkInfo, error) else null
            // The title string is looked up only when there is an error to report.
            val errorTitle = if (hasError) DocViewerApp.currentActivity!!.getString(R.string.deep_link_error_title) else null

            val destination = DocListNavigationInformation(
                errorMessage,
                errorTitle,
                hasError,
                null,
                LinkType.Document
            )
            // Unlike the viewer routes, which pass DocViewerApp.context, the list route uses the
            // current activity.
            return NavigationInformation(
                NavigationDestination.Doclist,
                vault,
                station,
                DocViewerApp.currentActivity!!,
                destination
            )
        }
    }
}
