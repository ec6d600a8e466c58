/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.pspdfkit.internal.instant.document;

public abstract class DocumentBase {
}
