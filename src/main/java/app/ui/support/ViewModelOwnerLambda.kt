/*
 * A function object that defers to the given provider for the store owner.
 */
package app.ui.support

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelOwnerLambda(private val ownerProvider: () -> ViewModelStoreOwner) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProvider()
}
