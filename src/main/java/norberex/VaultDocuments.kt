package norberex

import android.content.Context
import app.cache.VaultDocumentCache
import app.cache2.VaultDocument
import app.cache2.FileInputStreamResult
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.DocViewerApp

internal abstract class VaultDocuments {
	internal companion object {

		/**
		 * Orders Vault documents by ascending versionId.
		 *
		 *  @param versionOne VaultDocument
		 *  @param versionTwo VaultDocument
		 *  @return a negative value if versionOne < versionTwo,
		 *  0 if versionOne == versionTwo,
		 *  a positive value if versionOne > versionTwo.
		 */
		class DocumentComparator : Comparator<VaultDocument> {

			/**
			 * Orders by versionId alone, so documents with equal versionId compare as 0 whatever
			 * their major or minor versions.
			 */
			override fun compare(a: VaultDocument, b: VaultDocument): Int {
				return compareValues(
					a.versionId,
					b.versionId
				)
			}
		}

		/**
		 * Search matchingDocumentsList for the document specified in uriInfo.
		 * If uriInfo specifies major and minor version, only the entries of matchingDocumentsList
		 * that exactly match the major and minor version are kept. Otherwise, if the list holds
		 * entries with different major or minor versions, uriInfo.error is set to
		 * DocumentStatus.DuplicateFilesAgnosticID and no document is returned.
		 * The first remaining entry is returned.
		 *
		 * @param matchingDocumentsList List<VaultDocument>
		 * @param uriInfo VaultURIInfo
		 * @return VaultDocument or null if no suitable document is found.
		 */
		fun findMatchingDocument(
			matchingDocumentsList: List<VaultDocument>,
			uriInfo: VaultURIInfo
		): VaultDocument? {
			var documentList = matchingDocumentsList

			// A negative major or minor counts as not given, so both must be given before
			// filtering by version; no exact match returns null.
			if (0 <= uriInfo.minor && 0 <= uriInfo.major) {
				// search through the list to find the document with the same major and minor versions
				// as set in uriInfo.
				documentList = documentList.filter { document ->
					document.majorVersion == uriInfo.major && document.minorVersion == uriInfo.minor
				}

			}
			else if (1 < documentList.size) {
				// check that all entries refer to the same version. Entries with the same major
				// and minor version are handled below by taking the first item in the list.

				// search through the list to find elements having the same major and minor version
				// as the first document in the list.
				val filteredList = documentList.filter { document ->
					document.minorVersion == documentList[0].minorVersion &&
						document.majorVersion == documentList[0].majorVersion
				}

				// Mixed versions under one id are treated as ambiguous: the error is recorded on
				// uriInfo and null is returned.
				if (filteredList.size != documentList.size) {
					uriInfo.error = DocumentStatus.DuplicateFilesAgnosticID
					documentList = emptyList()
				}
			}

			if (null == documentList || documentList.isEmpty()) {
				return null
			}

			// sortedWith returns a sorted copy; the first element of documentList is returned.
			if (null != documentList)
			{ documentList = documentList.sortedWith(DocumentComparator()) }

			return documentList[0]
		}

		/**
		 * Every failure returns a result with a null document and the same uriInfo, so callers
		 * read uriInfo.error for the reason. Only the mixed-version and unreadable cases set it; a
		 * fetch error or empty fetch leaves it unchanged.
		 */
		suspend fun loadFirstReadableDocument(
			uriInfo: VaultURIInfo?,
			vault: Vault,
			context: Context
		): VaultDocInformationObject {

			var foundDocument: VaultDocument?

			if (null == uriInfo) {
				return VaultDocInformationObject(null, uriInfo)
			}

			val fileID: Int = uriInfo.documentID

			val cache = VaultDocumentCache.createJsonCache(vault, context)
			val ids = ArrayList<Int>()
			ids.add(fileID)
			// Fetches by the single documentID; the result can hold several versions of that
			// document.
			val result = cache.fetchDocumentsByIds(ids)
			if (null != result.error) {
				return VaultDocInformationObject(null, uriInfo)
			}

			val fetchedDocuments = result.entries
			if (null == fetchedDocuments || fetchedDocuments.isEmpty()) {
				return VaultDocInformationObject(null, uriInfo)
			}

			// The fetched entries may hold several versions of the selected document.

			foundDocument = findMatchingDocument(fetchedDocuments.toList(), uriInfo)

			if (null == foundDocument) {
				return VaultDocInformationObject(null, uriInfo)
			}

			// Check that the found document can be opened before returning it.

			val streamResult: FileInputStreamResult =
				foundDocument.openInputStream(
					vault,
					DocViewerApp.context
				)

			// A document is returned only if a stream could be opened for it; otherwise it is
			// dropped and marked Unreadable.
			if (null == streamResult.inputStream) {
				foundDocument = null
				uriInfo.error = DocumentStatus.Unreadable
			}
			streamResult.inputStream?.close()

			return VaultDocInformationObject(foundDocument, uriInfo)
		}
	}
}
