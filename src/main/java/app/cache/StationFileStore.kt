/*
 * Declares loading, saving and deleting of the station's files: selected categories, document
 * fields, document metadata, the station device record and activity data, plus copying a file into
 * the cache and deleting a file by path. Category, metadata and station device files are addressed
 * by vault id, username and Context, and by station id where one is taken. Document fields and
 * activity data are addressed by an AppFileHelperData.
 */
package app.cache

import android.content.Context
import com.velmeria.vault.station_manager.objects.DocumentCategory
import com.velmeria.vault.station_manager.objects.StationDevice
import com.velmeria.vault.station_manager.objects.stationManagerActivityDataClass.StationManagerActivityDataClass
import java.io.File
import org.json.JSONArray

/**
 * The station's files on disk (StationFiles).
 */
interface StationFileStore {
    /**
     * Saved under station, vault and user; reading it back needs the same three values.
     */
    fun saveUserSelectedCategories(selections: List<DocumentCategory>, stationId: String, vaultId: Int, username: String, context: Context)

    /**
     * May return null, so callers need their own fallback list.
     */
    fun loadUserSelectedCategories(stationId: String, vaultId: Int, username: String, context: Context): List<DocumentCategory>?

    fun deleteUserSelectedCategories(stationId: String, vaultId: Int, username: String, context: Context)

    /**
     * Takes a File, which may be null, besides the AppFileHelperData.
     */
    fun loadDocumentFields(appFileHelperData: AppFileHelperData, file: File?): JSONArray?

    fun saveDocumentFields(array: JSONArray?, appFileHelperData: AppFileHelperData)

    fun deleteDocumentFields(appFileHelperData: AppFileHelperData)

    /**
     * Returns the metadata as a String or null; getDocumentMetadataFile gives the File for the
     * same keys.
     */
    fun loadDocumentMetadata(stationId: String, vaultId: Int, username: String, context: Context): String?

    fun getDocumentMetadataFile(stationId: String, vaultId: Int, username: String, context: Context): File

    fun deleteDocumentMetadata(stationId: String, vaultId: Int, username: String, context: Context)

    /**
     * Takes no station id, unlike loading and deleting, which both need one.
     */
    fun saveStationDevice(stationDevice: StationDevice, vaultId: Int, username: String, context: Context)

    fun loadStationDevice(stationId: String, vaultId: Int, username: String, context: Context): StationDevice?

    fun deleteStationDevice(stationId: String, vaultId: Int, username: String, context: Context)

    /**
     * Saves the whole list at once; loadActivityData returns a list or null.
     */
    fun saveActivityData(smActivityDataClasses: List<StationManagerActivityDataClass>, appFileHelperData: AppFileHelperData)

    fun loadActivityData(appFileHelperData: AppFileHelperData): List<StationManagerActivityDataClass>?

    fun deleteActivityData(appFileHelperData: AppFileHelperData)

    /**
     * Returns the copy's path as a String, or null.
     */
    fun copyToCache(originalAbsoluteFilePath: String, context: Context): String?

    fun deleteFile(fileFullPath: String)
}
