/*
 * Opens a private SharedPreferences file once, at construction, and serves typed reads from it,
 * wrapping the open and the boolean, int, float and string reads in
 * ignoreDiskReadsStrictModeViolation; all, contains and edit reach the underlying preferences
 * without that wrapper.
 */
package com.pspdfkit.internal.preferences

import android.content.Context
import android.content.SharedPreferences
import com.pspdfkit.internal.utilities.ignoreDiskReadsStrictModeViolation

/**
 * Wraps standard shared preferences and ignores strict mode disk read violations while opening and reading them.
 */
class PreferenceStore(context: Context, name: String) {

    /**
     * Each later read and edit goes through this single instance.
     */
    private val prefs: SharedPreferences = ignoreDiskReadsStrictModeViolation {
        openSharedPreferences(context, name)
    }

    private fun openSharedPreferences(context: Context, name: String): SharedPreferences {
        // MODE_PRIVATE limits the file to the calling app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        ignoreDiskReadsStrictModeViolation { prefs.getBoolean(key, defaultValue) }

    val all: Map<String, *>
        get() = prefs.all

    fun getInt(key: String, defaultValue: Int): Int = ignoreDiskReadsStrictModeViolation { prefs.getInt(key, defaultValue) }

    fun getFloat(key: String, defaultValue: Float): Float = ignoreDiskReadsStrictModeViolation { prefs.getFloat(key, defaultValue) }

    fun getString(key: String, defaultValue: String?): String? =
        ignoreDiskReadsStrictModeViolation { prefs.getString(key, defaultValue) }

    /**
     * Changes made through the returned editor apply only after commit or apply, and later reads
     * through this store then see them.
     */
    fun edit(): SharedPreferences.Editor {
        val editor = prefs.edit()
        return editor
    }

    operator fun contains(key: String): Boolean = prefs.contains(key)
}
