/*
 * Builds an f descriptor from a getter, an optional second accessor and an overridden property. It
 * takes o(), visibility and source from the getter and the name from the overridden property. The
 * second argument is true only when the accessor is non-null, and all three inputs are kept in
 * private fields.
 */
package app.descriptors

import J4.T_2
import J4.Y_2
import J4.b_2
import J4.e
import K4.g_2
import U4.f

class SyntheticPropertyDescriptor(
    ownerDescriptor: e,
    getterMethod: Y_2,
    propertyAccessorDescriptor: Y_2?,
    overriddenProperty: T_2
) : f(
    ownerDescriptor,
    g_2.s0.b(),
    getterMethod.o(),
    getterMethod.getVisibility(),
    propertyAccessorDescriptor != null,
    overriddenProperty.getName(),
    getterMethod.getSource(),
    null,
    b_2.a_2.DECLARATION,
    false,
    null
) {

    private val getterDescriptor: Y_2 = getterMethod

    private val setterDescriptor: Y_2? = propertyAccessorDescriptor

    private val overriddenDescriptor: T_2 = overriddenProperty
}
