/*
 * Takes document IDs from an Rx stream and downloads each one on the IO dispatcher inside the
 * document list's coroutine scope. A null result, or one with an error message, opens an error
 * dialog; a successful download leads to no further action here.
 */
package com.velmeria.vault.station_manager.documentListScene

import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.DocumentDownloader
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class VaultQueryConsumer(val documentList: VaultDocumentList) :
        Consumer<String> {
    override fun accept(documentId: String) {
        // The vault is read before the launch, so a later change of vault does not affect this
        // download.
        val currentVault = documentList.viewModel.getCurrentVault()
        documentList.launch {
            val downloadedDocument =
                withContext(Dispatchers.IO) {
                    DocumentDownloader.fetchDownloadResult(
                        documentId,
                        currentVault,
                        documentList.applicationContext
                    )
                }

            if (downloadedDocument == null || downloadedDocument.errorMessage != null) {
                val errorTitle = documentList.getString(R.string.download_error_alert_title)
                // The dialog opens when the result is null or carries an errorMessage; the message
                // is null when the result is null.
                documentList.onErrorDialog(errorTitle, downloadedDocument?.errorMessage)
            }
        }
    }
}
