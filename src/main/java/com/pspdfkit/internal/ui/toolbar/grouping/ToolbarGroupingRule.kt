/*
 * Names the toolbar grouping rules; MEASUREMENT_TOOLS is the only value.
 */
package com.pspdfkit.internal.ui.toolbar.grouping

internal enum class ToolbarGroupingRule {
    MEASUREMENT_TOOLS
}
