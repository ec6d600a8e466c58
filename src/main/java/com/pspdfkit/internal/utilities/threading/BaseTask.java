/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.pspdfkit.internal.utilities.threading;

public abstract class BaseTask {}
