/*
 * Sealed base giving each metadata kind a storage path and column values.
 */
package com.velmeria.vault.station_manager.ims.Cache.File

sealed class DocumentMetadata {
    abstract fun getValues(): Map<String, Any?>
    abstract fun getPath(): String
}
