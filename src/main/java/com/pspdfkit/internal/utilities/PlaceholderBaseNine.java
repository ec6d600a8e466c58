/*
 * Declares an empty abstract class: subclasses get no fields, methods or constructors beyond
 * defaults.
 */
package com.pspdfkit.internal.utilities;

public abstract class PlaceholderBaseNine {}
