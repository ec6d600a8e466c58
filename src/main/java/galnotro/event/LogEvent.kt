package galnotro.event

import android.util.Log
import app.logging.model.LogEntry
import org.json.JSONObject

/**
 * A user action record: the action, its detail and the session headers plus the caller's fields.
 */
class LogEvent(
    val action: String,
    val detail: String,
    val fields: Map<String, Any?>
) : LogEntry(Log.INFO, "$action: $detail") {

    override fun toJson(): JSONObject {
        val json = super.toJson().put("action", action).put("detail", detail)
        fields.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) }
        return json
    }
}
