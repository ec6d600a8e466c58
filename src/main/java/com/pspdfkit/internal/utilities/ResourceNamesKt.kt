/*
 * Maps resource ids to their entry names and formats them as a list, e.g. "[a, b]".
 */
package com.pspdfkit.internal.utilities

import android.content.Context

internal fun resourceNamesToString(resources: List<Int>, context: Context): String {
  return resources.map { resource -> (context.resources.getResourceEntryName(resource)) }.toString()
}
