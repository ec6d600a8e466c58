package app.doclist.view

/**
 * Default click callback for the document row — does nothing.
 *
 * Used as a default functional argument to avoid requiring the caller to always
 * pass a lambda.
 */
internal object NoopItemClick : () -> Unit {
    /**
     * A single shared object serves as the default, so no lambda is created per call.
     */
    override operator fun invoke() {}
}
