/*
 * A function object that wraps the given view-model creation function in a fresh factory on each
 * call.
 */
package app.ui.support

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.common.SMViewModelFactory
import com.velmeria.vault.station_manager.objects.AppDependencies

class ViewModelFactoryLambda(
    private val factoryProvider: (SavedStateHandle, AppDependencies) -> ViewModel
) : () -> ViewModelProvider.Factory {
    /**
     * Each invocation yields a separate factory instance.
     */
    override fun invoke(): ViewModelProvider.Factory = SMViewModelFactory(factoryProvider)
}
