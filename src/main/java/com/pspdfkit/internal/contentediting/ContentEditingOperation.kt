package com.pspdfkit.internal.contentediting

import com.pspdfkit.internal.jni.NativeContentEditingCommand
import com.pspdfkit.internal.jni.NativeContentEditingResult
import com.pspdfkit.internal.jni.NativeContentEditor
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

/**
 * Abstract editing operation loads JNI command, executes it and parses it to the [ResultType].
 */
internal abstract class ContentEditingOperation<InputType, ResultType>{

    /**
     * The default tag is empty. Subclasses override it when they need to be identified.
     */
    open val tag: String = ""

    /**
     * Builds input for the operation.
     */
    abstract fun buildInput(): InputType

    /**
     * Return [NativeContentEditingCommand] associated with this operation.
     */
    abstract val nativeCommand: NativeContentEditingCommand

    /**
     * Returns [DeserializationStrategy] used to deserialize native result JSON.
     */
    abstract val resultDeserializer: DeserializationStrategy<ResultType>

    /**
     * Returns [SerializationStrategy] used to serialize the input of the operation to JSON.
     */
    abstract val inputSerializer: SerializationStrategy<InputType>

    /**
     * Called when native result is converted to [ResultType].
     * This is useful to extract some additional information from native result.
     */
    open fun onResultConverted(result: ResultType, nativeResult: NativeContentEditingResult){}

    /**
     * Creates a JSON representation of the buildInput().
     */
    fun encodeInput(): String {
        // buildInput() runs on every call. Each execute() therefore serializes freshly built input
        // rather than a cached value.
        return ContentEditingJson.json.encodeToString(inputSerializer, buildInput())
    }

    /**
     * Provides a converter for this operation to convert native result to [ResultType].
     */
    open fun createConverter() = EditingResultConverter(resultDeserializer, ::onResultConverted)

    /**
     * Executes this operation on the provided [editor] and returns the native result.
     */
    internal fun execute(editor: NativeContentEditor): NativeContentEditingResult =
        editor.executeCommand(nativeCommand, encodeInput())

    /**
     * Parse native result to [ResultType].
     */
    fun deserialize(nativeResult: NativeContentEditingResult): ResultType =
        createConverter().convert(nativeResult)
}
