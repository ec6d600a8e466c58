/*
 * Casts a PdfDocument to DocumentModel and throws ClassCastException when it isn't one.
 */
package com.pspdfkit.internal.utilities

import com.pspdfkit.document.PdfDocument
import com.pspdfkit.internal.model.DocumentModel

internal val PdfDocument.asDocumentModel: DocumentModel
  get() = this as DocumentModel
