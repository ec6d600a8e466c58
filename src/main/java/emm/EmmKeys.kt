package emm

/**
 * Key-store names under which AppRestrictionsConfig keeps the managed-configuration (EMM) values.
 */
object EmmKeys {
    fun deviceIdKey(): String = "VaultStationManagerDeviceID"
    fun emmProvisionedKey(): String = "VaultStationManagerEMMProvisioned"
}
