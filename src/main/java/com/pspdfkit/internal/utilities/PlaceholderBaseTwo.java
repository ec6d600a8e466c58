/*
 * Declares an abstract class with no members, usable only as a supertype.
 */
package com.pspdfkit.internal.utilities;

public abstract class PlaceholderBaseTwo {}
