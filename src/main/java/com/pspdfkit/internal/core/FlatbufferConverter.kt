/*
 * Translates between generated flatbuffer table types and the platform or library values used on
 * the Java side, in both directions. Each read method takes a possibly null flatbuffer object and
 * returns a matching value or null. Each write method serializes into the caller's
 * FlatBufferBuilder and returns the offset it created, or null when there was nothing to write.
 * Enums travel as shorts holding their ordinal and enum sets as bit masks keyed by ordinal, so the
 * declaration order of those enums is part of the encoding.
 */
package com.pspdfkit.internal.core

import android.graphics.RectF
import com.pspdfkit.annotations.measurements.MeasurementPrecision
import com.pspdfkit.annotations.measurements.Scale
import com.pspdfkit.internal.datastructures.Quad
import com.pspdfkit.internal.fbs.FbColor
import com.pspdfkit.internal.fbs.FbCustomData
import com.pspdfkit.internal.fbs.FbDate
import com.pspdfkit.internal.fbs.FbEdgeInsets
import com.pspdfkit.internal.fbs.FbMeasurementPrecision
import com.pspdfkit.internal.fbs.FbScale
import com.pspdfkit.internal.fbs.FloatValue
import com.pspdfkit.internal.fbs.QuadPoints
import com.pspdfkit.internal.fbs.Rect2
import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.utils.EdgeInsets
import com.pspdfkit.utils.PdfLog
import conversion.ColorConverter
import conversion.TimeConverter
import java.util.Date
import java.util.EnumSet
import org.json.JSONException
import org.json.JSONObject

/** Converter utils between native library Flatbuffer objects and java classes/primitives */
internal object FlatbufferConverter {
    fun readColor(color: FbColor?): Int? {
        return if (color != null) {
            color.value
        } else {
            null
        }
    }

    /**
     * The int passes through ColorConverter before it is stored, while readColor hands the stored
     * value back untouched.
     */
    fun writeColor(color: Int?, builder: FlatBufferBuilder): Int? {
        if (color != null) {
            return FbColor.createFbColor(builder, ColorConverter.convert(color))
        }
        return null
    }

    fun readFloat(value: FloatValue?): Float? {
        return if (value != null) {
            value.value
        } else {
            null
        }
    }

    fun writeFloat(value: Float?, builder: FlatBufferBuilder): Int? {
        if (value != null) {
            return FloatValue.createFloatValue(builder, value)
        }
        return null
    }

    /**
     * Stored whole seconds are scaled to the milliseconds Date expects.
     */
    fun readDate(date: FbDate?): Date? {
        return if (date != null) Date(date.seconds * 1000) else null
    }

    /**
     * Milliseconds are divided by 1000 before conversion, dropping the sub-second part: 1500 ms is
     * stored as 1 s and readDate returns 1000 ms.
     */
    fun writeDate(date: Date?, builder: FlatBufferBuilder): Int? {
        return if (date != null) FbDate.createFbDate(builder, TimeConverter.convert(date.time / 1000)) else null
    }

    fun readRect(rect: Rect2?): RectF? {
        return if (rect != null) RectF(rect.left, rect.top, rect.right, rect.bottom) else null
    }

    fun writeRect(rect: RectF?, builder: FlatBufferBuilder): Int? {
        return if (rect != null) {
            Rect2.createRect2(builder, rect.left, rect.bottom, rect.right, rect.top)
        } else {
            null
        }
    }

    fun readQuadPoints(q: QuadPoints?): Quad? {
        return if (q != null) {
            Quad(
                q.topLeftX, q.topLeftY,
                q.topRightX, q.topRightY,
                q.bottomLeftX, q.bottomLeftY,
                q.bottomRightX, q.bottomRightY,
            )
        } else {
            null
        }
    }

    /**
     * Treats the short as an index into the enum's declaration order, so the Java enum must list
     * its constants in the same order as the flatbuffer schema; a class without enum constants
     * raises IllegalArgumentException.
     */
    fun <T : Enum<T>> enumFromShort(enumValue: Short, tClass: Class<T>): T {
        return tClass.enumConstants?.get(enumValue.toInt())
            ?: throw IllegalArgumentException("Flatbuffer enum conversion failure. ")
    }

