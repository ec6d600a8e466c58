/*
 * A ConstraintLayout banner that inflates an image-item layout into itself and, when created from
 * XML, styles it from the WarningModeBanner attributes: icon from index 2 (falling back to the
 * warning drawable), background color from index 0 and label text color from index 1. The label's
 * clicks are routed to this view's own onClick.
 */
package com.velmeria.vault.station_manager.commonui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.binding.ImageItemBinding
import app.attrs.StyleableAttributes
import com.velmeria.vault.station_manager.R

class WarningModeBannerView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Gives the view a real two-argument constructor, the signature the layout inflater looks up
     * when building the view from XML, since the primary constructor's defaults are not exposed
     * that way.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private val binding = ImageItemBinding.inflate(LayoutInflater.from(context), this, true)

    // Not stored; always reads as null
    var bannerClickListener: BannerClickListener?
        get() = null
        set(value) {}

    init {
        // Attributes are read only when an AttributeSet is given, so a view built in code keeps
        // the layout's own icon and colors.
        attrs?.let {
            context.obtainStyledAttributes(attrs, StyleableAttributes.WarningModeBanner, 0, 0).run {
                // Set the icon
                val iconId = getResourceId(2, R.drawable.xic_warning)
                val icon = context.getDrawable(iconId)
                binding.icon.setImageDrawable(icon)
                // Set the background color
                if (hasValue(0)) {
                    // Only the default color of the state list is applied, so any state-specific
                    // colors are dropped.
                    getColorStateList(0)?.let { colorState ->
                        binding.container.setBackgroundColor(colorState.defaultColor)
                    }
                }
                // Set the text color
                if (hasValue(1)) {
                    getColorStateList(1)?.let { colorState ->
                        binding.label.setTextColor(colorState.defaultColor)
                    }
                }
                // Returns the TypedArray to the platform pool, so it must come after every read
                // above.
                recycle()
            }
        }

        binding.label.setOnClickListener(this)
    }

    override fun onClick(v: View?) {

    }

    interface BannerClickListener {

    }
}
