package app.ui.support

import androidx.lifecycle.ViewModelProvider
import app.common.SMViewModelFactory

class ViewModelFactoryLambda(
    private val factoryProvider: (Any?, Any?) -> Any?
) : () -> ViewModelProvider.Factory {
    /**
     * Builds a new factory on every invoke around the same provider.
     */
    override fun invoke(): ViewModelProvider.Factory = SMViewModelFactory(factoryProvider)
}
