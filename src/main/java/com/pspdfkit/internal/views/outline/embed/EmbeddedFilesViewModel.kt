/*
 * Keeps the embedded-files tab state in one StateFlow that the composable collects. Loading runs
 * in viewModelScope and replaces only the file list. Theme updates replace only the theme, so
 * neither overwrites the other's field.
 */
package com.pspdfkit.internal.views.outline.embed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.pspdfkit.document.files.EmbeddedFilesProvider
import com.pspdfkit.internal.configuration.theming.OutlineViewStyle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EmbeddedFilesViewModel : ViewModel() {
    private val _stateFlow = MutableStateFlow(EmbeddedFilesState())
    val stateFlow: StateFlow<EmbeddedFilesState> = _stateFlow.asStateFlow()

    fun loadEmbeddedFiles(
        provider: EmbeddedFilesProvider?,
        includeFileAnnotation: Boolean,
    ) {
        viewModelScope.launch {
            val files = provider?.getEmbeddedFiles(includeFileAnnotation)

            // update applies the copy atomically, so a theme change made while this load is
            // running is kept.
            _stateFlow.update {
                it.copy(
                    embeddedFiles = files,
                )
            }
        }
    }

    fun updateThemeConfiguration(themeConfiguration: OutlineViewStyle?) {
        _stateFlow.update {
            it.copy(
                themeConfiguration = themeConfiguration,
            )
        }
    }

    companion object {
        /**
         * Ignores modelClass and extras and always builds a new EmbeddedFilesViewModel. The
         * unchecked cast holds only while it is requested for that class, as EmbeddedFilesListView
         * does.
         */
        val factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(
                modelClass: Class<T>,
                extras: CreationExtras,
            ) = EmbeddedFilesViewModel() as T
        }
    }
}
