package operators

/**
 * The operator of one cache query criterion, a comparison or an ordering.
 */
interface Operator {
    fun sqlText(): String
}
