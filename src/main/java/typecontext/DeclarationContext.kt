/*
 * A type context for a declaration that exposes its descriptor publicly and returns the stored
 * scope. Its text form shows only the descriptor.
 */
package typecontext

import J4.a_2
import i5.f
import z5.E_2

class DeclarationContext(
    val declarationDescriptor: a_2,
    receiverType: E_2,
    private val scope: f,
    typeHolder: TypeHolder
) : TypeContext(receiverType, typeHolder), ScopeProvider {

    override fun getScope(): f {
        return scope
    }

    override fun toString(): String {
        return "Cxt { $declarationDescriptor }"
    }
}
