/*
 * Provides a MutableInteractionSource that drops every interaction, so components using it never
 * observe press, focus or hover events.
 */
package app.common

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

// Interaction source that ignores every interaction and never emits any.
class NoOpInteractionSource: MutableInteractionSource {
    override val interactions: Flow<Interaction> = emptyFlow()
    override suspend fun emit(interaction: Interaction) {

    }

    /**
     * Reports success even though the interaction is discarded.
     */
    override fun tryEmit(interaction: Interaction): Boolean {
        return true
    }
}
