/*
 * Builder for sound annotation settings. It starts from a simple builder that supports only the
 * note property. It adds the audio recording sample rate and time limit as property values, and
 * build() wraps those properties without calling verify().
 */
package com.pspdfkit.internal.annotations.configuration

import androidx.annotation.IntRange
import com.pspdfkit.annotations.configuration.AnnotationProperty
import com.pspdfkit.annotations.configuration.SoundAnnotationConfiguration

internal class SoundAnnotationConfigBuilder()
    : SimpleAnnotationConfigBuilder<SoundAnnotationConfiguration.Builder>(AnnotationProperty.ANNOTATION_NOTE), SoundAnnotationConfiguration.Builder {

    override fun build(): SoundAnnotationConfiguration {
        return SoundAnnotationConfigImpl(properties)
    }

    override fun setAudioRecordingSampleRate(@IntRange(from = 8000) sampleRate: Int): SoundAnnotationConfiguration.Builder {
        // The value is stored as given. The IntRange bound is a static-analysis hint and is not
        // checked here at runtime.
        properties.setValue(AnnotationPropertyKey.AUDIO_RECORDING_SAMPLE_RATE, sampleRate)
        return this
    }

    override fun setAudioRecordingTimeLimit(@IntRange(from = 1) recordingTimeLimitMs: Int): SoundAnnotationConfiguration.Builder {
        properties.setValue(AnnotationPropertyKey.AUDIO_RECORDING_TIME_LIMIT, recordingTimeLimitMs)
        return this
    }
}
