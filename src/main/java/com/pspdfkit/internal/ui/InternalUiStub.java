/*
 * Declares an empty abstract class that has no members at all.
 */
package com.pspdfkit.internal.ui;

public abstract class InternalUiStub {
}
