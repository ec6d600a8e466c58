/*
 * Declares an empty abstract class: it cannot be instantiated itself, only extended.
 */
package com.pspdfkit.internal.utilities;

public abstract class PlaceholderBaseThree {}
