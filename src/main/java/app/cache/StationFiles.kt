/*
 * Stores station-manager data for a user under the app-private "station_manager" directory, in a
 * tree of username, then vault_<id>, then station_<id>. Each path helper creates its own directory
 * level after its parent's helper has created the level above it, so callers never need to prepare
 * folders. Category selections and station devices are stored as plain JSON text. Activity data
 * and document fields are written through EncryptedStreamHelper.saveObject and read back through
 * readObject2. copyToCache writes a copy of an encrypted file, read through EncryptedStreams, into
 * a shared temp_video folder.
 */
package app.cache

import android.content.Context
import app.crypto.copyStream
import app.security.encryptedstreams.EncryptedStreamHelper
import app.security.encryptedstreams.EncryptedStreams
import com.velmeria.vault.station_manager.objects.DocumentCategory
import com.velmeria.vault.station_manager.objects.StationDevice
import com.velmeria.vault.station_manager.objects.stationManagerActivityDataClass.StationManagerActivityDataClass
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import galnotro.GalnoTro
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray

abstract class StationFiles {


    companion object : StationFileStore {

        /**
         * Public so other code can address the vault-level file by path. Calling it creates the
         * user and vault directories as a side effect.
         */
        fun getDocumentFieldsPath(vaultId: Int, username: String, context: Context): String {
            return "${getVaultDir(vaultId, username, context).absolutePath}/documentFieldsPropertiesResponse.jetsec"
        }

        fun getActivityDataPath(vaultId: Int, username: String, context: Context): String {
            return "${getVaultDir(vaultId, username, context).absolutePath}/stationManagerActivity.jetsec"
        }

        @Synchronized
        @Throws(IOException::class)
        override fun saveUserSelectedCategories(
            selections: List<DocumentCategory>,
            stationId: String,
            vaultId: Int,
            username: String,
            context: Context
        ) {
            val file = getUserSelectedCategoriesFile(stationId, vaultId, username, context)
            val content = Json.encodeToString(ListSerializer(DocumentCategory.serializer()), selections)
            // The old file is removed before the new content is written. If writeText throws, no
            // previous selection is left, and the IOException reaches the caller.
            file.delete()
            file.createNewFile()
            file.writeText(content)
        }

        @Synchronized
        override fun loadUserSelectedCategories(
            stationId: String,
            vaultId: Int,
            username: String,
            context: Context
        ): List<DocumentCategory>? {
            val file = getUserSelectedCategoriesFile(stationId, vaultId, username, context)
            // Returns null both when no file exists and when it cannot be read or decoded. A
            // stored "[]" comes back as an empty list, not null.
            if (file.exists()) {
                try {
                    val content = file.readText()
                    return Json.decodeFromString(ListSerializer(DocumentCategory.serializer()), content)
                } catch (e: Exception) {
                    GalnoTro.logDebug("readUserSelectedCategories() file exists but read failed: $stationId $vaultId $username")
                }
            }
            return null
        }

        /**
         * A non-null file argument replaces the default vault-level location. Any failure returns
         * null after a debug log, including a non-String result from readFileText.
         */
        override fun loadDocumentFields(appFileHelperData: AppFileHelperData, file: File?): JSONArray? {
            try {
                val file = file ?: getDocumentFieldsFile(
                    appFileHelperData.vault.id,
                    appFileHelperData.username,
                    appFileHelperData.context
                )

                return if (file.exists()) {
                    JSONArray(readFileText(appFileHelperData, file))
                } else {
                    null
                }

            } catch (e: Exception) {
                GalnoTro.logDebug("Error reading DocumentFieldsPropertiesResponse from disk")
            }
            return null
        }

        override fun loadDocumentMetadata(
            stationId: String,
            vaultId: Int,
            username: String,
            context: Context
        ): String? {
            try {
                val file = getDocumentMetadataFile(stationId, vaultId, username, context)
                // Gives three distinct results: null when the file is missing or reading throws,
                // "" when readBytes returns something other than a ByteArray, and otherwise the
                // bytes decoded as UTF-8.
                return if (file.exists()) {
                    (EncryptedStreamHelper.readBytes(file, context) as? ByteArray)?.toString(Charsets.UTF_8)
                        ?: ""
                } else {
                    null
                }
            } catch (e: Exception) {
                GalnoTro.logDebug("Error reading DocumentFieldsPropertiesResponse from disk")
            }
            return null
        }

        /**
         * The file is keyed by stationDevice.station.id, so loadStationDevice must be called with
         * that same id to find it.
         */
        override fun saveStationDevice(stationDevice: StationDevice, vaultId: Int, username: String, context: Context) {
            val file = getDeviceFile(stationDevice.station.id, vaultId, username, context)
            val content = Json.encodeToString(StationDevice.serializer(), stationDevice)
            file.delete()
            file.createNewFile()
            file.writeText(content)
        }

        override fun loadStationDevice(stationId: String, vaultId: Int, username: String, context: Context): StationDevice? {
            val file = getDeviceFile(stationId, vaultId, username, context)
            // Unlike the other loads, nothing here catches errors. A malformed file makes
            // decodeFromString throw to the caller instead of returning null.
            if (file.exists()) {
                val content = file.readText()
                return Json.decodeFromString(StationDevice.serializer(), content)
            }
            return null
        }

        override fun getDocumentMetadataFile(stationId: String, vaultId: Int, username: String, context: Context): File {
            val stationDir = getStationDir(stationId, vaultId, username, context)
            return File(stationDir, "document_metadata")
        }

        @Synchronized
        override fun deleteUserSelectedCategories(stationId: String, vaultId: Int, username: String, context: Context) {
            val file = getUserSelectedCategoriesFile(stationId, vaultId, username, context)
            file.delete()
        }

        override fun deleteStationDevice(stationId: String, vaultId: Int, username: String, context: Context) {
            val file = getDeviceFile(stationId, vaultId, username, context)
            file.delete()
        }

        override fun saveActivityData(
            smActivityDataClasses: List<StationManagerActivityDataClass>,
            appFileHelperData: AppFileHelperData
        ) {
            val file = getActivityDataFile(
                appFileHelperData.vault.id,
                appFileHelperData.username,
                appFileHelperData.context
            )
            // The old file is deleted first. Whatever saveObject does on failure, the previous
            // activity list is already gone.
            file.delete()
            val content = Json.encodeToString(ListSerializer(StationManagerActivityDataClass.serializer()), smActivityDataClasses)

            EncryptedStreamHelper.saveObject(file.path, content)
        }

        override fun loadActivityData(appFileHelperData: AppFileHelperData): List<StationManagerActivityDataClass>? {
            try {
                val file = getActivityDataFile(
                    appFileHelperData.vault.id,
                    appFileHelperData.username,
                    appFileHelperData.context
                )

                return if (file.exists()) {
                    Json.decodeFromString(
                        ListSerializer(StationManagerActivityDataClass.serializer()),
                        readFileText(appFileHelperData, file)
                    )
                } else {
                    null
                }

            } catch (e: Exception) {
                GalnoTro.logDebug("Error reading StationManagerActivityDataClass from disk")
            }
            return null
        }

        override fun deleteActivityData(appFileHelperData: AppFileHelperData) {
            val file = getActivityDataFile(appFileHelperData.vault.id, appFileHelperData.username, appFileHelperData.context)
            file.delete()
        }

        /**
         * A null array only deletes the file, so a later loadDocumentFields returns null. An empty
         * JSONArray still serializes to "[]" and is written.
         */
        override fun saveDocumentFields(array: JSONArray?, appFileHelperData: AppFileHelperData) {
            val file = getDocumentFieldsFile(appFileHelperData.vault.id, appFileHelperData.username, appFileHelperData.context)
            file.delete()
            (array?.toString())?.let {
                if (it.isNotEmpty()) {
                    EncryptedStreamHelper.saveObject(file.path, it)
                }
            }
        }

        override fun deleteDocumentFields(appFileHelperData: AppFileHelperData) {
            val file = getDocumentFieldsFile(appFileHelperData.vault.id, appFileHelperData.username, appFileHelperData.context)
            file.delete()
        }

        override fun deleteDocumentMetadata(stationId: String, vaultId: Int, username: String, context: Context) {
            getDocumentMetadataFile(stationId, vaultId, username, context).delete()
        }

        /**
         * Example: "/a/b/report.pdf" becomes "<station_manager>/temp_video/report.pdf.jetsec".
         * Copies of same-named files from different folders land on the same path, and the later
         * copy replaces the earlier one.
         */
        override fun copyToCache(
            originalAbsoluteFilePath: String,
            context: Context
        ): String? {

            val file = File(originalAbsoluteFilePath)
            val resultPath = File(
                getTempVideoDir(context), file.name + getExtension(originalAbsoluteFilePath)
            )

            return copyDecrypted(
                currentFile = file, newFile = resultPath,  context = context
            )
        }


        /**
         * Returns null only when the FileOutputStream constructor throws FileNotFoundException.
         * Other exceptions still propagate.
         */
        private fun openOutputStream(file: File): FileOutputStream? =
            try {
                FileOutputStream(file)
            } catch (ex: FileNotFoundException) {
                null
            }

        /**
         * Failures are printed and swallowed. File.delete itself returns false rather than
         * throwing when nothing is deleted.
         */
        override fun deleteFile(fileFullPath: String) {
            try {
                val file = File(fileFullPath)
                file.delete()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * The cast throws ClassCastException for a non-String result. Both callers wrap this call
         * in try blocks that turn that into a null result.
         */
        private fun readFileText(appFileHelperData: AppFileHelperData, file: File): String =
            EncryptedStreamHelper.readObject2(file, appFileHelperData.context) as String

        /**
         * Each level's mkdir creates one directory only. That works because getNamedDir has
         * already made the parent, and existing directories are left as they are.
         */
        private fun getVaultDir(vaultId: Int, username: String, context: Context): File {
            val rootDir = getNamedDir(username, context)
            val dir = File(rootDir, "vault_$vaultId")
            dir.mkdir()
            return dir
        }

        private fun getActivityDataFile(vaultId: Int, username: String, context: Context) =
            File(getActivityDataPath(vaultId, username, context))

        /**
         * Lives directly under the root directory, not under a user or vault, so every user shares
         * it.
         */
        private fun getTempVideoDir(context: Context): File {
            val rootDir = getRootDir(context)
            val dir = File(rootDir, "temp_video")
            if(!dir.exists()) dir.mkdir()

            return dir
        }

        // Every copy gets the encrypted-file extension, whatever the path.
        private fun getExtension(path: String): String {
            return ".jetsec"
        }

        private fun getDocumentFieldsFile(vaultId: Int, username: String, context: Context) =
            File(getDocumentFieldsPath(vaultId, username, context))

        /**
         * Kept per station inside the vault directory, beside document_metadata and the category
         * file.
         */
        private fun getDeviceFile(stationId: String, vaultId: Int, username: String, context: Context): File {
            val stationDir = getStationDir(stationId, vaultId, username, context)
            return File(stationDir, "station_device")
        }
        /**
         * Public, unlike the other file helpers. Calling it creates the user, vault and station
         * directories even when nothing is then written.
         */
        fun getUserSelectedCategoriesFile(
            stationId: String,
            vaultId: Int,
            username: String,
            context: Context
        ): File {
            val stationDir = getStationDir(stationId, vaultId, username, context)
            return File(stationDir, "user_selected_categoriess")
        }

        /**
         * MODE_PRIVATE keeps the directory inside the app's own storage. getDir creates the
         * directory if it does not yet exist.
         */
        private fun getRootDir(context: Context): File = context.getDir("station_manager", Context.MODE_PRIVATE)!!

        private fun getNamedDir(name: String, context: Context): File {
            val root = getRootDir(context)
            val dir = File(root, name)
            dir.mkdir()
            return dir
        }

        private fun getStationDir(stationId: String, vaultId: Int, username: String, context: Context): File {
            val vaultDir = getVaultDir(vaultId, username, context)
            val dir = File(vaultDir, "station_$stationId")
            dir.mkdir()
            return dir
        }

        /**
         * When both streams exist, the finally block closes them even on IOException. In that case
         * null is returned, and the partly written newFile is left in place.
         */
        private fun copyDecrypted(currentFile: File, newFile: File, context: Context): String? {
            val input = EncryptedStreams(currentFile, context).inputStream
            val output = openOutputStream(newFile)
            // If only one stream could be opened, the other is closed below. No copy is attempted
            // and the result is null.
            if (input != null && output != null) {
                try {
                    copyStream(input, output)
                } catch (ignored: IOException) {
                    return null
                } finally {
                    input.close()
                    output.close()
                }
                // Reached only after copyStream completed. The caller gets the absolute path of
                // the decrypted copy.
                return newFile.absolutePath
            }
            input?.close()
            output?.close()
            return null
        }

    }
}
