package app.version

/**
 * Where a vault version was read: a sync API response or the vault detail endpoint.
 */
enum class VaultVersionSource {
    SYNC_API,
    VAULT_DETAIL
}
