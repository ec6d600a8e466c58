package com.pspdfkit.internal.contentediting

import com.pspdfkit.exceptions.PSPDFKitException
import com.pspdfkit.internal.jni.NativeContentEditingResult
import com.pspdfkit.utils.PdfLog
import kotlinx.serialization.DeserializationStrategy

/**
 * Converter which turns [NativeContentEditingResult] native.jsonData into [ResultType].
 */
internal open class EditingResultConverter<ResultType>(
    private val resultDeserializer: DeserializationStrategy<ResultType>,
    private val onResultConverted: (result: ResultType, nativeResult: NativeContentEditingResult) -> Unit = { _, _ -> },
) {

    /**
     * Checks if the native operation finished with an error, if so it throws [PSPDFKitException].
     */
    fun checkError(result: NativeContentEditingResult) {
        // An error on the native result always aborts with PSPDFKitException, after logging.
        // Failed results never reach JSON decoding.
        result.error?.let {
            PdfLog.e("PSPDF.ContEditingResCon", it.toString())
            throw PSPDFKitException(it.toString())
        }
    }

    /**
     * Extract response JSON from [NativeContentEditingResult.jsonData].
     *
     * @return non null String containing response JSON, throws [PSPDFKitException] if
     *     [NativeContentEditingResult.jsonData] is empty or null.
     */
    open fun extractJson(result: NativeContentEditingResult): String =
        result.jsonData?.takeIf { it.isNotEmpty() }
            ?: throw PSPDFKitException("ContentEditing - JSON response == ${result.jsonData}")

    /**
     * Converts [NativeContentEditingResult] into [ResultType]
     *
     * @throws PSPDFKitException if the [NativeContentEditingResult] has an error
     */
    open fun convert(nativeResult: NativeContentEditingResult): ResultType {
        // The error check must run before extractJson. Otherwise a failed result with empty
        // jsonData would report the JSON problem instead of the native error.
        checkError(nativeResult)

        // Malformed JSON surfaces here as a kotlinx SerializationException, not as
        // PSPDFKitException.
        val result = ContentEditingJson.json.decodeFromString(
            resultDeserializer,
            extractJson(nativeResult)
        )

        // Notify the callback about the converted result.
        onResultConverted(result, nativeResult)
        // onResultConverted has already run at this point, so subclasses can extract additional
        // native data before the caller sees the result.
        return result
    }
}
