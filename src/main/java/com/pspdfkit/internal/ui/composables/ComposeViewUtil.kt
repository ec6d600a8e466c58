/*
 * Builds a ComposeView whose composition is disposed when its view tree's lifecycle owner is
 * destroyed, with the given composable (empty by default) as its content.
 */
package com.pspdfkit.internal.ui.composables

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

fun createComposeView(
    context: Context,
    content: @Composable () -> Unit = {}
): ComposeView {
    val composeView = ComposeView(context)
    composeView.setViewCompositionStrategy(
        ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
    )
    composeView.setContent { content() }
    return composeView
}
