/*
 * Holds a single static method whose body does nothing.
 */
package com.pspdfkit.internal.ui;

public abstract class UiUtils {
    public static void noOp() {
    }
}
