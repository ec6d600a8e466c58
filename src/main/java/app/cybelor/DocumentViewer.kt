/*
 * Shows the current document in a full-size Android fragment, choosing the video viewer when the
 * state has video arguments and the PDF viewer otherwise.
 */
package app.cybelor

import android.os.Bundle
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.fragment.compose.AndroidFragment
import app.documents.DocumentViewerUiState
import com.velmeria.vault.station_manager.pdfViewerScene.PDFViewer
import com.velmeria.vault.station_manager.videoViewerScene.VideoViewerFragment

@Composable
fun DocumentViewer(viewerState: DocumentViewerUiState) {
    // Keying on the document id drops and recreates the hosted fragment whenever the id changes,
    // so the new document's arguments reach a fresh fragment.
    key(viewerState.arguments?.vaultObject?.documentId) {
        // Null arguments fall back to an empty Bundle.
        val args = viewerState.arguments?.toBundle() ?: Bundle()
        if (viewerState.hasVideoArguments) {
            AndroidFragment<VideoViewerFragment>(
                modifier = Modifier.fillMaxSize(),
                arguments = args
            )
        } else {
            AndroidFragment<PDFViewer>(
                modifier = Modifier.fillMaxSize(),
                arguments = args
            )
        }
    }
}
