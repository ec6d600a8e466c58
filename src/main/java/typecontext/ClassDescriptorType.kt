/*
 * Wraps a class descriptor as a type holder whose type is read from the descriptor on every call.
 * Equality and hashing use only the descriptor, so two wrappers of one descriptor are equal
 * whatever their source.
 */
package typecontext

import J4.e
import z5.M_2

open class ClassDescriptorType(
    private val classDescriptor: e,
    source: ClassDescriptorType?
) : TypeHolder, DescriptorHolder {
    /**
     * Falls back to this instance when no source is passed.
     */
    private val canonical = source ?: this
    private val originalDescriptor = classDescriptor

    override fun getType(): M_2 {
        return classDescriptor.l()
    }

    override fun equals(other: Any?): Boolean {
        // Any object that is not a ClassDescriptorType compares unequal.
        return this.classDescriptor == (other as? ClassDescriptorType)?.classDescriptor
    }

    override fun hashCode(): Int {
        return classDescriptor.hashCode()
    }

    final override fun descriptor(): e {
        return classDescriptor
    }

    override fun toString(): String {
        return "Class{${getType()}}"
    }
}
