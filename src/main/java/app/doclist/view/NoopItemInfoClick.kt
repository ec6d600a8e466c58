package app.doclist.view

/**
 * Default click callback for the info icon inside the doc item row — does nothing.
 *
 * With this default the info icon is shown; callers pass `null` to hide it.
 */
internal object NoopItemInfoClick : () -> Unit {
    /**
     * Being non-null, this default makes documentItem show the info icon unless the caller passes
     * null.
     */
    override operator fun invoke() {}
}
