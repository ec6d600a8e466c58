/*
 * A DocumentConnection whose methods ignore their arguments and do nothing, so calls made through
 * it have no effect.
 */
package com.pspdfkit.internal.jetpack.compose

import com.pspdfkit.annotations.Annotation
import com.pspdfkit.jetpack.compose.interactors.DocumentConnection

internal class EmptyDocumentConnection : DocumentConnection {
    override fun addAnnotationToPage(annotation: Annotation, selectImmediately: Boolean) {
        // no-op
    }

    override fun setPageIndex(pageIndex: Int) {
        // no-op
    }
}
