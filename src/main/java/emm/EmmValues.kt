package emm

/**
 * The managed-configuration value that marks a device as EMM provisioned (compared after
 * AppRestrictionsConfig.normalizeId).
 */
object EmmValues {
    fun provisionedValue(): String = "true"
}
