/*
 * Turns Vault server responses into app objects and stored state. It downloads files through
 * VaultApi, picks the queryable fields out of a properties response, decodes and saves the station
 * from a response, and copies rendition metadata onto cached documents. Station saving and
 * rendition copying report failure as a returned VaultError instead of throwing. Station saving
 * first reads the stored station so that any error it builds can carry that station's name.
 */
package com.velmeria.vault.station_manager.helpers

import android.content.Context
import app.cache.VaultFieldsResult
import app.cache.optValue
import app.cache2.VaultDocument
import app.vault.client.VaultApi
import app.vault.client.VaultDownloadResult
import app.vault.client.VaultNetworkingResult
import com.velmeria.vault.android.ims.core.error.APIError
import com.velmeria.vault.android.ims.core.error.VaultServerError
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.JsonStation
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.StationStorage
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import app.response.ErrorCategory
import app.response.VaultError

abstract class StationHelpers {

    companion object {

        /**
         * Builds a station-category error whose StationName and ResponseMessage arguments fall
         * back to empty strings when the station or message is null.
         */
        private fun buildStationError(
            station: Station?,
            message: String?
        ): VaultError {

            val error = VaultError(
                APIError(104003),
                ErrorCategory.stationCategory()
            )

            error.putMessageArg(
                "StationName",
                station?.name ?: ""
            )

            error.putMessageArg(
                "ResponseMessage",
                message ?: ""
            )

            return error
        }

        /**
         * Forwards to VaultApi.downloadFile, copying the header map into a HashMap with nullable
         * keys, which is passed as params.
         */
        private suspend fun fetchNetworkResult(
            api: VaultApi,
            documentId: String,
            vault: Vault,
            fileName: String,
            directory: File,
            context: Context,
            headers: Map<String, String?>
        ): VaultDownloadResult {
            return api.downloadFile(
                url = documentId,
                vault = vault,
                saveFileName = fileName,
                saveDirectoryPath = directory,
                params = HashMap<String?, String?>(headers),
                context = context
            )
        }

        /**
         * Derives the save file name and target directory from file, then delegates to
         * fetchNetworkResult.
         */
        suspend fun fetchFileResult(
            api: VaultApi,
            documentId: String,
            vault: Vault,
            file: File,
            deleteExisting: Boolean,
            ignoreMimeTypeFilters: List<String>?,
            context: Context,
            headers: Map<String, String?>,
            callback: ((Long, Long) -> Unit)?
        ): VaultDownloadResult {
            return fetchNetworkResult(
                api = api,
                documentId = documentId,
                vault = vault,
                fileName = file.name,
                directory = file.parentFile,
                context = context,
                headers = headers
            )
        }

        /**
         * Keeps a (name, label) pair for each property that has a name, is queryable and is not
         * disabled. The networking error is passed through unchanged. When properties is missing
         * or is not a JSONArray, the result has an empty field list.
         */
        fun parseQueryableProperties(
            networkingResult: VaultNetworkingResult
        ): VaultFieldsResult {

            val json = networkingResult.json
            val error = networkingResult.error

            val fields = mutableListOf<Pair<String, String?>>()

            val properties = json?.optValue("properties")

            if (properties is JSONArray) {

                for (i in 0 until properties.length()) {

                    // An entry that is not a JSONObject becomes null here, so its name is null and
                    // the entry is skipped.
                    val property = properties[i] as? JSONObject

                    val name = property?.optValue("name") as? String
                    val label = property?.optValue("label") as? String
                    // A missing or non-boolean isQueryable counts as false.
                    val isQueryable =
                        property?.optValue("isQueryable") as? Boolean
                            ?: false

                    // A missing disabled flag counts as true, so a property is kept only when it
                    // explicitly says disabled=false. For example, {"name":"a","isQueryable":true}
                    // is dropped.
                    val disabled =
                        property?.optValue("disabled") as? Boolean
                            ?: true

                    if (name != null && !disabled && isQueryable) {
                        fields.add(Pair(name, label))
                    }
                }
            }

            return VaultFieldsResult(
                fields = ArrayList(fields),
                error = error
            )
        }

        /**
         * Returns null after the station is decoded and saved. Otherwise it returns the error
         * mapped from the response, or an "Invalid Response" station error.
         */
        fun saveStationFromResponse(
            context: Context,
            response: JSONObject?
        ): VaultError? {

            // Loaded before parsing so that a failure can report the name of the station stored so
            // far.
            val currentStation = StationStorage.loadStation(context)

            val sync =
                ResponseErrorMapper.toSyncResult(response)

            val syncError = sync.error

            if (syncError != null)
                return syncError

            try {

                // Only the first element of data is used. A null response reaches the elvis
                // branch. A missing data key or an empty array throws inside getJSONArray or
                // getJSONObject and is handled by the catch below.
                val data =
                    response?.getJSONArray("data")
                        ?.getJSONObject(0)
                        ?: return buildStationError(
                            currentStation,
                            "Invalid Response"
                        )

                // ignoreUnknownKeys lets extra server fields through instead of failing the
                // decode.
                val station = Json {
                    ignoreUnknownKeys = true
                }.decodeFromString(JsonStation.serializer(), data.toString())
                    .toStation()

                // Runs only after decoding succeeds, so a malformed response does not overwrite
                // the stored station.
                StationStorage.saveStation(station, context)

            } catch (e: Exception) {
                // Any exception, including one thrown while saving, maps to the same "Invalid
                // Response" error.
                return buildStationError(
                    currentStation,
                    "Invalid Response"
                )
            }

            return null
        }
        /**
         * For each document, reads rendition_metadata.renditions__sysr.data, decodes it as a list
         * of Rendition, and copies the first entry's size, type and MD5 checksum onto the
         * document. Documents without that path, or with an empty list, are left unchanged. A
         * decode failure stops the loop, so earlier documents keep their updates while a server
         * error is returned.
         */
        fun applyRenditions(doclist: ArrayList<VaultDocument>) : VaultError? {
            try {
                for (document in doclist) {

                    val renditions =
                        document.json
                            .optJSONObject("rendition_metadata")
                            ?.optJSONObject("renditions__sysr")
                            ?.optJSONArray("data")
                            ?: continue

                    val json = Json {
                        ignoreUnknownKeys = true
                    }

                    // decode
                    val decoded = json.decodeFromString(
                        ListSerializer(Rendition.serializer()),
                        renditions.toString()
                    )

                    val firstRendition =
                        decoded.firstOrNull() ?: continue

                    document.setSize(
                        firstRendition.renditionSize)

                    document.setRenditionType(
                        firstRendition.renditionType)

                    document.setMd5Checksum(
                        firstRendition.renditionMd5Checksum)
                }
                return null
            }
            catch(ex:Exception)
            {

                ex.printStackTrace()

                return VaultError(
                    VaultServerError(101000),
                    ErrorCategory.serverCategory()
                )
            }
        }
    }
}
