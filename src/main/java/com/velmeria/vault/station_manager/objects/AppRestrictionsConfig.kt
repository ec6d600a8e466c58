/*
 * Resolves managed-configuration values for the station. The device ID and the EMM provisioned
 * value are read first from the key store. When nothing is stored there, they come from the app
 * restrictions bundle, which is passed in as a function. updateEmmRestrictions copies both bundle
 * values into the key store, so later reads prefer that stored copy. isAvailable passes only when
 * the normalized provisioned value equals EmmValues.provisionedValue(). The highlight timer and
 * warning-mode settings are read straight from the bundle on each call.
 */
package com.velmeria.vault.station_manager.objects

import android.content.Context
import android.os.Bundle
import app.crypto.KeyStoreManager
import emm.EmmKeys
import emm.EmmValues
import app.station.state.RestrictionsProvider
import app.station.state.getAppRestrictionsBundle
import galnotro.GalnoTro
import java.util.Locale

abstract class AppRestrictionsConfig {
    companion object : RestrictionsProvider {
        fun getDeviceId(context: Context, getAppRestrictionsBundle: (Context) -> Bundle): String? {
            var primaryID: String? = readStoredValue(EmmKeys.deviceIdKey())

            // If not stored, fall back to the app restrictions bundle
            if (primaryID == null) {
                primaryID = readBundleValue(getAppRestrictionsBundle(context), "VaultStationManagerDeviceID", true) as String?
            }

            // The 100-character cap also applies to the stored value, since readBundleValue
            // truncates only bundle reads. A 120-character ID comes back as its first 100
            // characters, and null stays null.
            return if ((primaryID?.length ?: 0) > 100) primaryID?.substring(0, 100) else primaryID
        }

        fun isDeviceIdMatch(value: String?): Boolean {
            if (value == null) return false
            // Only the incoming value is normalized, so " AB C" matches a provisioned value of
            // "abc"; the provisioned value is compared exactly as returned.
            val normalizedValue = normalizeId(value)
            val provisionedValue = EmmValues.provisionedValue()
            return normalizedValue == provisionedValue
        }

        override fun isAvailable(context: Context): Boolean {
            // Checks the EMM provisioned value, not the device ID, and a missing value makes the
            // provider unavailable.
            return isDeviceIdMatch(getEmmProvisionedValue(context, ::getAppRestrictionsBundle))
        }

        override fun getDocumentHighlightTimer(context: Context, getBundle: (Context) -> Bundle): Int {
            // A missing key gives 7, and a zero or negative setting such as -3 is also replaced by
            // 7.
            return getBundle(context).getInt("VaultStationManagerDocumentHighlightTimer", 7).takeIf { it > 0 } ?: 7
        }

        override fun getWarningModeSettings(context: Context, getBundle: (Context) -> Bundle): Map<String, Any> {
            val warningSettings = mutableMapOf<String, Any>()
            val applicationRestrictions: Bundle = getBundle(context)

            // The enabled flag and critical time are capped at 100 characters, while the popup and
            // banner texts are read uncapped.
            val rawEnabled = readBundleValue(applicationRestrictions, "VaultStationManagerWarningModeEnabled", true) as String?
            val rawCriticalTime = readBundleValue(applicationRestrictions, "VaultStationManagerWarningModeCriticalTimeOfDay", true) as String?
            val rawPopupText = readBundleValue(applicationRestrictions, "VaultStationManagerWarningModePopupText", false) as String?
            val rawBannerText = readBundleValue(applicationRestrictions, "VaultStationManagerWarningModeBannerText", false) as String?
            val rawDurationAny = readBundleValue(applicationRestrictions, "VaultStationManagerWarningModeDuration", false)

            // Clean up all the values
            rawEnabled?.let { warningSettings["VaultStationManagerWarningModeEnabled"] = it.trim() }
            rawCriticalTime?.let { warningSettings["VaultStationManagerWarningModeCriticalTimeOfDay"] = it.trim() }
            rawPopupText?.let { warningSettings["VaultStationManagerWarningModePopupText"] = it.trim() }
            rawBannerText?.let { warningSettings["VaultStationManagerWarningModeBannerText"] = it.trim() }

            // The duration may arrive as an int or as a numeric string, so " 15 " becomes 15. A
            // non-numeric string throws NumberFormatException out of this method.
            rawDurationAny?.let {
                when (it) {
                    is String -> warningSettings["VaultStationManagerWarningModeDuration"] = it.trim().toInt()
                    is Int -> warningSettings["VaultStationManagerWarningModeDuration"] = it
                }
            }

            // Absent keys are left out of the map rather than filled with defaults.
            return warningSettings
        }

        fun getEmmProvisionedValue(context: Context, getAppRestrictionsBundle: (Context) -> Bundle): String? {
            var emmProvisionedValue: String? = readStoredValue(EmmKeys.emmProvisionedKey())

            // If not stored, fall back to the app restrictions bundle
            if (emmProvisionedValue == null) {
               emmProvisionedValue = readBundleValue(getAppRestrictionsBundle(context), "VaultStationManagerEMMProvisioned", true) as String?
            }

            return emmProvisionedValue
        }

        private fun readStoredValue(key: String): String? {
            return try {
                // Any exception from the key store counts as no stored value, so callers fall back
                // to the bundle.
                KeyStoreManager.loadStringKey(key)
            } catch (e: Exception) {
                null
            }
        }

        fun normalizeId(response: String): String {
            // Lowercases with the default locale, trims, then removes every space, so " Ab 12 "
            // becomes "ab12".
            return response.lowercase(Locale.getDefault()).trim().replace(" ", "")
        }

        fun saveDeviceId(result: String?) {
            KeyStoreManager.putSecret(EmmKeys.deviceIdKey(), result)
        }

        fun saveEmmProvisioned(result: String?) {
            KeyStoreManager.putSecret(EmmKeys.emmProvisionedKey(), result)
        }

        private fun readBundleValue(bundle: Bundle, key: String, maskValue: Boolean): Any? {
            // A string entry takes precedence over an int. An int is detected by comparing against
            // the Int.MAX_VALUE default, so a stored Int.MAX_VALUE, or a value of any other type,
            // reads as absent.
            if (bundle.containsKey(key)) {
                bundle.getString(key)?.let {
                    // With maskValue true, a 150-character string is cut to its first 100
                    // characters.
                    return if (maskValue && it.length > 100) it.substring(0, 100) else it
                }

                bundle.getInt(key, Int.MAX_VALUE).takeIf { it != Int.MAX_VALUE }?.let { return it }
            }
            return null
        }

        fun updateEmmRestrictions(context: Context) {
            try {
                val restrictions = getAppRestrictionsBundle(context)
                // An absent bundle entry is passed on as null. Any failure, including a non-string
                // value failing the cast, is logged instead of thrown.
                saveEmmProvisioned(readBundleValue(restrictions, "VaultStationManagerEMMProvisioned", true) as String?)
                saveDeviceId(readBundleValue(restrictions, "VaultStationManagerDeviceID", true) as String?)
            }
            catch (e : Exception) {
                GalnoTro.logError("Error updating EMM Restrictions: " + e.message)
            }
        }
    }
}
