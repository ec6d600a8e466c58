package viewmodel

import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import app.common.SMViewModelFactory
import com.velmeria.vault.station_manager.objects.AppDependencies

/**
 * A view model of the owner's store (the fragment itself by default), built by create from the
 * SavedStateHandle and AppGlobals the first time it is read.
 */
@MainThread
inline fun <reified VM : ViewModel> Fragment.appViewModels(
    noinline ownerProducer: () -> ViewModelStoreOwner = { this },
    noinline create: (SavedStateHandle, AppDependencies) -> VM,
): Lazy<VM> = viewModels(ownerProducer) { SMViewModelFactory(create) }
