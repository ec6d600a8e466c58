/*
 * Converts a hide action to and from its flatbuffer table. Each annotation or field reference
 * becomes one Metadata table holding an optional field name plus object and generation numbers.
 * These tables are gathered into a vector stored beside the hide boolean. Reading walks the vector
 * back, turns each entry into a reference and rebuilds the action through ActionAccessors with the
 * sub-actions the caller supplies.
 */
package com.pspdfkit.internal.annotations.actions.flatbuffers

import com.pspdfkit.annotations.actions.Action
import com.pspdfkit.annotations.actions.ActionAccessors
import com.pspdfkit.annotations.actions.HideAction
import com.pspdfkit.internal.annotations.actions.AnnotationOrFieldReference
import com.pspdfkit.internal.fbs.HideActionTable
import com.pspdfkit.internal.fbs.Metadata
import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import java.util.ArrayList

/*
 * Serialization of [HideAction] to and from its flatbuffer table.
 */

fun createHideAction(
    builder: FlatBufferBuilder,
    action: HideAction
): Int {
    val annotationReferences = ActionAccessors.getAnnotationReferences(action)
    // create metadata tables
    val metadataTables = IntArray(annotationReferences.size)
    for ((i, annotationReference) in annotationReferences.withIndex()) {
        val fields = Metadata.factory
        // A null field name is written as offset 0 instead of a string, and the fourth Metadata
        // slot is always 0.
        metadataTables[i] = fields.createMetadata(
            builder,
            annotationReference.fieldName?.let { builder.createString(it) } ?: 0,
            annotationReference.objectNumber,
            annotationReference.generationNumber,
            0
        )
    }

    val fields = HideActionTable.factory
    return fields.createHideAction(
        builder,
        fields.createAnnotationReferencesVector(builder, metadataTables),
        action.shouldHide()
    )
}

fun toHideAction(
    action: HideActionTable,
    subActions: List<Action>?
): HideAction = run {
    // Metadata tables
    val annotationReferences = ArrayList<AnnotationOrFieldReference>(action.annotationReferencesLength()).apply {
        // Null vector entries are skipped, so the list can be shorter than the vector.
        for (i in 0 until action.annotationReferencesLength()) {
            val reference = action.annotationReferences(i)
            reference?.toAnnotationReference()?.let { add(it) }
        }
    }

    ActionAccessors.createHideAction(
        annotationReferences,
        action.hide,
        subActions
    )
}

/**
 * Copies only the name, object number and generation number; the fourth Metadata slot is not read
 * back.
 */
private fun Metadata.toAnnotationReference() = run {
    AnnotationOrFieldReference(
        this.name,
        this.objectNumber,
        this.generationNumber
    )
}
