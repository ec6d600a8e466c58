/*
 * Keeps a user's saved category selection for a station and vault in step with the categories
 * present in the vault's document cache, and rewrites categorization records inside station
 * document JSON. loadCategories builds the full list from cache statistics: an "all" entry first,
 * the sorted real categories, and a "none" entry when some documents are unassigned.
 * syncCategories then cuts the saved selection down to keys that still exist. Selections are
 * stored through documentStore under station id, vault id and user name, and nothing is read or
 * written when no user is signed in. parseCategories and categoriesToJson turn decoded records
 * into single-entry key-to-label objects that attachCategories places on each document.
 */
package com.velmeria.vault.station_manager.objects

import app.cache.optArray
import app.cache.optObject
import app.cache.VaultDocumentCache
import app.cache.CacheFieldDefinitions
import app.station.state.CategoriesManager
import app.station.state.CategoryState
import app.station.state.categoryComparator
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import galnotro.GalnoTro

internal abstract class StationDocumentCategories {

    companion object : CategoriesManager {
        suspend fun syncCategories(
            appComponents: AppDependencies,
            station: Station,
            vault: Vault,
            categories: List<DocumentCategory>?,
            context: Context
        ) {
            // A null list deletes the saved selection and rebuilds through refreshCategories.
            // loadCategories always passes a non-null list back here, so this branch does not
            // recurse a second time.
            if (categories == null) {
                refreshCategories(appComponents, station, vault, null, false, context)
            } else {
                // When no selection is saved, fetchCategories returns null and nothing is written.
                fetchCategories(appComponents, station, vault, context)?.let { fetched ->
                    val intersection: List<DocumentCategory> =
                        categories.filter { it.publicKey in fetched.map { f -> f.publicKey } }
                    saveCategories(
                        appComponents,
                        station,
                        vault,
                        intersection,
                        context
                    )
                }
            }
        }

        fun attachCategories(
            stationDocsJson: JSONArray,
            attachCats: Boolean
        ) {
            // When false, the array is left untouched.
            if (attachCats) {
                val len = stationDocsJson.length()
                for (j in 0 until len) {
                    val stationDoc = stationDocsJson.getJSONObject(j)
                    val cats = parseCategories(stationDoc)
                    // A null from parseCategories goes to JSONObject.put, which removes the key.
                    // Documents without usable categorizations therefore end up with no category
                    // field.
                    stationDoc.put(
                        CacheFieldDefinitions.categoryField.fieldName,
                        cats
                    )
                }
            }
        }

        override fun fetchCategories(
            appComponents: AppDependencies,
            station: Station,
            vault: Vault,
            context: Context
        ): List<DocumentCategory>? {
            var result: List<DocumentCategory>? = null
            val user = appComponents.authService.getCurrentUser()?.username
            if (user != null) {
                val categories =
                    appComponents.documentStore.loadUserSelectedCategories(
                        station.id,
                        vault.id,
                        user,
                        context
                    )
                // An empty saved list is treated the same as none, so callers see null in both
                // cases.
                if (categories != null && categories.size > 0) {
                    result = categories
                }
            }
            return result
        }

        private fun saveCategories(
            appComponents: AppDependencies,
            station: Station,
            vault: Vault,
            categories: List<DocumentCategory>?,
            context: Context
        ) {
            try {
                val user = appComponents.authService.getCurrentUser()?.username
                if (user != null) {
                    // A non-null list is saved, even an empty one; only null deletes the stored
                    // selection.
                    if (categories != null) {
                        appComponents.documentStore.saveUserSelectedCategories(
                            categories,
                            station.id,
                            vault.id,
                            user,
                            context
                        )
                    }
                    if (categories == null) {
                        appComponents.documentStore.deleteUserSelectedCategories(
                            station.id,
                            vault.id,
                            user,
                            context
                        )
                    }
                }
            } catch (e: Exception) {
                // Storage failures are logged and swallowed, so callers cannot tell whether the
                // write happened.
                GalnoTro.logThrowable(e)
            }
        }

        /**
         * Uses the stored station and vault together with the application instance as the context.
         */
        override suspend fun loadCurrentCategories(appComponents: AppDependencies): CategoryState {
            val station =
                StationStorage.loadStation(DocViewerApp.applicationInstance)
            val vault = VaultStorage.loadVault(DocViewerApp.applicationInstance)
            if (station != null && vault != null) {
                return loadCategories(appComponents, station, vault, DocViewerApp.applicationInstance)
            }
            // Count 0 means no station or vault is stored, while loadCategories uses -1 for
            // missing cache statistics.
            return CategoryState(false, null, null, 0)
        }

        override suspend fun loadCategories(
            appComponents: AppDependencies,
            station: Station,
            vault: Vault,
            context: Context
        ): CategoryState {
            val stats =
                VaultDocumentCache.createJsonCache(vault, context).getCacheStats()
            val assignCount = stats?.assignmentFrequency
            if (stats != null && assignCount != null) {
                // Each frequency entry's key supplies the label and publicKey, and its value
                // becomes the count through toInt.
                val cats: MutableList<DocumentCategory> =
                    assignCount.entries.map { label ->
                        DocumentCategory(
                            label.key.label,
                            label.key.publicKey,
                            label.value.toInt()
                        )
                    }
                        .toMutableList()
                // Sorting happens before the synthetic entries are added, which keeps "all" first
                // and "none" last.
                cats.sortWith(categoryComparator)
                val allCatLabel =
                    DocViewerApp.applicationInstance
                        .getString(R.string.document_category_all)
                // For example, 10 documents with 3 unassigned across two categories gives four
                // entries: all(10), the two categories, then none(3).
                cats.add(
                    0,
                    DocumentCategory(allCatLabel, "all", stats.totalNumDocs, false)
                )
                if (stats.numUnassigned > 0) {
                    val noCatLabel = context.getString(R.string.document_category_none)
                    cats.add(
                        DocumentCategory(noCatLabel, "none", stats.numUnassigned, true)
                    )
                }
                // The selection is pruned against this list before it is read back below.
                syncCategories(appComponents, station, vault, cats, context)
                // The third value is fetched after the sync, so it reflects the pruned selection,
                // sorted, or null when nothing remains.
                return CategoryState(
                    true,
                    cats,
                    fetchCategories(appComponents, station, vault, context)?.sortedWith(categoryComparator),
                    stats.totalNumDocs
                )
            } else {
                // Without cache statistics the saved selection is deleted, and the method falls
                // through to the -1 state.
                saveCategories(appComponents, station, vault, null, context)
            }
            return CategoryState(false, null, null, -1)
        }

        override suspend fun refreshCategories(
            appComponents: AppDependencies,
            station: Station,
            vault: Vault,
            categories: List<DocumentCategory>?,
            isSyncing: Boolean,
            context: Context
        ) {
            // Saving comes first, so the reload and its sync run against the new selection. The
            // CategoryState that loadCategories returns is discarded here.
            saveCategories(appComponents, station, vault, categories, context)
            loadCategories(appComponents, station, vault, context)
        }

        private fun parseCategories(json: JSONObject): JSONArray? {
            // Get array of VaultRecord objects from json
            var categoryJsons =
                json.optObject("station_document_categorizations__vr")?.optArray("data")
            // A missing or empty categorization array yields null rather than an empty array.
            if (categoryJsons != null && categoryJsons.length() > 0) {
                try {
                    // ignoreUnknownKeys lets records carry extra fields without failing the
                    // decode.
                    val jsonConfig = Json {
                        ignoreUnknownKeys = true
                    }
                    val categories: List<RecordBasedCategory> =
                        jsonConfig.decodeFromString(
                            ListSerializer(RecordBasedCategory.serializer()),
                            categoryJsons.toString()
                        )
                    // The decoded records replace the raw array with the compact key-to-label
                    // form.
                    categoryJsons = categoriesToJson(categories)
                } catch (e: Exception) {
                    categoryJsons = null // ignore categories entire if 1+ is garbled
                }
            } else {
                categoryJsons = null
            }
            return categoryJsons
        }

        private fun categoriesToJson(cats: List<RecordBasedCategory>): JSONArray {
            val categories = JSONArray()
            for (cat in cats) {
                val category = JSONObject()
                // Each category becomes its own object, for example {"k1":"Label"}, rather than
                // one shared map.
                category.put(cat.publicKey, cat.label)
                categories.put(category)
            }
            return categories
        }
    }
}
