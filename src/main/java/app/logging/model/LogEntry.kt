package app.logging.model

import org.json.JSONObject

/**
 * One log record. The logcat sinks print message; the file sink writes toString(), a JSON object
 * whose "message" is text (which that sink may replace with its encrypted form).
 */
open class LogEntry(val level: Int, val message: String) {
    val time: Long = System.currentTimeMillis()
    var text: String = message

    fun length(): Int = toString().length

    protected open fun toJson(): JSONObject =
        JSONObject().put("time", time).put("level", level).put("message", text)

    override fun toString(): String = toJson().toString()
}
