package app.doclist.view

/**
 * Default click callback for the info icon — does nothing.
 */
internal object NoopInfoIconClick : () -> Unit {
    /**
     * A single shared object serves as the default, so no lambda is created per call.
     */
    override operator fun invoke() {}
}
