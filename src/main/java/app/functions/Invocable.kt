/*
 * Lets implementers be called like functions with any arguments.
 */
package app.functions

import h4.i_2
import kotlin.jvm.internal.t_2

interface Invocable : i_2, t_2 {

    operator fun invoke(vararg args : Any) : Any
}
