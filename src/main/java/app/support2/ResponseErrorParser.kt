/*
 * Reads the status and error list of a JSON server response.
 */
package app.support2

import app.cache.firstObject
import app.cache.optArray
import app.cache.optStringOrNull
import org.json.JSONObject

object ResponseErrorParser {

    /**
     * A null response or a missing status gives false.
     */
    fun isSuccessResponse(jsonRes: JSONObject?): Boolean =
        jsonRes?.optStringOrNull("responseStatus") == "SUCCESS"

    fun getErrorTypes(response: JSONObject): List<String> {
        val errorsArray = response.optArray("errors") ?: return ArrayList<String>()

        return ArrayList<String>().apply {
            for (i in 0 until errorsArray.length()) {
                // Entries that are not objects or lack a type string are skipped, and a missing
                // errors array gives an empty list.
                val element = errorsArray.get(i) as? JSONObject
                element?.optStringOrNull("type")?.let { add(it) }
            }
        }
    }

    fun getFirstErrorMessage(response: JSONObject): String? =
        response.optArray("errors")
            ?.firstObject()
            ?.optStringOrNull("message")
}
