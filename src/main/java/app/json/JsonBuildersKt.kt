package app.json

/**
 * Convenience method to create an instance of JsonCodec with default values reflecting the configuration of [from].
 */
fun buildJson(from: JsonCodec = JsonCodec.Default, builderAction: JsonBuilder.() -> Unit): JsonCodec {
    val builder = JsonBuilder(from)
    // The action runs before build(), so settings it makes override those copied from [from].
    builderAction.invoke(builder)
    return JsonImpl(
        builder.build(), builder.module()
    )
}
