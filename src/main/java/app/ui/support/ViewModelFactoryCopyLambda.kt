package app.ui.support

import androidx.lifecycle.ViewModelProvider
import app.common.SMViewModelFactory

class  ViewModelFactoryCopyLambda(
    private val factoryProvider: (Any?, Any?) -> Any?
) : () -> ViewModelProvider.Factory {
    /**
     * Each invoke creates a fresh factory, exactly as ViewModelFactoryLambda does.
     */
    override fun invoke(): ViewModelProvider.Factory = SMViewModelFactory(factoryProvider)
}
