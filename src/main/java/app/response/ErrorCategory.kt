/*
 * Holds the domain strings that errors carry. Several constants and functions are aliases that
 * return the same few values, and the station manager domains are reachable only through
 * functions.
 */
package app.response

/**
 * The error domains: the String that VaultError.domain and StationManagerError.domain carry,
 * telling which layer an error came from.
 */
object ErrorCategory {
    const val Default = "com.velmeria.vault.android_sdk"
    const val serverDomain = "com.velmeria.vault.android_sdk.server"
    const val authDomain = "com.velmeria.vault.android_sdk.auth"
    const val networkDomain = "com.velmeria.vault.android_sdk.network"
    /**
     * Ends in .api; ErrorContextHolder.api() returns it.
     */
    const val rateLimitDomain = "com.velmeria.vault.android_sdk.api"
    const val parseDomain = "com.velmeria.vault.android_sdk.parse"
    const val ClientError = "com.velmeria.vault.android_sdk.client"
    /**
     * Uses a different prefix from the SDK domains above it.
     */
    const val VaultCacheError = "com.velmeria.stationmanager.cache"
    /**
     * AuthError, AUTHENTICATION and auth equal authDomain, so a comparison with any of them
     * matches the same errors.
     */
    const val AuthError = authDomain
    const val AUTHENTICATION = authDomain
    const val auth = authDomain

    /**
     * Private, so callers reach these only through the functions below.
     */
    private const val stationDevice = "com.velmeria.station_manager.error.station_device_domain"
    private const val sync = "com.velmeria.station_manager.sync"
    private const val internal = "com.velmeria.station_manager.internal"
    private const val permissions = "com.velmeria.station_manager.permissions"

    /**
     * Several functions return the same value: cache() and cacheCategory(); current(),
     * defaultCategory() and generic(); stationCategory() and stationDeviceDomain(); category() and
     * syncDomain().
     */
    fun auth(): String = authDomain
    fun cache(): String = VaultCacheError
    fun cacheCategory(): String = VaultCacheError
    fun category(): String = sync
    fun current(): String = Default
    fun defaultCategory(): String = Default
    fun generic(): String = Default
    fun internal(): String = internal
    fun permissions(): String = permissions
    fun serverCategory(): String = serverDomain
    fun stationCategory(): String = stationDevice
    fun stationDeviceDomain(): String = stationDevice
    fun syncDomain(): String = sync

    /**
     * Adds no new domains: api() returns rateLimitDomain, domain() returns authDomain and
     * current() returns Default.
     */
    object ErrorContextHolder {
        fun api(): String = rateLimitDomain
        fun domain(): String = authDomain
        fun current(): String = Default
    }
}
