package app.doclist.view

/**
 * Default click callback for the error icon inside the doc item row — does nothing.
 */
internal object NoopItemErrorClick : () -> Unit {
    /**
     * A single shared object serves as the default, so no lambda is created per call.
     */
    override operator fun invoke() {}
}
