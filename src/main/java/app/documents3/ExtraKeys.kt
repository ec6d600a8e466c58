package app.documents3

/**
 * Bundle keys of the station graph's arguments.
 */
object ExtraKeys {
    fun vaultKey(): String = "VAULT_KEY"
    fun stationKey(): String = "STATION_KEY"
    fun flagKey(): String = "IS_LOADING_KEY"
    fun listKey(): String = "DOC_IDS_KEY"
    fun linkTypeKey(): String = "LINK_TYPE_KEY"
}
