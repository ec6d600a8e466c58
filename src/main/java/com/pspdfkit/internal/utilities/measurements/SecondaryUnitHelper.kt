package com.pspdfkit.internal.utilities.measurements

import com.pspdfkit.annotations.AnnotationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A helper object responsible for regenerating measurement annotation contents when unit changes.
 *
 * **Internal use only!**
 */
internal object SecondaryUnitHelper {

    /** Job re-creating the measurement annotation texts; cancelled when a new update starts. */
    private var updateJob: Job? = null

    /**
     * Used internally to recalculate contents strings of measurement annotations.
     *
     * @param annotationProvider Document to re-create measurement contents for.
     */
    fun updateMeasurementAnnotationsSecondaryUnits(annotationProvider: AnnotationProvider) {
        // Only one regeneration runs at a time, so a newer call cancels an unfinished one.
        updateJob?.apply {
            if (isActive) { cancel() }
        }

        // Each call creates a new scope on the IO dispatcher, so updateJob is the only link
        // between calls.
        updateJob = CoroutineScope(Dispatchers.IO).launch {
            // Find annotations and regenerate the text.
            val annotations = annotationProvider
                .getAllAnnotationsOfType(MeasurementFormatter.measurableAnnotationTypes)
                .filter {
                    // Checked before every annotation, so a cancelled update stops promptly and
                    // leaves the whole coroutine.
                    if (!isActive) return@launch
                    it.internal.updateMeasurementContentsString()
                }
        }
    }
}
