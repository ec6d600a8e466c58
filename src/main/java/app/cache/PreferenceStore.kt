/*
 * Wraps one private SharedPreferences file as a key-value store. It offers methods that take a
 * context, plus KeyValueStore overrides that use the context saved by init. The SharedPreferences
 * handle is cached and created lazily from whichever context arrives first, so the context-taking
 * calls work even before init. The overrides depend on init: until it runs, writes are silently
 * dropped and reads return the default, null, an empty list or an empty map. Every write uses
 * commit, which writes synchronously. Byte arrays are stored as Base64 strings and maps as JSON
 * object strings.
 */
package app.cache

import app.storage.KeyValueStore
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONObject

object PreferenceStore : KeyValueStore {

    private const val prefsName = "sharedPreferences"
    /**
     * Cached handle shared by every method; it is set either by init or by the first getPrefs
     * call.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Only init assigns this, and only the KeyValueStore overrides read it.
     */
    private var appContext: Context? = null

    fun init(ctx: Context) {
        appContext = ctx
        prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    fun putString(key: String, value: String, context: Context) {
        val editor = getEditor(context)
        editor?.putString(key, value)
        editor?.commit()
    }

    fun getString(key: String, context: Context): String? {
        return getPrefs(context).getString(key, null)
    }

    fun getBoolean(key: String, context: Context, default: Boolean = false): Boolean {
       return getPrefs(context).getBoolean(key, default)
    }

    /**
     * A missing key yields -1 unless the caller passes another default.
     */
    fun getInt(key: String, context: Context, default: Int = -1): Int {
        return getPrefs(context).getInt(key, default)
    }

    fun putInt(key: String, value: Int, context: Context) {
        val editor = getEditor(context)
        editor?.putInt(key, value)
        editor?.commit()
    }

    fun putLong(key: String, value: Long, context: Context) {
        val editor = getEditor(context)
        editor?.putLong(key, value)
        editor?.commit()
    }

    fun getLong(key: String, context: Context, default: Long): Long {
       return getPrefs(context).getLong(key, default)
    }

    fun putBytes(key: String, value: ByteArray, context: Context) {
        // Flag 0 is Base64.DEFAULT. getBytes decodes with the same flag, so a put followed by a
        // get returns the original bytes.
        val encoded = Base64.encodeToString(value, 0)
        putString(key, encoded, context)
    }

    fun getBytes(key: String, context: Context): ByteArray? {
        // An absent key gives null, not an empty array.
        val encodedStr = getString(key, context) ?: return null
        return Base64.decode(encodedStr, 0)
    }

    fun getStringList(key: String, context: Context): ArrayList<String> {
        // The value is read as a string set, so the list has no duplicates and follows the set's
        // iteration order; a missing key gives a new empty list.
        getPrefs(context).getStringSet(key, null)?.toList()?.let { return ArrayList<String>(it)}
        return ArrayList<String>()
    }

    fun putBoolean(key: String, value: Boolean, context: Context){
        val editor = getEditor(context)
        editor?.putBoolean(key, value)
        editor?.commit()
    }

    fun remove(key: String, context: Context){
        val editor = getEditor(context)
        editor?.remove(key)
        editor?.commit()
    }

    private fun getEditor(context: Context): SharedPreferences.Editor? {
        return getPrefs(context).edit()
    }

    /**
     * If init has not run, the handle is built from the caller's context; the non-null assertion
     * relies on the assignment just above.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        if(prefs == null){
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        }
        return prefs!!
    }

    override fun getString(key: String): String? = appContext?.let { getString(key, it) }

    override fun putString(key: String, value: String) {
        appContext?.let { putString(key, value, it) }
    }

    override fun putBoolean(key: String, value: Boolean) {
        appContext?.let { putBoolean(key, value, it) }
    }

    override fun getBoolean(key: String, default: Boolean): Boolean =
        appContext?.let { getBoolean(key, it, default) } ?: default

    override fun putLong(key: String, value: Long) {
        appContext?.let { putLong(key, value, it) }
    }

    override fun getLong(key: String, default: Long): Long =
        appContext?.let { getLong(key, it, default) } ?: default

    override fun remove(key: String) {
        appContext?.let { remove(key, it) }
    }

    override fun getStringList(key: String): ArrayList<String> =
        appContext?.let { getStringList(key, it) } ?: arrayListOf()


    override fun getMap(key: String): Map<String, String> {
        return appContext?.let { getMap(key, it) } ?: emptyMap()
    }

    override fun putMap(key: String, map: Map<String, String>) {
        appContext?.let { putMap(key, map, it) }
    }

    /**
     * Each JSON key's value is read with getString, so a stored {"a":"1"} yields a map of a to 1;
     * a missing key gives an empty map.
     */
    fun getMap(key: String, context: Context): Map<String, String> {
        val jsonString = getPrefs(context).getString(key, null)
        return if (jsonString != null) {
            val map = mutableMapOf<String, String>()
            try {
                val json = org.json.JSONObject(jsonString)
                for (k in json.keys()) {
                    map[k] = json.getString(k)
                }
            } catch (e: Exception) {
                // malformed JSON: keep the entries read so far
            }
            map
        } else {
            emptyMap()
        }
    }

    /**
     * Replaces any earlier value under the key with the JSON text; an empty map is stored as {}.
     */
    fun putMap(key: String, map: Map<String, String>, context: Context) {
        val json = org.json.JSONObject()
        for ((k, v) in map) {
            json.put(k, v)
        }
        getEditor(context)?.putString(key, json.toString())?.commit()
    }
}
