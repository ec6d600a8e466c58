/*
 * Builder for stamp annotation settings. It supports the note property and a list of stamp picker
 * items, which build() fills in with defaults when the caller set none.
 */
package com.pspdfkit.internal.annotations.configuration

import android.content.Context
import com.pspdfkit.annotations.configuration.AnnotationProperty
import com.pspdfkit.annotations.configuration.StampAnnotationConfiguration
import com.pspdfkit.annotations.stamps.StampPickerItem

internal class StampAnnotationConfigBuilder(private val context: Context)
    : SimpleAnnotationConfigBuilder<StampAnnotationConfiguration.Builder>(AnnotationProperty.ANNOTATION_NOTE), StampAnnotationConfiguration.Builder {

    override fun build(): StampAnnotationConfiguration {
        // Defaults are loaded from the context only when STAMP_PICKER_ITEMS is still null, so an
        // explicitly set list, even an empty one, is kept.
        if (properties.getValue<List<StampPickerItem>>(AnnotationPropertyKey.STAMP_PICKER_ITEMS) == null) {
            properties.setValue<List<StampPickerItem>>(AnnotationPropertyKey.STAMP_PICKER_ITEMS, StampPickerItem.getDefaultStampPickerItems(this.context))
        }
        return StampAnnotationConfigImpl(properties)
    }

    override fun setAvailableStampPickerItems(stampPickerItems: List<StampPickerItem>): StampAnnotationConfiguration.Builder {
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // reach the configuration.
        properties.setValue(AnnotationPropertyKey.STAMP_PICKER_ITEMS, ArrayList(stampPickerItems))
        return self()
    }
}
