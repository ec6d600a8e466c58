/*
 * A function object that always returns the fragment it was built with.
 */
package app.ui.support

import androidx.fragment.app.Fragment

class FragmentLambda(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
