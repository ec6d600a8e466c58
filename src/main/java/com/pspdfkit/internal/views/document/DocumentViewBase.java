/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.pspdfkit.internal.views.document;

public abstract class DocumentViewBase {
}
