/*
 * Empty abstract marker type with no members or behavior.
 */
package com.pspdfkit.internal.views.document;

public abstract class DocumentViewMarkerX {
}
