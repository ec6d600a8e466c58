package app.support2

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * Short descriptions of fragments and bundles for lifecycle log lines.
 */
object ActionItem {
    fun describeFragment(fragment: Fragment): String =
        fragment.javaClass.simpleName + "@" + Integer.toHexString(System.identityHashCode(fragment))

    fun describeBundle(bundle: Bundle): String =
        bundle.keySet().joinToString(prefix = "{", postfix = "}") { key -> "$key=${bundle.get(key)}" }
}
