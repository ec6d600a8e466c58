/*
 * Holds stateless function objects as singletons, so each accessor returns the same instance on
 * every call instead of creating a new lambda.
 */
package app.support

object Lambdas {

    /**
     * Each private object implements a Kotlin function type directly, and these fields expose them
     * as plain function types.
     */
    private val IDENTITY: (Any?) -> Any? = IdentityFunction
    private val ALWAYS_TRUE: (Any?) -> Boolean = AlwaysTrueFunction
    private val ALWAYS_NULL: (Any?) -> Any? = AlwaysNullFunction
    private val NO_OP_1: (Any?) -> Unit = NoOpFunction1
    private val NO_OP_2: (Any?, Any?) -> Unit = NoOpFunction2
    private val NO_OP_3: (Any?, Any?, Any?) -> Unit = NoOpFunction3

    fun alwaysTrue(): (Any?) -> Boolean = ALWAYS_TRUE

    fun noOp3(): (Any?, Any?, Any?) -> Unit = NO_OP_3

    private object IdentityFunction : (Any?) -> Any? {
        override fun invoke(p1: Any?): Any? {
            return p1
        }
    }

    private object AlwaysTrueFunction : (Any?) -> Boolean {
        override fun invoke(p1: Any?): Boolean {
            return true
        }
    }

    private object AlwaysNullFunction : (Any?) -> Any? {
        override fun invoke(p1: Any?): Any? {
            return null
        }
    }

    private object NoOpFunction1 : (Any?) -> Unit {
        override fun invoke(p1: Any?) = Unit
    }

    private object NoOpFunction2 : (Any?, Any?) -> Unit {
        override fun invoke(p1: Any?, p2: Any?) = Unit
    }

    private object NoOpFunction3 : (Any?, Any?, Any?) -> Unit {
        override fun invoke(p1: Any?, p2: Any?, p3: Any?) = Unit
    }
}
