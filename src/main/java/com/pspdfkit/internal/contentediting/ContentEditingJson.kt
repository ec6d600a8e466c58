package com.pspdfkit.internal.contentediting

import kotlinx.serialization.json.Json

/**
 * Json object with a content editing common configuration.
 */
internal object ContentEditingJson {
    /**
     * This configuration is shared by input encoding and result decoding in content editing.
     */
    val json: Json = Json {
        // Native results may carry fields the Kotlin models don't declare. Without this setting,
        // decoding them would fail.
        ignoreUnknownKeys = true
    }
}
