/*
 * Wraps a SpannableStringBuilder whose length and get overrides route through public helpers that
 * call the builder's own implementations directly.
 */
package com.pspdfkit.internal.views.contentediting

import android.text.SpannableStringBuilder

internal class EditableSpannableText : SpannableStringBuilder {
    constructor(text: CharSequence, start: Int, end: Int) : super(text, start, end)

    /**
     * Copies all of text, from index 0 to its length.
     */
    constructor(text: CharSequence) : this(text, 0, text.length)

    fun charAtBase(index: Int): Char {
        return super.get(index)
    }

    override val length: Int
        get() = lengthBase()

    fun lengthBase(): Int {
        return super.length
    }

    override fun get(index: Int): Char {
        return charAtBase(index)
    }
}
