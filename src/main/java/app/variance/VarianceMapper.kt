/*
 * Converts a reflection Variance to its matching VarianceKind, one branch per constant; Java
 * callers see it as static VarianceMapper.toVarianceKind.
 */
@file:JvmName("VarianceMapper")

package app.variance

import kotlin.reflect.jvm.internal.impl.types.Variance

fun Variance.toVarianceKind(): VarianceKind =
    when (this) {
        Variance.INVARIANT -> VarianceKind.INV
        Variance.IN_VARIANCE -> VarianceKind.IN
        Variance.OUT_VARIANCE -> VarianceKind.OUT
    }
