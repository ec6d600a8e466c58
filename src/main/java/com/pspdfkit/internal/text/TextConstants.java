/*
 * Declares an empty abstract class with no members.
 */
package com.pspdfkit.internal.text;

public abstract class TextConstants {
}
