package app.storage

/**
 * Key/value preferences without a caller-supplied context: app/cache/PreferenceStore for the app and
 * app/session2/EncryptedPrefStore for the vault core. Maps are stored as one JSON object string.
 */
interface KeyValueStore {
    fun putString(key: String, value: String)
    fun getString(key: String): String?
    fun putBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, default: Boolean = false): Boolean
    fun putLong(key: String, value: Long)
    fun getLong(key: String, default: Long = -1L): Long
    fun remove(key: String)
    fun getStringList(key: String): ArrayList<String>
    fun getMap(key: String): Map<String, String>
    fun putMap(key: String, map: Map<String, String>)
}
