/*
 * A function object that builds a new view-model factory around the given creation function on
 * every call.
 */
package app.ui.support

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.common.SMViewModelFactory
import com.velmeria.vault.station_manager.objects.AppDependencies

class  ViewModelFactoryCopyLambda(
    private val factoryProvider: (SavedStateHandle, AppDependencies) -> ViewModel
) : () -> ViewModelProvider.Factory {
    /**
     * No factory instance is kept between calls.
     */
    override fun invoke(): ViewModelProvider.Factory = SMViewModelFactory(factoryProvider)
}
