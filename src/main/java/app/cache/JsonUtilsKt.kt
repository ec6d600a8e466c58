/*
 * Reads org.json values without throwing. A missing key, an out-of-range index or a wrong type
 * gives null. The typed helpers use safe casts, so nothing is coerced: a string "true" read by
 * optBoolean gives null.
 */
package app.cache

import org.json.JSONArray
import org.json.JSONObject

fun firstItem(jsonArray: JSONArray): Any? {
    return if (jsonArray.length() > 0) jsonArray.get(0) else null
}

fun firstObject(jsonArray: JSONArray): JSONObject? {
    return firstItem(jsonArray) as? JSONObject
}

fun itemAt(jsonArray: JSONArray, index: Int): Any? {
    // The range check avoids the JSONException that get throws for a bad index.
    return if (index in 0 until jsonArray.length()) jsonArray.get(index) else null
}

fun optValue(jsonObject: JSONObject, name: String): Any? {
    if (!jsonObject.has(name)) return null
    // A JSON null comes back as JSONObject.NULL, which each typed cast below turns into null.
    return jsonObject.get(name)
}

fun optBoolean(jsonObject: JSONObject, name: String): Boolean? =
    optValue(jsonObject, name) as? Boolean

fun optArray(jsonObject: JSONObject, name: String): JSONArray? =
    optValue(jsonObject, name) as? JSONArray

fun optObjectAt(jsonArray: JSONArray, index: Int): JSONObject? =
    itemAt(jsonArray, index) as? JSONObject

fun optObject(jsonObject: JSONObject, name: String): JSONObject? =
    optValue(jsonObject, name) as? JSONObject

fun optString(jsonObject: JSONObject, name: String): String? =
    optValue(jsonObject, name) as? String

// Extension forms of the helpers above, for calls written as json.optValue(name).
@JvmName("optValueOf")
fun JSONObject.optValue(name: String): Any? = optValue(this, name)

@JvmName("optArrayOf")
fun JSONObject.optArray(name: String): JSONArray? = optArray(this, name)

@JvmName("optObjectOf")
fun JSONObject.optObject(name: String): JSONObject? = optObject(this, name)

/**
 * The package prefix sends the call to the top-level helper rather than to a JSONObject member of
 * the same name.
 */
fun JSONObject.optStringOrNull(name: String): String? = app.cache.optString(this, name)

fun JSONObject.optBooleanOrNull(name: String): Boolean? = app.cache.optBoolean(this, name)

@JvmName("optObjectAtOf")
fun JSONArray.optObjectAt(index: Int): JSONObject? = optObjectAt(this, index)

@JvmName("firstObjectOf")
fun JSONArray.firstObject(): JSONObject? = firstObject(this)
