/*
 * Declares an empty abstract class that only serves as a supertype, adding no behaviour.
 */
package com.pspdfkit.internal.utilities;

public abstract class PlaceholderBaseSeven {}
