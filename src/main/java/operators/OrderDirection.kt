/*
 * Sort directions of a cache query; the SQL text is the name.
 */
package operators

enum class OrderDirection : Operator {
    ASC,
    DESC;

    override fun sqlText(): String = name
}
