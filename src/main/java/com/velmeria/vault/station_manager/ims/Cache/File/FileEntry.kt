/*
 * Wraps one cached file's column map, read back through typed getters, and opens the file's
 * contents by its stored FileName; subclasses decide the bind arguments.
 */
package com.velmeria.vault.station_manager.ims.Cache.File

import app.cache.FileStreams
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.ims.Cache.VaultScopedBase
import java.io.InputStream

abstract class FileEntry(val colValues: Map<String, Any?>, vault: Vault) :
    VaultScopedBase(vault) {

    abstract fun getBindArgs(): Array<Any>

    /**
     * Casting through Number accepts any numeric column type; a missing or non-numeric value
     * throws.
     */
    fun getDocumentId(): Int {
        return (colValues["DocumentID"] as Number).toInt()
    }

    fun getFileName(): String {
        return colValues["FileName"] as String
    }

    fun getMajorVersion(): Int {
        return (colValues["MajorVersion"] as Number).toInt()
    }

    fun getMinorVersion(): Int {
        return (colValues["MinorVersion"] as Number).toInt()
    }

    /**
     * Returns whatever FileStreams.openFile gives for this name, passing the application instance.
     */
    fun openStream(): InputStream? {
        return FileStreams.openFile(
            getFileName(),
            DocViewerApp.Companion.applicationInstance
        )
    }

}
