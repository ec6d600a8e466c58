package com.pspdfkit.internal.audio

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RequiresApi
import androidx.compose.runtime.internal.StabilityInferred
import com.pspdfkit.annotations.SoundAnnotation
import com.pspdfkit.internal.annotations.AnnotationModel
import com.pspdfkit.internal.model.DocumentModel
import io.reactivex.rxjava3.core.l_2

/**
 * Represents an audio playback state that can be stored by bundle or parcel.
 */
@StabilityInferred(parameters = 0)
internal class AudioPlaybackState : Parcelable {
    /**
     * The sound annotation is stored as an AnnotationModel, so the parcel holds that model rather
     * than the annotation itself.
     */
    private val annotation: AnnotationModel
    private val resumed: Boolean
    private val recording: Boolean
    val offsetMs: Int

    /**
     * Creates a new audio playback state.
     *
     * @param annotation The annotation for the recording that was created, paused or started.
     * @param offsetMs The offset in milliseconds from the beginning of the recording.
     */
    constructor(
        annotation: SoundAnnotation,
        isRecording: Boolean = false,
        isResumed: Boolean = false,
        offsetMs: Int = 0,
    ) {
        this.annotation = AnnotationModel(annotation)
        this.recording = isRecording
        this.resumed = isResumed
        this.offsetMs = offsetMs
    }

    @RequiresApi(33)
    private constructor(parcel: Parcel) {
        // readParcelable with a class argument exists only from API 33, hence the annotation. The
        // !! throws if the parcel holds no annotation.
        annotation = parcel.readParcelable(AnnotationModel::class.java.classLoader, AnnotationModel::class.java)!!
        // The read order must match writeToParcel: resumed, then recording, then offset. This
        // differs from the constructor's parameter order, recording before resumed.
        resumed = parcel.readByte() != 0.toByte()
        recording = parcel.readByte() != 0.toByte()
        offsetMs = parcel.readInt()
    }

    /**
     * Looks up the associated annotation in the given document, keeping it only if it is a sound annotation.
     *
     * @param document The Document containing the associated annotation.
     * @return A stream emitting the associated sound annotation.
     */
    fun observeSoundAnnotations(
        document: DocumentModel,
    ): l_2<SoundAnnotation> {
        // SoundAnnotationFilter lets through only annotations of type SOUND before the stream is
        // narrowed to SoundAnnotation.
        return annotation.observe(document)
            .k(SoundAnnotationFilter)
            .c(SoundAnnotation::class.java)
    }

    /**
     * Determines if the state belongs to a recording.
     */
    fun isRecording(): Boolean {
        return recording
    }

    /**
     * Determines if the recording or playback associated with the state was resumed.
     */
    fun isResumed(): Boolean {
        return resumed
    }

    /**
     * The state holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must stay in step with the parcel constructor. Swapping the two bytes would
     * swap resumed and recording on restore.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(annotation, 0)
        dest.writeByte((if (resumed) 1 else 0).toByte())
        dest.writeByte((if (recording) 1 else 0).toByte())
        dest.writeInt(offsetMs)
    }

    companion object CREATOR : Parcelable.Creator<AudioPlaybackState> {
        @RequiresApi(33)
        override fun createFromParcel(parcel: Parcel): AudioPlaybackState {
            return AudioPlaybackState(parcel)
        }

        override fun newArray(size: Int): Array<AudioPlaybackState?> {
            return arrayOfNulls(size)
        }
    }
}
