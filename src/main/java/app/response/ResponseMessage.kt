/*
 * Reads the message string stored under the shared key, or an empty string when the key is absent.
 */
package app.response

fun getResponseMessage(map: HashMap<String, Any>): String {
    return if (map.containsKey(ResponseMessage)) {
        map.get(ResponseMessage) as String
    } else {
        ""
    }
}

internal const val ResponseMessage = "ResponseMessage"
