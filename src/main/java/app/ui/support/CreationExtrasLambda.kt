/*
 * A function object yielding view-model creation extras for a lazily resolved store owner.
 */
package app.ui.support

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasLambda(
    private val extrasProvider: (() -> CreationExtras)?,
    private val ownerLazy: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    /**
     * It tries the caller's provider first, then the owner's defaults if the owner has a default
     * factory, else empty extras; the owner is read only when no provider is given.
     */
    override fun invoke(): CreationExtras = extrasProvider?.invoke() ?: (
        ownerLazy.value as? HasDefaultViewModelProviderFactory
        )?.defaultViewModelCreationExtras ?: CreationExtras.Empty
}
