/*
 * Bundles the toolbar color sets, each built lazily on first access and then cached.
 */
package com.pspdfkit.internal.configuration.theming

import android.content.Context

internal class ToolbarThemes(private val context: Context) {

    val mainToolbar: MainToolbarColors by lazy { MainToolbarColors(context) }
    val contextualToolbar: ContextualToolbarColors by lazy { ContextualToolbarColors(context) }
}
