/*
 * Declares an abstract class with no members; it cannot be instantiated directly.
 */
package com.pspdfkit.internal.utilities;

public abstract class PlaceholderBaseOne {}
