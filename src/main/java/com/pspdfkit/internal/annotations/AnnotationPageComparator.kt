/*
 * Orders outline annotation items by ascending page index only, so items on the same page compare
 * equal.
 */
package com.pspdfkit.internal.annotations

import com.pspdfkit.internal.views.outline.annotations.OutlineAnnotationItem

internal class AnnotationPageComparator : Comparator<OutlineAnnotationItem> {
    override fun compare(o1: OutlineAnnotationItem, o2: OutlineAnnotationItem): Int {
        return compareValues(o1.pageIndex, o2.pageIndex)
    }
}
