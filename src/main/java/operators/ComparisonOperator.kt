/*
 * Comparison operators of cache query criteria, each carrying its SQL text.
 */
package operators

enum class ComparisonOperator(private val sql: String) : Operator {
    EQUALS("="),
    IN("IN"),
    IS_NOT("IS NOT"),
    LIKE("LIKE");

    override fun sqlText(): String = sql
}
