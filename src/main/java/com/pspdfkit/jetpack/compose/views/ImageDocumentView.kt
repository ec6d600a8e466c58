package com.pspdfkit.jetpack.compose.views

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import com.pspdfkit.R
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.document.ImageDocumentLoader
import com.pspdfkit.internal.jetpack.compose.ComposePdfFragment
import com.pspdfkit.jetpack.compose.interactors.DocumentManager
import com.pspdfkit.jetpack.compose.interactors.DocumentState
import com.pspdfkit.jetpack.compose.interactors.getDefaultDocumentManager
import com.pspdfkit.jetpack.compose.interactors.rememberImageDocumentState
import com.pspdfkit.jetpack.compose.utilities.ExperimentalPSPDFKitApi
import com.pspdfkit.jetpack.compose.utilities.NonFragmentActivityException

/**
 * Displays an image pointed to by the given [imageUri] using the default image document
 * activity configuration.
 *
 * @param imageUri Uri that points to the image file that will be displayed.
 * @param modifier Modifier for this composable.
 * @param manager [DocumentManager] which will receive events from the loaded document.
 * > This composable must be located in a UI branch whose context is an Activity that
 *  extends from androidx.fragment.app.FragmentActivity.
 */
@Composable
@ExperimentalPSPDFKitApi
public fun ImageDocumentView(
    imageUri: Uri,
    modifier: Modifier = Modifier,
    manager: DocumentManager = getDefaultDocumentManager(),
) {
    val context = LocalContext.current
    val configuration = PdfActivityConfiguration.Builder(context)
        .build()
    // Image-specific settings are derived from a default configuration built for this context.
    val activityConfiguration = ImageDocumentLoader.getDefaultImageDocumentActivityConfiguration(configuration)
    val documentState = rememberImageDocumentState(imageUri, activityConfiguration)

    ImageDocumentView(documentState, modifier, manager)
}

/**
 * Display the document inside of a [FragmentActivity].
 *
 * @param documentState State object that represents props of the document view.
 * @param modifier Modifier for this composable.
 * @param manager [DocumentManager] which will receive events from the loaded document.
 * @throws NonFragmentActivityException if the current context is not a [FragmentActivity].
 */
@ExperimentalPSPDFKitApi
@Composable
public fun ImageDocumentView(
    documentState: DocumentState,
    modifier: Modifier = Modifier,
    manager: DocumentManager = getDefaultDocumentManager(),
) {
    val context = LocalContext.current
    // The check runs before any view is created, so a non-FragmentActivity context throws instead
    // of showing an empty container.
    val activity = context as? FragmentActivity ?: throw NonFragmentActivityException()

    AndroidView(
        modifier = modifier,
        factory = {
            FragmentContainerView(it).also { frameLayout ->
                frameLayout.id = R.id.pspdf__compose_fragment_container
            }
        },
    )

    // Keyed on the fragment, so listeners are registered and the transaction is committed again
    // whenever documentState supplies a different fragment.
    LaunchedEffect(documentState.fragment) {
        // The cast runs inside runCatching, so a fragment that is not a ComposePdfFragment skips
        // listener registration and the document connection without throwing, yet still gets added
        // below.
        runCatching {
            (documentState.fragment as ComposePdfFragment).let {
                it.addDocumentListener(manager.documentListener)
                it.addAnnotationListener(manager.annotationListener)

                documentState.setDocumentConnection(it)
            }
        }
        // Replace swaps out whatever fragment already sits in the container, so a new fragment
        // from documentState supersedes the previous one.
        activity.supportFragmentManager.beginTransaction()
            .replace(
                R.id.pspdf__compose_fragment_container,
                documentState.fragment,
            )
            .commit()
    }
}
