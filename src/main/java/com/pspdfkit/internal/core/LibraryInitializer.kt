/*
 * Loads the named native library through NativeLibraryLoader, passing the context and a fixed
 * string.
 */
package com.pspdfkit.internal.core

import android.content.Context
import nativeloader.NativeLibraryLoader

internal object LibraryInitializer {

    fun loadLibrary(context: Context?, libraryName: String) {
        NativeLibraryLoader.load(context, libraryName, "2024.7.0")
    }
}
