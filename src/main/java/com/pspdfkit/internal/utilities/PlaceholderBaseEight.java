/*
 * Declares an empty abstract class: it cannot be instantiated, only subclassed, adding nothing.
 */
package com.pspdfkit.internal.utilities;

public abstract class PlaceholderBaseEight {}
