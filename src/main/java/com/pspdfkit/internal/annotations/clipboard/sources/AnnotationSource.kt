package com.pspdfkit.internal.annotations.clipboard.sources

import android.content.ClipData
import android.text.TextUtils
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.FreeTextAnnotation
import com.pspdfkit.annotations.StampAnnotation

/**
 * Base class for annotation clipboard sources.
 * In its base state this source holds a detached annotation that can be pasted.
 */
internal open class AnnotationSource private constructor(initialValue: Annotation?) {

    /** Makes an annotation source without an annotation. */
    constructor() : this(null)

    /** Annotation held by this source, or null if there is none. */
    open var annotation: Annotation? = initialValue
        /**
         * Only this class and subclasses can replace the held annotation; callers can only read it
         * or clear it.
         */
        protected set

    /** @return TRUE if this source has an annotation, FALSE otherwise. */
    open fun hasAnnotation(): Boolean = annotation != null

    /**
     * @return TRUE if this source has content that can be pasted, FALSE otherwise.
     */
    open fun hasContent(): Boolean = false

    /** Clears annotation source. */
    open fun clear() {
        annotation = null
    }

    companion object {

        /**
         * @return [AnnotationSource] for given [ClipData], reusing a matching source from [oldSources] if there is one.
         * Image [ClipData]'s give a [StampAnnotationSource], text [ClipData]'s give a [FreeTextSource].
         * If no [ClipData] is handled null is returned.
         */
        fun createFromClipData(clipData: ClipData, oldSources: List<AnnotationSource>): AnnotationSource? {
            val description = clipData.description

            // Image is checked before text, so a clip that declares both MIME types gives a stamp
            // source.
            if (description.hasMimeType("image/*")) {
                // Only the first clip item is read, and an image clip without a URI gives no
                // source.
                val uri = clipData.getItemAt(0).uri ?: return null

                var foundUriSource: AnnotationSource? = null
                for (oldSource in oldSources) {
                    // An old stamp source is reused only if its URI equals the clip's URI, so
                    // pasting the same image again returns the same source.
                    if (oldSource is StampAnnotationSource && oldSource.uri == uri) {
                        foundUriSource = oldSource
                        break
                    }
                }

                return foundUriSource ?: StampAnnotationSource(uri)
            } else if (description.hasMimeType("text/plain")) {
                val charSequence = clipData.getItemAt(0).text

                // Null or empty text gives no source, so no blank free-text annotation is created.
                if (TextUtils.isEmpty(charSequence)) {
                    return null
                }

                var updatedOldSource: AnnotationSource? = null
                for (oldSource in oldSources) {
                    // The first FreeTextSource in the list is reused and its text is overwritten,
                    // whatever text it held before.
                    if (oldSource is FreeTextSource) {
                        oldSource.setText(charSequence.toString())
                        updatedOldSource = oldSource
                        break
                    }
                }

                return updatedOldSource ?: FreeTextSource(charSequence.toString())
            }

            return null
        }

        /**
         * @return Created [AnnotationSource] from given [Annotation]. Creates [AnnotationSource], [FreeTextSource], [StampAnnotationSource] based
         * on annotation type.
         */
        fun createFromAnnotation(annotation: Annotation): AnnotationSource {
            // Only detached annotations are accepted; an attached one throws
            // IllegalStateException.
            if (annotation.isAttached) {
                throw IllegalStateException("Annotation must be detached from document before it can be added to clipboard!")
            }

            val source: AnnotationSource
            when (annotation) {
                is FreeTextAnnotation -> {
                    source = FreeTextSource(annotation)
                }
                is StampAnnotation -> {
                    source = StampAnnotationSource(annotation)
                }
                else -> {
                    source = AnnotationSource(annotation)
                }
            }
            return source
        }
    }
}
