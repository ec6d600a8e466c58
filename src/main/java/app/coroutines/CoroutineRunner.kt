/*
 * Runs a block that takes a receiver and a completion object, and turns what the block returns or
 * throws into either a resumeWith call or a returned value. startUndispatched wraps the completion
 * through h_2.a and resumes the wrapped object. It brackets the block with I_2.c and I_2.a on the
 * completion's context. The two scope runners pass the scope itself as the completion, box thrown
 * errors in B_2 and hand the result to scope.j0. They then rethrow the B_2 cause, unwrap the state
 * through D0_2.h, or return b_2.e().
 */
package app.coroutines

import O5.B_2
import O5.D0_2
import T5.A_2
import T5.I_2
import h4.u_2
import h4.v_2
import kotlin.coroutines.jvm.internal.h_2
import kotlinx.coroutines.TimeoutCancellationException
import l4.d
import m4.b_2
import app.functions.p_2

object CoroutineRunner {

    fun <R, T> startUndispatched(
        block: p_2<R, d<T>, Any?>,
        receiver: R,
        completion: d<T>
    ) {
        // The block and every resume below use this wrapped object, not the raw completion.
        val delegatedCompletion = h_2.a(completion)

        val result = try {
            val context = completion.context
            val oldValue = I_2.c(context, null)
            try {
                block.invoke(receiver, delegatedCompletion)
            } finally {
                // Runs in finally so the value I_2.c replaced is put back even when the block
                // throws.
                I_2.a(context, oldValue)
            }
        } catch (e: Throwable) {
            // Any throw, from the block or from I_2.c or I_2.a, is resumed as v_2.a(e). The return
            // skips the result check below.
            delegatedCompletion.resumeWith(u_2.b(v_2.a(e)))
            return
        }
        // A result equal to b_2.e() resumes nothing here; any other value, null included, resumes
        // at once.
        if (result !== b_2.e()) {
            delegatedCompletion.resumeWith(u_2.b(result))
        }
    }

    fun <T, R> runInScope(
        scope: A_2<T>,
        receiver: R,
        block: p_2<R, d<T>, Any?>
    ): Any? {
        @Suppress("UNCHECKED_CAST")
        val rawBlock = block as p_2<R, d<Any?>, Any?>
        var result: Any? = try {
            rawBlock.invoke(receiver, scope as d<Any?>)
        } catch (e: Throwable) {
            // Boxing the throwable lets j0 receive a failure as an ordinary value instead of
            // unwinding past it.
            B_2(e)
        }

        if (result === b_2.e()) return b_2.e()

        val finalState = scope.j0(result)
        // The state D0_2.b is reported to the caller as b_2.e(), the same as when the block itself
        // returned b_2.e().
        if (finalState === D0_2.b) {
            result = b_2.e()
        } else {
            if (finalState is B_2) {
                throw finalState.a
            }
            result = D0_2.h(finalState)
        }

        return result
    }

    // A timeout of this very scope is not rethrown; only the block's own failure is.
    fun <T, R> runInScopeWithTimeout(
        scope: A_2<T>,
        receiver: R,
        block: p_2<R, d<T>, Any?>
    ): Any? {
        @Suppress("UNCHECKED_CAST")
        val rawBlock = block as p_2<R, d<Any?>, Any?>
        var result: Any? = try {
            rawBlock.invoke(receiver, scope as d<Any?>)
        } catch (e: Throwable) {
            B_2(e)
        }

        if (result !== b_2.e()) {
            val finalState = scope.j0(result)
            if (finalState === D0_2.b) {
                result = b_2.e()
            } else if (finalState is B_2) {
                val cause = finalState.a
                // If the block returned normally while the scope's own timeout fired, nothing is
                // thrown and the raw block value is returned, not unwrapped by D0_2.h.
                if (cause is TimeoutCancellationException && cause.a === scope) {
                    if (result is B_2) {
                        throw result.a
                    }
                } else {
                    // Any other cause is rethrown, including a timeout whose field a is some other
                    // scope.
                    throw cause
                }
            } else {
                result = D0_2.h(finalState)
            }
        } else {
            result = b_2.e()
        }

        return result
    }
}
