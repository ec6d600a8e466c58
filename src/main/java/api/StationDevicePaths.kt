/*
 * Builds Vault API paths for station_device__v records: a deactivate action and two VQL queries
 * that share one field list and quote caller values after escaping them.
 */
package api

/**
 * Vault API paths and VQL queries for station_device__v records.
 */
object StationDevicePaths {
    private const val fields = "SELECT id, name__v, station__vr.id, station__vr.name__v, station__vr.description__v," +
        " station__vr.station_configuration__v, device_id__v, state__v, login_user__v, modified_date__v FROM station_device__v"

    fun deactivatePath(id: String): String = "vobjects/station_device__v/$id/actions/deactivate"

    /**
     * Several records can share a device id, so the newest modified one comes first.
     */
    fun byDeviceIdQuery(deviceId: String): String =
        "query?q=$fields WHERE device_id__v = '${escape(deviceId)}' ORDER BY modified_date__v DESC"

    fun byIdQuery(id: String): String = "query?q=$fields WHERE id = '${escape(id)}'"

    /**
     * Backslashes are doubled first, so the backslash added before a quote stays single: a'b
     * becomes a\'b.
     */
    private fun escape(value: String): String = value.replace("\\", "\\\\").replace("'", "\\'")
}
