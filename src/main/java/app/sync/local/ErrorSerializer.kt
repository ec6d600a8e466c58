package app.sync.local

import com.velmeria.vault.android.ims.core.error.ErrorJson
import com.velmeria.vault.android.ims.core.error.VaultErrorType
import com.velmeria.vault.station_manager.errors.StationManagerErrorJson
import com.velmeria.vault.station_manager.errors.StationManagerErrorType
import app.station.state.ParsedSyncResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Utility class which serialises and deserialises errors, and general
 * sync strings.
 */
class ErrorSerializer {

    /**
     * Only these types are written by toJsonArray.
     */
    private fun Any.isPrimitiveOrString(): Boolean {
        return when (this) {
            is Int, is Double, is Long, is Float, is Short, is Char, is Byte, is Boolean, is String -> true
            else -> false
        }
    }

    /**
     * Skips values that aren't primitives or strings.
     */
    fun toJsonArray(messageArgs: HashMap<String, Any>): String {
        val jsonArray = JSONArray()

        for (entry in messageArgs) {
            val key = entry.key
            val value = entry.value

            // Other values, such as lists or maps, are dropped without notice, so parseMessageArgs
            // can return fewer keys than were given.
            if (value.isPrimitiveOrString()) {
                // Each arg is stored as a JSON string holding a one-key object. For example, key
                // "a" with value 1 becomes the element "{\"a\":1}".
                jsonArray.put(JSONObject().put(key, value).toString())
            }
        }

        return jsonArray.toString()
    }

    fun stationErrorName(type: StationManagerErrorType): String {
        return StationManagerErrorJson.encode(type)
    }

    /**
     * Returns the name of the response.
     */
    fun syncResponseName(response: ParsedSyncResponse): String {
        return response.name
    }

    /**
     * Returns the string representing the Vault error type.
     */
    fun vaultErrorName(type: VaultErrorType): String {
        return ErrorJson.encode(type)
    }

    /**
     * Deserialises a JSON array string, as written by [toJsonArray],
     * back into a map of message args.
     *
     * Fails if the string isn't parsable.
     */
    fun parseMessageArgs(
        jsonStr: String
    ): HashMap<String, Any> {
        val map = hashMapOf<String, Any>()
        // Throws JSONException when jsonStr is not a JSON array.
        val array = JSONArray(jsonStr)
        val size = array.length()
        for (i in 0 until size) {
            // getString fails on non-string elements, so the input must have the shape written by
            // toJsonArray.
            val entry = array.getString(i)
            val obj = JSONObject(entry)
            // Reads only the first key of each object. next() throws on an empty object.
            val key = obj.keys().next()
            // Values come back with the types org.json parses them as, which need not match the
            // boxed types that were written.
            val value = obj.get(key)
            map[key] = value
        }
        return map
    }

    /**
     * Converts the string into an enum value.
     */
    fun parseStationErrorType(str: String): StationManagerErrorType {
        return StationManagerErrorJson.decode(str)
    }

    /**
     * Converts the string into an enum value.
     * @throws IllegalArgumentException
     */
    fun parseSyncResponse(str: String): ParsedSyncResponse {
        // Throws IllegalArgumentException for any string other than a name produced by
        // syncResponseName.
        return ParsedSyncResponse.valueOf(str)
    }

    /**
     * Converts the string into an enum value.
     */
    fun parseVaultErrorType(str: String): VaultErrorType {
        return ErrorJson.decode(str)
    }
}
