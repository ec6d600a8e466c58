/*
 * Turns a deep-link URI into DeepLinkInfo and maps its error to text the user can act on.
 * resolveLink is the entry point: it calls parseDeepLink and swaps the result for a not-logged-in
 * record when the current vault, previous vault or station is missing. It then asks
 * getErrorMessage for the dialog text. parseDeepLink recognizes two URI prefixes and hands
 * parameter parsing and link building to DeepLinkFactory. checkDocumentError classifies a failed
 * document lookup from its status. All message text comes from string resources through the
 * application instance.
 */
package app.cache

import android.content.Context
import android.net.Uri
import android.net.UrlQuerySanitizer
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.AppGlobals
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.VaultStorage
import norberex.DocumentStatus
import norberex.VaultDocInformationObject
import norberex.VaultURIInfo
import java.util.Locale

abstract class DeepLinkParser {

    companion object {

        fun checkDocumentError(theDocument: VaultDocInformationObject, inDeepLinkInfo: DeepLinkInfo): DeepLinkError {
            // Example outcomes: a duplicate-ID status gives MultipleVersionsOfDoc; an Unreadable
            // status gives DocIDNotOnDevice; any other status gives DocNotFound only when the link
            // has no earlier error and major is 0 or more. Otherwise the result stays
            // DocIDNotOnDevice.
            var returnValue = DeepLinkError.DocIDNotOnDevice

            if (theDocument.uriInfo?.error == DocumentStatus.DuplicateFilesAgnosticID) {
                returnValue = DeepLinkError.MultipleVersionsOfDoc
            } else if (theDocument.uriInfo?.error != DocumentStatus.Unreadable) {
                if (inDeepLinkInfo.error == DeepLinkError.NoError && theDocument.uriInfo!!.major >= 0) {
                    returnValue = DeepLinkError.DocNotFound
                }
            }
            return returnValue
        }

        /**
         * Link info for a link that can't be opened because nobody is signed in to a vault and
         * station.
         */
        fun notLoggedInLinkInfo(): DeepLinkInfo = DeepLinkInfo(
            -1, null, VaultURIInfo("", "", -1, -1, -1, "0"),
            DeepLinkError.NotLoggedIn, null, LinkType.Document
        )

        fun parseDeepLink(vault: Vault?, URI: String): DeepLinkInfo? {
            var deepLink: DeepLinkInfo? = null
            // A lowercased copy lets prefixes and integer parameter names match in any case; the
            // prefix checks below lowercase URI again.
            val deepLinkLower = URI.lowercase(Locale.getDefault())
            val lowerQuery = UrlQuerySanitizer(deepLinkLower)

            // vaultstationmanager://open-document?docid=<Doc ID>&vaultid=<Vault ID>&major=<value>&minor=<value>

            // vaultstationmanager://open-document? for doc
            if (URI.lowercase(Locale.getDefault()).startsWith("vaultstationmanager://open-document?") && lowerQuery.parameterList!!.size > 0) {

                // Grab all the pieces.
                val vaultID: Int = DeepLinkFactory.getIntParameter(lowerQuery, UrlParam.vaultid.toString()) ?: -1
                // A parameter that getIntParameter can't supply becomes -1; buildLink receives
                // these -1 values along with the raw URI.
                val docID: Int = DeepLinkFactory.getIntParameter(lowerQuery, UrlParam.docid.toString()) ?: -1
                val major: Int = DeepLinkFactory.getIntParameter(lowerQuery, UrlParam.major.toString()) ?: -1
                val minor: Int = DeepLinkFactory.getIntParameter(lowerQuery, UrlParam.minor.toString()) ?: -1

                // Time and page are read from the original URI, not the lowercased one, so their
                // text keeps its case; each defaults to "0" when absent.
                val timeNumberStr: String = UrlQuerySanitizer(URI).getValue(UrlParam.time.toString()) ?: "0"
                val pageNumberStr: String = UrlQuerySanitizer(URI).getValue(UrlParam.page.toString()) ?: "0"

                deepLink = DeepLinkFactory.buildLink(
                    URI, vault, vaultID, docID, major,
                    minor, pageNumberStr, timeNumberStr
                )
            }

            // vaultstationmanager://open-document-listing? for doc listing
            if (URI.lowercase(Locale.getDefault()).startsWith("vaultstationmanager://open-document-listing?")) {
                // The two prefixes differ right after "open-document" ('?' against '-'), so at
                // most one branch matches. The listing branch has no parameter-count check and
                // passes -1 ids, "0" page and time, and categories parsed from the original URI.
                val vaultID: Int = DeepLinkFactory.getIntParameter(lowerQuery, UrlParam.vaultid.toString()) ?: -1

                deepLink = DeepLinkFactory.buildLink(
                    URI, vault, vaultID, -1, -1,
                    -1, "0", "0",
                    DeepLinkFactory.parseCategories(URI), LinkType.DocumentListing
                )
            }
            // Any other scheme or path returns null.
            return deepLink
        }

        /**
         * Returns (info, title, message). Null data or an unrecognized link gives three nulls. For
         * a recognized link the title is the app name and the message is empty when the error is
         * NoError.
         */
        fun resolveLink(currentVault: Vault?, previousVault: Vault?, currentStation: Station?, data: Uri?, context: Context): Triple<DeepLinkInfo?, String?, String?> {
            var linkInformation: DeepLinkInfo? = null
            var dialogMessageStr: String? = null
            var dialogTitleStr: String? = null

            data?.let {
                linkInformation = parseDeepLink(currentVault, it.toString())

                // Without both vaults and a station the link can't be opened
                if (linkInformation != null && (previousVault == null || currentVault == null || currentStation == null)) {
                    linkInformation = notLoggedInLinkInfo()
                }
                linkInformation?.let { info ->
                    dialogMessageStr = getErrorMessage(info, info.error)
                    dialogTitleStr = context.getString(R.string.app_name)
                }
            }
            return Triple(linkInformation, dialogTitleStr, dialogMessageStr)
        }

        /**
         * This function gets the error message information so the user knows how to resolve the problem.
         *
         * @param[theLinkInformation] Information about the link that caused the problem.
         * @param[inError] The error that occurred.
         * @param[pageNumber] The wrong page number if a page number error occurred.
         * @param[theMaxPageNumber] The page count if a page number error occurred.
         * @param[timeNumberStr] The wrong time number if a time number error occurred.
         * @param[theWrongTimeNumber] The time value shown if a time number error occurred.
         * @param[invalidCategory] The wrong category if a category error occurred.
         * @param[theCategoryCount] The max category count if a max category count error occurred.
         * @return A string with the information about how to correct the problem.
         */
        fun getErrorMessage(
                theLinkInformation : DeepLinkInfo?,
                inError : DeepLinkError,
                pageNumber: String = "0",
                theMaxPageNumber: Int = 0,
                timeNumberStr: String = "0",
                theWrongTimeNumber: Long = 0L,
                invalidCategory: String = "",
                theCategoryCount: Int = -1
        ) : String {
            // The when is used as a value over an enum, so it must cover every DeepLinkError
            // constant; a new constant won't compile until a branch is added here.
            return  when (inError) {
                DeepLinkError.NoError -> ""

                DeepLinkError.NotLoggedIn -> DocViewerApp.applicationInstance.getString(R.string.STORM_S_USER_NOT_LOGGED_IN)

                DeepLinkError.NoVaultId -> DocViewerApp.applicationInstance.getString(R.string.DL_URL_MISSING_VAULT_ID)

                DeepLinkError.IncorrectVault -> {
                    // Both vault ids may be null; the link's id comes from the parsed info, and
                    // the expected id is loaded from VaultStorage on each call.
                    val linkInformationVaultId = theLinkInformation?.vaultId
                    // The expected vault is the stored current vault, and may be null.
                    val storedVaultId =
                        VaultStorage.loadVault(DocViewerApp.applicationInstance)?.id
                    DocViewerApp.applicationInstance.getString(
                        R.string.DL_VAULTID_MISMATCH,
                        linkInformationVaultId,
                        storedVaultId,
                    )
                }

                DeepLinkError.NoDocID -> DocViewerApp.applicationInstance.getString(R.string.DL_MISSING_DOCID)

                DeepLinkError.DocIDNotOnDevice -> {
                    // The document ID comes from the link's URI info and is null when no link
                    // information was passed.
                    val documentId = theLinkInformation?.uriInfo?.documentID

                    DocViewerApp.applicationInstance.getString(R.string.DL_DOCUMENT_ID_NOT_VALID, documentId)
                }

                DeepLinkError.MinorMissing -> DocViewerApp.applicationInstance.getString(R.string.DL_MISSING_MINOR_NUMBER)

                DeepLinkError.MajorMissing -> DocViewerApp.applicationInstance.getString(R.string.DL_MISSING_MAJOR_NUMBER)

                DeepLinkError.MultipleVersionsOfDoc -> {
                    val documentId = theLinkInformation?.uriInfo?.documentID

                    DocViewerApp.applicationInstance.getString(R.string.DL_MULTIPLE_DOCS_FOUND, documentId)
                }

                DeepLinkError.DocNotFound -> {
                    val documentId = theLinkInformation?.uriInfo?.documentID
                    // Major and minor are shown with the ID so the user can see which version was
                    // asked for.
                    val major = theLinkInformation?.uriInfo?.major
                    val minor = theLinkInformation?.uriInfo?.minor

                    DocViewerApp.applicationInstance.getString(R.string.DL_DOCUMENT_NOT_FOUND, documentId, major, minor)
                }

                // Here pageNumber must hold an integer string, since toInt() throws otherwise.
                // InvalidPageNumber below passes the text as it is.
                DeepLinkError.PageNumberTooBig  -> DocViewerApp.applicationInstance.getString(R.string.DL_PAGENUMBER_OUTOFRANGE, pageNumber.toInt(), theMaxPageNumber)
                DeepLinkError.InvalidPageNumber -> DocViewerApp.applicationInstance.getString(R.string.DL_PAGENUMBER_EXCEEDS_PAGECOUNT, pageNumber)
                DeepLinkError.NegativeTimeNumber -> DocViewerApp.applicationInstance.getString(R.string.DL_TIMENUMBER_EXCEEDS_VIDEODURATION, timeNumberStr)
                // timeNumberStr is the raw text from the link, and theWrongTimeNumber is the
                // numeric value shown next to it.
                DeepLinkError.InvalidTimeNumber -> DocViewerApp.applicationInstance.getString(R.string.DL_TIMENUMBER_INVALID, timeNumberStr, theWrongTimeNumber)
                DeepLinkError.InvalidCategory -> DocViewerApp.applicationInstance.getString(R.string.DL_APPLY_CATEGORY, invalidCategory)
                // theCategoryCount defaults to -1, which is what the message shows if the caller
                // gives no count.
                DeepLinkError.MaxCategoriesExceeded -> DocViewerApp.applicationInstance.getString(R.string.DL_MAX_CATEGORIES_WARNING, theCategoryCount)
                DeepLinkError.CategoriesNotAvailable -> DocViewerApp.applicationInstance.getString(R.string.DL_APPLY_CATEGORY_ERROR)
            }
        }
    }
}
