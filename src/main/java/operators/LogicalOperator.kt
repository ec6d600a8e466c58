package operators

/**
 * Joins two where criteria of a cache query; the name is written into the SQL.
 */
enum class LogicalOperator {
    AND,
    OR
}
