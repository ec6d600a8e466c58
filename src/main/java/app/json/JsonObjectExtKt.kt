package app.json

import app.json.internal.JsonCodecState

/**
 * @return the [JsonCodecState] of this [JsonCodec]
 */
fun JsonCodec.toJsonObject(): JsonCodecState {
    // Returns [state] as is, with no conversion.
    return this.state
}
