package app.cache

/**
 * assignmentFrequency may be null, independently of the two document counts.
 */
data class CategoryAssignmentData(val assignmentFrequency:Map<String,Int>?, val numUnassigned:Int, val totalNumDocs:Int)
