package app.cache

/**
 * How much of the cache directory a station change removes.
 */
enum class DeleteMode {
    SKIP_DELETE_DIR,
    DELETE_VAULT_DIR_ONLY,
    DELETE_USER_DIR
}
