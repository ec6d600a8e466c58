/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pspdfkit.internal.views.page.handler;

public abstract class PageHandlerBase {
}
