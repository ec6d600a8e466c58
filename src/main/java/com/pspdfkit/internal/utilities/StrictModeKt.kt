/*
 * Runs a block under a looser StrictMode thread or VM policy, then restores the previous policies
 * in finally, even when the block throws.
 */
package com.pspdfkit.internal.utilities

import android.os.StrictMode

internal fun runWithDiskReadsAllowed(action: Runnable) {
  // allowThreadDiskReads returns the policy that was in force before it relaxed disk reads.
  val oldPolicy = StrictMode.allowThreadDiskReads()
  try {
    action.run()
  } finally {
    StrictMode.setThreadPolicy(oldPolicy)
  }
}

internal inline fun <T> runWithDiskReadsAllowed(crossinline action: () -> T): T {
  val oldPolicy = StrictMode.allowThreadDiskReads()
  try {
    return action()
  } finally {
    StrictMode.setThreadPolicy(oldPolicy)
  }
}

internal inline fun <T> withPoliciesRelaxed(crossinline action: () -> T): T {
  val oldThreadPolicy = StrictMode.getThreadPolicy()
  val oldVmPolicy = StrictMode.getVmPolicy()
  try {
    // LAX turns off every thread and VM check until the finally block restores the old policies.
    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
    StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
    return action()
  } finally {
    StrictMode.setThreadPolicy(oldThreadPolicy)
    StrictMode.setVmPolicy(oldVmPolicy)
  }
}
