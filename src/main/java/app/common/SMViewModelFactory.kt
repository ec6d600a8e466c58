/*
 * Wraps a lambda as a ViewModelProvider.Factory. Each create call builds a SavedStateHandle from
 * the creation extras and passes it to the lambda, with AppGlobals supplied as the
 * AppDependencies.
 */
package app.common

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.AppGlobals

class SMViewModelFactory(
    private val create: (SavedStateHandle, AppDependencies) -> ViewModel
) : ViewModelProvider.Factory {
    override fun <VM : ViewModel> create(modelClass: Class<VM>, extras: CreationExtras): VM {
        val savedStateHandle = extras.createSavedStateHandle()
        // modelClass is ignored and the cast is unchecked, so the lambda alone decides which
        // ViewModel comes back.
        @Suppress("UNCHECKED_CAST")
        return create.invoke(savedStateHandle, AppGlobals) as VM
    }
}