    fun <T : Enum<T>> enumToShort(enumValue: T?): Short? =
        if (enumValue != null) {
            enumValue.ordinal.toShort()
        } else {
            null
        }

    /**
     * Falls back to the default when the value is null; if both are null the !! throws
     * NullPointerException.
     */
    fun <T : Enum<T>> enumToShortOrDefault(enumValue: T?, defaultEnumValue: T?): Short =
        (enumValue ?: defaultEnumValue!!).ordinal.toShort()

    /**
     * Bit i of the mask selects the constant with ordinal i, so flags 5 (binary 101) yield the
     * first and third constants. When no bit matches, noneFlag is added if given; null comes back
     * only when the set is still empty.
     */
    fun <T : Enum<T>> flagsToEnumSet(flags: Long, tClass: Class<T>, noneFlag: T?): EnumSet<T>? {
        val result = EnumSet.noneOf(tClass)
        tClass.enumConstants?.let { enumConstants ->
            for (i in 0..enumConstants.size - 1) {
                // Does not fold into one
                if (((1 shl i).toLong() and flags) != 0L) {
                    result.add(enumConstants[i])
                }
            }
        } ?: throw IllegalArgumentException("Flatbuffer enum conversion failure.")
        if (noneFlag != null && result.isEmpty()) {
            result.add(noneFlag)
        }
        return if (!result.isEmpty()) result else null
    }

    /**
     * Inverse of flagsToEnumSet: each constant sets the bit at its ordinal, so a set holding
     * ordinals 0 and 2 becomes 5; an empty set gives 0 and a null set gives null.
     */
    fun <T : Enum<T>> enumSetToFlags(enumSet: EnumSet<T>?): Long? {
        return if (enumSet == null) {
            null
        } else if (enumSet.isEmpty()) {
            0
        } else {
            enumSet.fold(0L) { acc, next -> acc or (1 shl next.ordinal).toLong() }
        }
    }

    fun readEdgeInsets(edgeInsets: FbEdgeInsets?): EdgeInsets? {
        return if (edgeInsets != null) {
            return EdgeInsets(edgeInsets.top, edgeInsets.left, edgeInsets.bottom, edgeInsets.right)
        } else {
            null
        }
    }

    /**
     * Returns null when the table or its json string is absent. Text that does not parse as a JSON
     * object is logged at debug level and also yields null, so callers cannot tell a parse failure
     * from missing data.
     */
    fun readCustomData(customData: FbCustomData?): JSONObject? {
        if (customData == null) {
            return null
        }
        val json: String = customData.json ?: return null
        return try {
            JSONObject(json)
        } catch (e: JSONException) {
            PdfLog.d("PSPDF.FlatbuffConverter", e, "Can't parse custom data json: %s", json)
            null
        }
    }

    /**
     * Both unit shorts are decoded as ordinals of Scale.UnitFrom and Scale.UnitTo, so an unknown
     * unit makes enumFromShort fail instead of returning null.
     */
    fun readScale(scale: FbScale?): Scale? {
        if (scale == null) {
            return null
        }
        return Scale(
            scale.valueFrom,
            enumFromShort(scale.unitFrom, Scale.UnitFrom::class.java),
            scale.valueTo,
            enumFromShort(scale.unitTo, Scale.UnitTo::class.java),
        )
    }

    /**
     * Handles the decimal family, where the stored number is the count of decimal places and only
     * 0 through 4 are accepted.
     */
    private fun readDecimalPrecision(measurementPrecision: FbMeasurementPrecision): MeasurementPrecision {
        return when (measurementPrecision.precision.toInt()) {
            0 -> MeasurementPrecision.WHOLE
            1 -> MeasurementPrecision.ONE_DP
            2 -> MeasurementPrecision.TWO_DP
            3 -> MeasurementPrecision.THREE_DP
            4 -> MeasurementPrecision.FOUR_DP
            else -> throw IllegalArgumentException(
                "Received invalid decimal measurement precision $measurementPrecision",
            )
        }
    }

