/*
 * Converts reset-form and submit-form actions to and from their flatbuffer tables. Each writer
 * first builds one Metadata table per field name, then a vector of those tables, then the action
 * table. Each reader walks that vector back into a list of names. Submit flags travel as a ULong
 * bitmask, and flagMap is the single table that both flagsToBits and bitsToFlags consult, so
 * encoding and decoding stay in step. Sub-actions are not written here; callers pass them in when
 * reading.
 */
package com.pspdfkit.internal.annotations.actions.flatbuffers

import com.pspdfkit.annotations.actions.Action
import com.pspdfkit.annotations.actions.ResetFormAction
import com.pspdfkit.annotations.actions.SubmitFormAction
import com.pspdfkit.annotations.actions.SubmitFormAction.SubmitFormActionFlag
import com.pspdfkit.internal.fbs.Metadata
import com.pspdfkit.internal.fbs.ResetFormActionTable
import com.pspdfkit.internal.fbs.SubmitFormActionTable
import com.pspdfkit.internal.utilities.StringUtils
import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import java.util.ArrayList
import java.util.EnumSet

/*
 * Serialization of [ResetFormAction] and [SubmitFormAction] to and from their flatbuffer tables.
 */

// Bit value of each submit flag inside the serialized flags field.
private val flagMap: Map<SubmitFormActionFlag, ULong> =
    mapOf(
        SubmitFormAction.SubmitFormActionFlag.INCLUDE_EXCLUDE to 1uL,
        SubmitFormAction.SubmitFormActionFlag.INCLUDE_NO_VALUE_FIELDS to 2uL,
        SubmitFormAction.SubmitFormActionFlag.EXPORT_FORMAT to 4uL,
        SubmitFormAction.SubmitFormActionFlag.GET_METHOD to 8uL,
        SubmitFormAction.SubmitFormActionFlag.SUBMIT_COORDINATES to 16uL,
        SubmitFormAction.SubmitFormActionFlag.XFDF to 32uL,
        SubmitFormAction.SubmitFormActionFlag.INCLUDE_APPEND_SAVES to 64uL,
        SubmitFormAction.SubmitFormActionFlag.INCLUDE_ANNOTATIONS to 128uL,
        SubmitFormAction.SubmitFormActionFlag.SUBMIT_PDF to 256uL,
        SubmitFormAction.SubmitFormActionFlag.CANONICAL_FORMAT to 512uL,
        SubmitFormAction.SubmitFormActionFlag.EXCLUDE_NON_USER_ANNOTATIONS to 1024uL,
        SubmitFormAction.SubmitFormActionFlag.EMBED_FORM to 8192uL
    )

fun createResetFormAction(
    builder: FlatBufferBuilder,
    action: ResetFormAction
): Int {
    // Child tables and strings are built before the parent table, because a flatbuffer table can
    // only refer to objects that are already finished in the builder.
    val metadataTables = IntArray(action.fieldNames.size)
    for ((i, s) in action.fieldNames.withIndex()) {
        // Only the name offset is filled in; the three numeric Metadata slots are written as 0.
        metadataTables[i] = Metadata.factory.createMetadata(builder, builder.createString(s), 0, 0, 0)
    }
    val fields = ResetFormActionTable.factory
    return fields.createResetFormAction(
        builder,
        fields.createFieldNamesVector(builder, metadataTables),
        if (action.shouldExcludeFormFields()) 1u else 0u  // just the first bit is set
    )
}

fun toResetFormAction(
    resetFormAction: ResetFormActionTable,
    subActions: List<Action>?
): Action = run {
    // The list is sized to the vector length, but null entries and entries without a name are
    // skipped, so the result can be shorter.
    val fieldNames = ArrayList<String>(resetFormAction.fieldNamesLength()).apply {
        for (i in 0 until resetFormAction.fieldNamesLength()) {
            val metadataField = resetFormAction.fieldNames(i)
            metadataField?.name?.let { add(it) }
        }
    }
    // Only bit 0 is read back, matching the single bit the writer sets; for example, flags 3 gives
    // exclude = true.
    val exclude = (resetFormAction.flags and 1u) != 0u

    ResetFormAction(fieldNames, exclude, subActions)
}

fun createSubmitFormAction(
    builder: FlatBufferBuilder,
    action: SubmitFormAction
): Int {
    // The uri string, the name tables and the vector are all created before createSubmitFormAction
    // opens the parent table.
    val metadataTables = IntArray(action.fieldNames.size)
    for ((i, s) in action.fieldNames.withIndex()) {
        metadataTables[i] = Metadata.factory.createMetadata(builder, builder.createString(s), 0, 0, 0)
    }
    val fields = SubmitFormActionTable.factory
    return fields.createSubmitFormAction(
        builder,
        builder.createString(action.uri),
        fields.createFieldNamesVector(builder, metadataTables),
        flagsToBits(action.flags)
    )
}

fun toSubmitFormAction(
    submitFormAction: SubmitFormActionTable,
    subActions: List<Action>?
): Action = run {
    val fieldNames = ArrayList<String>(submitFormAction.fieldNamesLength()).apply {
        for (i in 0 until submitFormAction.fieldNamesLength()) {
            val metadataField = submitFormAction.fieldNames(i)
            metadataField?.name?.let { add(it) }
        }
    }

    // The url is passed through StringUtils.stringOf and the bitmask is expanded with bitsToFlags.
    SubmitFormAction(
        StringUtils.stringOf(submitFormAction.url),
        fieldNames,
        bitsToFlags(submitFormAction.flags),
        subActions
    )
}

/**
 * ORs together the bit of each flag in the set; for example, {GET_METHOD, XFDF} gives 8 or 32 =
 * 40. A flag with no flagMap entry adds 0, so it is silently lost.
 */
private fun flagsToBits(flags: EnumSet<SubmitFormActionFlag>): ULong {
    // Check essentials
    if (flags.isEmpty()) {
        // The early return gives the same 0 that the loop would produce for an empty set.
        return 0uL
    }
    // Go throw all the flags contained in this set and calculate the integer of the set bits
    var flagBits = 0uL
    for (flag in flags) {
        flagBits = flagBits or (flagMap[flag] ?: 0uL)
    }

    return flagBits
}

/**
 * Reverses flagsToBits by testing each flagMap bit against flagBits; for example, 40 yields
 * {GET_METHOD, XFDF}. Set bits with no map entry, such as 2048, are ignored.
 */
fun bitsToFlags(flagBits: ULong): EnumSet<SubmitFormActionFlag> {
    val flags = EnumSet.noneOf(SubmitFormActionFlag::class.java)
    for ((flag, value) in flagMap) {
        val masked = value and flagBits
        if (masked != 0uL) {
            flags.add(flag)
        }
    }
    return flags
}
