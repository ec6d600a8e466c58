/*
 * Lazily creates one shared UuidGenerator; synchronization stops concurrent first calls from
 * creating two.
 */
package com.pspdfkit.internal.utilities

internal object IdGeneratorHolder {

  private var idGenerator: IdGenerator? = null

  @JvmStatic
  @Synchronized
  fun getIdGenerator(): IdGenerator {
    if (idGenerator == null) {
      idGenerator = UuidGenerator()
    }
    return idGenerator!!
  }
}
