/*
 * Declares an abstract class without members; a subclass inherits only Object's behaviour.
 */
package com.pspdfkit.internal.utilities;

public abstract class PlaceholderBaseSix {}
