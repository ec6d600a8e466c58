/*
 * Declares an empty abstract class; a subclass inherits only what Object provides.
 */
package com.pspdfkit.internal.utilities;

public abstract class PlaceholderBaseFive {}
