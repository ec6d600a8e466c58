/*
 * Collects failed documents, separate rendition and fatal errors, and a cancellation flag
 * defaulting to false.
 */
package app.station.state

import app.cache2.VaultDocument
import app.response.VaultError

data class DownloadDocumentsResponse(val failedDocuments : ArrayList<VaultDocument>, val failedRenditionsDownloadError: VaultError?, val fatalError: VaultError?, val isCancelled : Boolean = false)
