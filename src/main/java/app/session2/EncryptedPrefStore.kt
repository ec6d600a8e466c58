/*
 * Persists strings, booleans, longs, string sets and string maps in an encrypted SharedPreferences
 * file, with keys encrypted by AES256-SIV and values by AES256-GCM under an AES256-GCM master key.
 * The file is created lazily on first access through prefs, so constructing the store does no
 * cryptographic work. Every write goes through editAndCommit, and maps are turned into one JSON
 * object string stored under a single key.
 */
package app.session2

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.storage.KeyValueStore
import org.json.JSONObject

class EncryptedPrefStore(appCtx: Context) : KeyValueStore {

    private val prefsName = "sdkCoreProfile"
    /**
     * Kotlin's default lazy is synchronized, so concurrent first accesses still create the
     * encrypted preferences only once.
     */
    private val prefsLazy: SharedPreferences by lazy {
        EncryptedSharedPreferences.create(
            appCtx,
            prefsName,
            MasterKey.Builder(appCtx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private val prefs: SharedPreferences
        get() = prefsLazy

    // Applies the changes and writes them synchronously
    private fun editAndCommit(action: SharedPreferences.Editor.() -> Unit) {
        // Each public write opens its own editor, so consecutive puts are separate commits and
        // never one atomic batch.
        val editor: SharedPreferences.Editor? = prefs.edit()
        if (editor != null) {
            editor.action()
            editor.commit()
        }
    }

    override fun putString(key: String, value: String) {
        editAndCommit {
            putString(key, value)
        }
    }

    override fun putBoolean(key: String, value: Boolean) {
        editAndCommit {
            putBoolean(key, value)
        }
    }

    override fun putLong(key: String, value: Long) {
        editAndCommit {
            putLong(key, value)
        }
    }

    override fun remove(key: String) {
        editAndCommit {
            remove(key)
        }
    }

    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)
    override fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    override fun getStringList(key: String): ArrayList<String> {
        val set = prefs.getStringSet(key, null)
        // A missing key and an empty set both give a new empty list; otherwise the list is a copy
        // whose order follows the set's iteration order.
        return if (set.isNullOrEmpty()) ArrayList() else ArrayList(set)
    }

    // Maps are stored as a JSON object string
    override fun getMap(key: String): Map<String, String> {
        // A missing key returns an empty map without parsing.
        val jsonString = getString(key) ?: return emptyMap()
        val map = mutableMapOf<String, String>()
        try {
            val jsonObject = JSONObject(jsonString)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = jsonObject.getString(k)
                map[k] = v
            }
        } catch (ignored: Exception) {
        }
        return map
    }

    override fun putMap(key: String, map: Map<String, String>) {
        val jsonObject = JSONObject()
        // Each entry becomes a string property, e.g. {a=1, b=x} is stored as {"a":"1","b":"x"}.
        for ((k, v) in map) jsonObject.put(k, v)
        val json = jsonObject.toString()
        putString(key, json)
    }
}
