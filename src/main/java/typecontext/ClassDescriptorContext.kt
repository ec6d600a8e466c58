/*
 * A type context built for a class descriptor that hands back its stored scope as a ScopeProvider.
 * Its text form joins getType() with that descriptor.
 */
package typecontext

import J4.e
import i5.f
import z5.E_2

class ClassDescriptorContext(private val classDescriptor: e, receiverType: E_2, private val scope: f, typeHolder: TypeHolder) :
    TypeContext(receiverType, typeHolder), ScopeProvider {

    override fun getScope(): f {
        return scope
    }

    override fun toString(): String {
        return "${getType()}: Ctx { $classDescriptor }"
    }
}