    /**
     * Units are stored by ordinal through enumToShort; the !! assumes both units are set.
     */
    fun writeScale(scale: Scale?, builder: FlatBufferBuilder): Int? {
        if (scale == null) {
            return null
        }
        return FbScale.createFbScale(
            builder,
            enumToShort(scale.unitFrom)!!,
            enumToShort(scale.unitTo)!!,
            scale.valueFrom,
            scale.valueTo,
        )
    }

    /**
     * Encodes a precision as a number plus a type flag, 0 for decimal places and 1 for inch
     * fractions. For decimals the number counts places, for fractions it is the denominator, so
     * QUARTERS_INCH becomes (4, 1) and TWO_DP (2, 0). WHOLE_INCH uses denominator 1 rather than 0.
     */
    fun writeMeasurementPrecision(measurementPrecision: MeasurementPrecision?, builder: FlatBufferBuilder): Int? {
        if (measurementPrecision == null) {
            return null
        }

        var exportPrecision = 0
        var isFractionalPrecision = 0

        when (measurementPrecision) {
            MeasurementPrecision.WHOLE -> {
                exportPrecision = 0
                isFractionalPrecision = 0
            }

            MeasurementPrecision.ONE_DP -> {
                exportPrecision = 1
                isFractionalPrecision = 0
            }

            MeasurementPrecision.TWO_DP -> {
                exportPrecision = 2
                isFractionalPrecision = 0
            }

            MeasurementPrecision.THREE_DP -> {
                exportPrecision = 3
                isFractionalPrecision = 0
            }

            MeasurementPrecision.FOUR_DP -> {
                exportPrecision = 4
                isFractionalPrecision = 0
            }

            MeasurementPrecision.WHOLE_INCH -> {
                exportPrecision = 1
                isFractionalPrecision = 1
            }

            MeasurementPrecision.HALVES_INCH -> {
                exportPrecision = 2
                isFractionalPrecision = 1
            }

            MeasurementPrecision.QUARTERS_INCH -> {
                exportPrecision = 4
                isFractionalPrecision = 1
            }

            MeasurementPrecision.EIGHTHS_INCH -> {
                exportPrecision = 8
                isFractionalPrecision = 1
            }

            MeasurementPrecision.SIXTEENTHS_INCH -> {
                exportPrecision = 16
                isFractionalPrecision = 1
            }
        }

        return FbMeasurementPrecision.createFbMeasurementPrecision(
            builder,
            exportPrecision,
            isFractionalPrecision.toShort(),
        )
    }

    /**
     * Handles the inch-fraction family, where the stored number is a denominator; only the powers
     * of two 1 through 16 map to a constant.
     */
    private fun readFractionPrecision(measurementPrecision: FbMeasurementPrecision): MeasurementPrecision {
        return when (measurementPrecision.precision.toInt()) {
            1 -> MeasurementPrecision.WHOLE_INCH
            2 -> MeasurementPrecision.HALVES_INCH
            4 -> MeasurementPrecision.QUARTERS_INCH
            8 -> MeasurementPrecision.EIGHTHS_INCH
            16 -> MeasurementPrecision.SIXTEENTHS_INCH
            else -> throw IllegalArgumentException(
                "Received invalid fraction measurement precision $measurementPrecision",
            )
        }
    }

    /**
     * Dispatches on the type flag written by writeMeasurementPrecision, so the same number reads
     * differently by family: (2, 0) gives TWO_DP and (2, 1) gives HALVES_INCH. Any other flag,
     * like an unlisted number in either helper, throws IllegalArgumentException.
     */
    fun readMeasurementPrecision(measurementPrecision: FbMeasurementPrecision?): MeasurementPrecision? {
        if (measurementPrecision == null) {
            return null
        }
        return when (measurementPrecision.precisionType.toInt()) {
            0 -> readDecimalPrecision(measurementPrecision)
            1 -> readFractionPrecision(measurementPrecision)
            else -> {
                throw IllegalArgumentException(
                    "Received invalid measurement precision type" +
                        "$measurementPrecision",
                )
            }
        }
    }
}
