package app.doclist.view

/**
 * Default click callback for the error icon — does nothing.
 */
internal object NoopErrorIconClick : () -> Unit {
    /**
     * A single shared object serves as the default, so no lambda is created per call.
     */
    override operator fun invoke() {}
}
