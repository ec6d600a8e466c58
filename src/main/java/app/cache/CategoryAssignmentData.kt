/*
 * Holds per-category assignment counts plus unassigned and total document counts.
 */
package app.cache

import app.station.state.CategoryLabelAndPublicKey

data class CategoryAssignmentData(val assignmentFrequency:Map<CategoryLabelAndPublicKey,Int>?, val numUnassigned:Int, val totalNumDocs:Int)
