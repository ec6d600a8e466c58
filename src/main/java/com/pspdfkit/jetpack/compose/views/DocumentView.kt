package com.pspdfkit.jetpack.compose.views

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import com.pspdfkit.R
import com.pspdfkit.internal.jetpack.compose.ComposePdfFragment
import com.pspdfkit.jetpack.compose.interactors.DocumentManager
import com.pspdfkit.jetpack.compose.interactors.DocumentState
import com.pspdfkit.jetpack.compose.interactors.getDefaultDocumentManager
import com.pspdfkit.jetpack.compose.interactors.rememberDocumentState
import com.pspdfkit.jetpack.compose.utilities.ExperimentalPSPDFKitApi
import com.pspdfkit.jetpack.compose.utilities.NonFragmentActivityException

/**Composable function that displays a document view.

@param[documentUri] The URI of the document to be displayed.
@param[modifier] Modifier to be applied to the document view.
@param[manager] DocumentManager instance for managing the document view.*/
@Composable
@ExperimentalPSPDFKitApi
fun DocumentView(
    documentUri: Uri,
    modifier: Modifier = Modifier,
    manager: DocumentManager = getDefaultDocumentManager(),
) {
    // Builds the state from the URI and hands it to the state-based overload, so both entry points
    // attach listeners and host the fragment the same way.
    val state: DocumentState = rememberDocumentState(documentUri)
    DocumentView(state, modifier, manager)
}

/**Creates a composable view for a PDF document.

@param documentState The document state.
@param modifier The modifier for the view.
@param documentManager The document manager.*/
@Composable
@ExperimentalPSPDFKitApi
fun DocumentView(
    documentState: DocumentState,
    modifier: Modifier = Modifier,
    documentManager: DocumentManager = getDefaultDocumentManager(),
) {
    // The hosting context must be a FragmentActivity to host the PDF fragment.
    val context = LocalContext.current
    // Fails before the container view is created, so nothing is added to the layout when the
    // context is not a FragmentActivity.
    val activity: FragmentActivity =
        context as? FragmentActivity ?: throw NonFragmentActivityException()

    /**Adds an Android View to the Compose Layout Hierarchy.*/
    AndroidView(
        factory = { context: Context ->
            FragmentContainerView(context).apply {
                // Use the container id targeted by the fragment transaction below.
                id = R.id.pspdf__compose_fragment_container
            }
        },
        modifier = modifier,
    )

    /**Allows for safely launching coroutines within the compose lifecycle.*/
    LaunchedEffect(documentState.fragment) {
        // If the fragment is not a ComposePdfFragment, the cast fails and no listeners or
        // connection are set, but the fragment is still committed below. The effect reruns
        // whenever documentState.fragment changes to a new instance.
        runCatching {
            val fragment = documentState.fragment as ComposePdfFragment

            // Add the listeners to the fragment to be tracked by the compose manager.
            fragment.addDocumentListener(documentManager.documentListener)
            fragment.addAnnotationListener(documentManager.annotationListener)
            fragment.addUiListener(documentManager.uiListener)

            // Track the fragment as a connection.
            documentState.documentConnection = fragment
        }

        /**Replace the fragment in the container.*/
        activity.supportFragmentManager
            .beginTransaction()
            .replace(R.id.pspdf__compose_fragment_container, documentState.fragment)
            .commit()
    }
}
