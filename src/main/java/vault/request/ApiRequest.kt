package vault.request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Body of a request: form fields, a JSON array, or a JSON object.
 */
sealed class ApiRequest {
    data class FormPayload(val formData: Map<String, String>?) : ApiRequest()

    data class ActivityPayloadBody(val payload: JSONArray) : ApiRequest()

    data class JsonPayload(val json: JSONObject) : ApiRequest()
}
