/*
 * Declares an abstract class with no members, so it can only be extended.
 */
package com.pspdfkit.internal.utilities;

public abstract class PlaceholderBaseFour {}
