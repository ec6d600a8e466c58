package com.pspdfkit.internal.annotations.actions

/**
 * A class which is used as a key to refer to annotations or form elements.
 *
 * @param fieldName    When set the element is a form element and the name specifies the elements name. The generation and object number is undefined in that case.
 * @param objectNumber The objectNumber of this reference in the PDF. Only set when [fieldName] is `null`
 * @param generationNumber The generationNumber of this reference in the PDF. Only set when [fieldName] is `null`
 */
class AnnotationOrFieldReference constructor(
        val fieldName: String?,
        val objectNumber: Int,
        val generationNumber: Int) {

    constructor(objectNumber: Int, generationNumber: Int) : this(null, objectNumber, generationNumber)
    constructor(fieldName: String) : this(fieldName, 0, 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is AnnotationOrFieldReference) {
            return false
        }

        // Only objectNumber and fieldName are compared; generationNumber never affects equality or
        // hashCode.
        if (this.objectNumber != other.objectNumber) {
            return false
        }

        if (fieldName != other.fieldName) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals. A field reference built from a name alone always has
        // objectNumber 0.
        return 31 * objectNumber + (fieldName?.hashCode() ?: 0)
    }

    override fun toString(): String {
        if (fieldName != null) {
            return "FormElement(fieldName=$fieldName)"
        } else {
            return "Annotation(objectNumber=$objectNumber,generationNumber=$generationNumber)"
        }
    }
}
