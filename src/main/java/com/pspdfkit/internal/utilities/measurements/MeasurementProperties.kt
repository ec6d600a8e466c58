/*
 * Bundles a scale, a precision, a measurement mode and an optional secondary unit as one value
 * that also serves as a ScaleAndPrecision, whose getters return the stored scale and precision.
 * Equality, hashing and the text form all cover the same four fields.
 */
package com.pspdfkit.internal.utilities.measurements

import com.pspdfkit.annotations.measurements.MeasurementMode
import com.pspdfkit.annotations.measurements.MeasurementPrecision
import com.pspdfkit.annotations.measurements.Scale
import com.pspdfkit.annotations.measurements.ScaleAndPrecision
import com.pspdfkit.annotations.measurements.SecondaryMeasurementUnit

/**
 * Holds measurement properties.
 *
 * **Internal use only!**
 */
internal class MeasurementProperties(
    private val measurementScale: Scale,
    private val measurementPrecision: MeasurementPrecision,
    val mode: MeasurementMode,
    val secondaryUnit: SecondaryMeasurementUnit?
) : ScaleAndPrecision() {

    override fun getScale() = measurementScale
    override fun getPrecision() = measurementPrecision

    /**
     * Instances of any other type are unequal; a null secondaryUnit matches only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MeasurementProperties) return false

        if (measurementScale != other.measurementScale) return false
        if (measurementPrecision != other.measurementPrecision) return false
        if (mode != other.mode) return false
        if (secondaryUnit != other.secondaryUnit) return false

        return true
    }

    /**
     * Uses the same four fields as equals, so equal instances hash alike; a null secondaryUnit
     * adds 0.
     */
    override fun hashCode(): Int {
        var result = measurementScale.hashCode()
        result = 31 * result + measurementPrecision.hashCode()
        result = 31 * result + mode.hashCode()
        result = 31 * result + (secondaryUnit?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MeasurementProperties(measurementScale=$measurementScale, measurementPrecision=$measurementPrecision, mode=$mode, secondaryUnit=$secondaryUnit)"
    }
}
