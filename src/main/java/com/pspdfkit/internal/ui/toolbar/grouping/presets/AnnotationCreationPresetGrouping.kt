/*
 * Supplies fixed annotation creation toolbar layouts, each a list of item groups and single items,
 * chosen by how many slots the toolbar has. The constructor fills five lists for capacities 4, 5,
 * 6–7, 8 and 9 or more, and getGroupPreset only hands one of them back by capacity. The lists are
 * filled only when the rule set holds MEASUREMENT_TOOLS; otherwise every preset stays empty.
 */
package com.pspdfkit.internal.ui.toolbar.grouping.presets

import android.content.Context
import androidx.annotation.IntRange
import com.pspdfkit.R
import com.pspdfkit.internal.ui.toolbar.grouping.ToolbarGroupingRule
import com.pspdfkit.ui.toolbar.grouping.presets.AnnotationCreationToolbarItemGroups
import com.pspdfkit.ui.toolbar.grouping.presets.MenuItem
import com.pspdfkit.ui.toolbar.grouping.presets.PresetMenuItemGroupingRule
import java.util.EnumSet

internal class AnnotationCreationPresetGrouping(context: Context, groupingRules: EnumSet<ToolbarGroupingRule>) :
    PresetMenuItemGroupingRule(context) {
    /**
     * List of presets to use when measurement tools group needs to be preserved.
     */
    private val presetForCapacity4: ArrayList<MenuItem> = ArrayList(4)
    private val presetForCapacity5: ArrayList<MenuItem> = ArrayList(5)
    private val presetForCapacity6: ArrayList<MenuItem> = ArrayList(6)
    private val presetForCapacity8: ArrayList<MenuItem> = ArrayList(8)
    private val presetForCapacity9: ArrayList<MenuItem> = ArrayList(9)

    /**
     * An empty rule set makes require throw IllegalArgumentException. MEASUREMENT_TOOLS is the
     * enum's only value, so any set that passes this check contains it and all five lists get
     * filled.
     */
    init {
        require(groupingRules.isNotEmpty()) { "Grouping rules may not be empty." }

        if (groupingRules.contains(ToolbarGroupingRule.MEASUREMENT_TOOLS)) {
            // The picker entry appears once in every preset, always just before the undo/redo
            // entries.
            val picker = R.id.pspdf__annotation_creation_toolbar_item_picker

            // Capacity: 4.
            presetForCapacity4.add(AnnotationCreationToolbarItemGroups.MARKUP_GROUP_EXTRA)
            // With only four slots, drawing and measurement tools share one combined group.
            presetForCapacity4.add(AnnotationCreationToolbarItemGroups.DRAWING_GROUP_PLUS_MEASUREMENTS)
            presetForCapacity4.add(MenuItem(picker))
            presetForCapacity4.add(AnnotationCreationToolbarItemGroups.UNDO_REDO_GROUP)

            // Capacity: 5.
            presetForCapacity5.add(AnnotationCreationToolbarItemGroups.MARKUP_GROUP_EXTRA)
            presetForCapacity5.add(AnnotationCreationToolbarItemGroups.DRAWING_GROUP)
            // At capacity 5, measurements move out of the drawing group into a slot of their own.
            presetForCapacity5.add(AnnotationCreationToolbarItemGroups.MEASUREMENTS_GROUP)
            presetForCapacity5.add(MenuItem(picker))
            presetForCapacity5.add(AnnotationCreationToolbarItemGroups.UNDO_REDO_GROUP)

            // Capacity: [6-7]
            presetForCapacity6.add(AnnotationCreationToolbarItemGroups.MARKUP_GROUP)
            // Capacities 6 and 7 both get this six-entry list, which swaps the extra markup group
            // for the plain one and merges writing with multimedia.
            presetForCapacity6.add(AnnotationCreationToolbarItemGroups.WRITING_AND_MULTIMEDIA_GROUP)
            presetForCapacity6.add(AnnotationCreationToolbarItemGroups.DRAWING_GROUP)
            presetForCapacity6.add(AnnotationCreationToolbarItemGroups.MEASUREMENTS_GROUP)
            presetForCapacity6.add(MenuItem(picker))
            presetForCapacity6.add(AnnotationCreationToolbarItemGroups.UNDO_REDO_GROUP)

            // Capacity: 8.
            presetForCapacity8.add(AnnotationCreationToolbarItemGroups.MARKUP_GROUP)
            presetForCapacity8.add(AnnotationCreationToolbarItemGroups.WRITING_GROUP)
            // At capacity 8, writing and multimedia are split apart and the eraser leaves the
            // drawing group as its own item, giving eight entries.
            presetForCapacity8.add(AnnotationCreationToolbarItemGroups.DRAWING_GROUP_NO_ERASER)
            presetForCapacity8.add(AnnotationCreationToolbarItemGroups.MEASUREMENTS_GROUP)
            presetForCapacity8.add(AnnotationCreationToolbarItemGroups.MULTIMEDIA_GROUP)
            presetForCapacity8.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_eraser))
            presetForCapacity8.add(MenuItem(picker))
            presetForCapacity8.add(AnnotationCreationToolbarItemGroups.UNDO_REDO_GROUP)

            // Capacity [9-+Infinity]
            presetForCapacity9.add(AnnotationCreationToolbarItemGroups.MARKUP_GROUP)
            presetForCapacity9.add(AnnotationCreationToolbarItemGroups.WRITING_GROUP)
            presetForCapacity9.add(AnnotationCreationToolbarItemGroups.DRAWING_GROUP_NO_ERASER)
            presetForCapacity9.add(AnnotationCreationToolbarItemGroups.MEASUREMENTS_GROUP)
            presetForCapacity9.add(AnnotationCreationToolbarItemGroups.MULTIMEDIA_GROUP)
            presetForCapacity9.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_eraser))
            presetForCapacity9.add(MenuItem(picker))
            // From capacity 9, undo and redo become two separate items instead of one group,
            // giving nine entries.
            presetForCapacity9.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_undo))
            presetForCapacity9.add(MenuItem(R.id.pspdf__annotation_creation_toolbar_item_redo))
        }
    }

    /**
     * Capacities are matched in order, for example 7 gives the six-entry list. Both the last two
     * branches return the nine-entry list, so itemsCount never changes the result, and a capacity
     * below 4 also falls through to the nine-entry list.
     */
    override fun getGroupPreset(@IntRange(from = 4) capacity: Int, itemsCount: Int): List<MenuItem> {
        return if (capacity == 4) {
            presetForCapacity4
        } else if (capacity == 5) {
            presetForCapacity5
        } else if (capacity in 6..7) {
            presetForCapacity6
        } else if (capacity == 8) {
            presetForCapacity8
        } else if (capacity >= 9 && capacity < itemsCount) {
            presetForCapacity9
        } else {
            presetForCapacity9
        }
    }

    /**
     * Always true, whatever the grouping rules.
     */
    override fun areGeneratedGroupItemsSelectable(): Boolean = true
}
