/*
 * Produces ids as random UUID strings, a new one per call.
 */
package com.pspdfkit.internal.utilities

import java.util.UUID

internal class UuidGenerator : IdGenerator {
  override fun generateId(): String = UUID.randomUUID().toString()
}
