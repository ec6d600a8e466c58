package version

/**
 * Vault release names from their numeric ids: 243 is release "v24.3", the form the API paths use.
 */
object VaultVersionNames {
    fun versionName(versionId: Int): String = "v${versionId / 10}.${versionId % 10}"
}
