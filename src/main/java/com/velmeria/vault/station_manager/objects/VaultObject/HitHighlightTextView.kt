package com.velmeria.vault.station_manager.objects.VaultObject

import android.content.Context
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/**
 * TextView subclass that is capable of processing the layout and adjusting the string such that the hit highlight
 * window is visible and in the context of the other filtered properties to be displayed with the hit target
 * highlighted.
 */
class HitHighlightTextView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : TextView(context, attrs, defStyleAttr, defStyleRes) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    var spannedText: SpannableStringBuilder? = null

    override fun setText(text: CharSequence?, type: BufferType?) {
        // Super runs first so plain text still displays, just without rewriting.
        super.setText(text, type)

        // can be processed only if coming in as a SpannableStringBuilder
        if (text is SpannableStringBuilder) {
            // Kept so the listener can read this text's spans after layout.
            this.spannedText = text
        } else {
            this.spannedText = null
            return
        }

        // add a listener to process the layout once it's determined
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            // Removed on its first call, so each builder passed to setText gets one rewrite pass
            // after its next layout.
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // don't care anymore
                this@HitHighlightTextView.removeOnLayoutChangeListener(this)

                // bail if didn't get a spannable
                if (spannedText == null) return

                // bail if no layout yet
                if (layout == null) return
                // Local copy lets the offset checks below use one layout.
                val layout = layout
                // The first line's drawn width is the room available; if the whole text's
                // unwrapped width fits in it, nothing is rewritten.
                val restrictedWidth = layout!!.getLineWidth(0)

                // check how much room we have; if it's ok, don't perform extra processing
                if (Layout.getDesiredWidth(spannedText, paint) <= restrictedWidth) return

                // otherwise, process the layout
                spannedText?.apply {
                    // Only the first StyleSpan is treated as the hit; any later ones are ignored.
                    val spans = getSpans(0, length, StyleSpan::class.java)
                    if (spans != null && spans.size > 0) {
                        val span = spans[0]
                        val spanStart = getSpanStart(span)
                        val spanEnd = getSpanEnd(span)

                        // if it's offscreen...
                        if (layout.getPrimaryHorizontal(spanEnd) >= restrictedWidth) {
                            // find the string span, we need to display this along with the substring
                            val stringSpan = findStringSpan(this)

                            // rebuild the text displayed with the filter string showing up before ...
                            this@HitHighlightTextView.text = TextUtils.concat(SpannableString("$stringSpan..."), subSequence(spanStart, length))
                        }
                    }
                }
            }

            private fun findStringSpan(spannable: SpannableStringBuilder?): String? {
                var selectedStringSpan: String? = null

                spannable?.apply {
                    // String objects attached as spans carry the prefix shown before the ellipsis;
                    // a null result makes the prefix the text "null".
                    val stringSpans = getSpans(0, length, String::class.java)
                    if (stringSpans != null && stringSpans.size > 0) {
                        nextSpanTransition(0, length, String::class.java)
                        // the first string span is the one shown before the highlighted text
                        selectedStringSpan = stringSpans[0]
                    }
                }

                return selectedStringSpan
            }
        })
    }
}
