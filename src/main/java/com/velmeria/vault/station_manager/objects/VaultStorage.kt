/*
 * Persists the selected vault's url, name and integer id in preferences, publishes each saved
 * vault through an EventPublisher, and tags Crashlytics reports with the vault id. loadVault
 * normalises the stored URL on every read and writes the corrected form back when it differs. A
 * vault is returned only when both url and name are stored; the id is not part of that check.
 */
package com.velmeria.vault.station_manager.objects

import app.cache.PreferenceStore
import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.station.state.EventPublisher
import url.UrlNormalizer

abstract class VaultStorage {
    companion object {
        // current selected vault cache
        private var idKey = "vaultIdKey"
        private var nameKey = "vaultNameKey"
        private var urlKey = "vaultURLKey"
        /**
         * A single publisher for the process; saveVault publishes every saved vault, while
         * clearVault and loadVault publish nothing.
         */
        private var vaultCache = EventPublisher()

        fun getVaultCache(): EventPublisher {
            return this.vaultCache
        }

        /**
         * Crashlytics is tagged and the fields are written before listeners are notified.
         */
        fun saveVault(vault: Vault, context: Context) {
            // write vault crashlytics cache
            reportVaultId(vault.id)

            // write to vault cache
            writeVaultFields(vault, context)

            // listener
            this.vaultCache.publish(vault)
        }

        fun loadVault(context: Context): Vault? {
            // Normalisation and any write-back run before the name check, even when the load
            // returns null.
            val url = normalizeUrl(PreferenceStore.getString(context = context, key = urlKey), context)

            val name = PreferenceStore.getString(key = this.nameKey, context = context)
            // The id takes no part in the null check, so its value on a missing key is whatever
            // PreferenceStore.getInt returns.
            val id = PreferenceStore.getInt(
                key = this.idKey,
                context = context
            )

            // return or fail
            return if (url != null && name != null) {
                reportVaultId(id)
                Vault(id, name, url)
            } else {
                null
            }
        }

        fun clearVault(context: Context) {
            PreferenceStore.remove(key = this.urlKey, context = context)
            PreferenceStore.remove(key = this.nameKey, context = context)
            PreferenceStore.remove(key = this.idKey, context = context)
        }

        /**
         * Normalizes the stored vault URL and persists the corrected value back to the preferences.
         */
        private fun normalizeUrl(url: String?, context: Context): String? {
            if (url == null) return null
            val normalized = UrlNormalizer.normalize(url)
            // The write happens only when normalisation changed the URL, so an already normal URL
            // causes no write.
            if (normalized != url) {
                // Persist the corrected URL so we don't need to strip it again
                PreferenceStore.putString(key = urlKey, value = normalized, context = context)
            }
            return normalized
        }

        private fun writeVaultFields(vault: Vault, context: Context) {
            PreferenceStore.putString(key = this.urlKey, value = vault.url, context = context)
            PreferenceStore.putString(key = this.nameKey, value = vault.name, context = context)
            // The id is stored as an int, matching the getInt read in loadVault.
            PreferenceStore.putInt(key = this.idKey, value = vault.id, context = context)
        }

        private fun reportVaultId(vaultId: Int) {
            // Uses the integer overload of setCustomKey under a fixed key.
            FirebaseCrashlytics.getInstance().setCustomKey("VaultId", vaultId)
        }
    }
}
