package app.config

/**
 * Managed-configuration (EMM) values of the warning mode settings.
 */
object WarningModeDefaults {
    // The VaultStationManagerWarningModeEnabled value that turns warning mode on (any case).
    fun enabledModeValue(): String = "true"
}
