/*
 * Persists the current station as separate preference strings, exposes it as a StateFlow, and tags
 * Crashlytics reports with the station id and name. The flow is seeded once, from whatever is
 * stored, when the companion is first used. saveStation writes the preferences before updating the
 * flow. loadStation rebuilds a Station only when description, name and id are all stored, and
 * re-reports the id on every successful load. clearStation removes only the preference keys.
 */
package com.velmeria.vault.station_manager.objects

import app.cache.PreferenceStore
import android.content.Context
import com.velmeria.vault.station_manager.DocViewerApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import com.google.firebase.crashlytics.FirebaseCrashlytics

abstract class StationStorage {
    companion object {
        // current station cache
        private val descriptionKey = "stationDescriptionKey"
        private val nameKey = "stationNameKey"
        private val idKey = "stationIdKey"
        private val configNameKey = "stationConfigNameKey"

        // Crashylitics
        private val crashStationIdKey = "StationId"
        private val crashDeviceNameKey = "StationDeviceName"

        /**
         * Initialised once, on first access to the companion, using DocViewerApp.context; later
         * changes reach it only through saveStation.
         */
        private val stationState = MutableStateFlow(loadStation(DocViewerApp.context))
        /**
         * A read-only view, so only this object can change the value.
         */
        private val stationStateFlow: StateFlow<Station?> = stationState

        fun getStationFlow(): StateFlow<Station?> {
            return stationStateFlow
        }

        // Station
        fun saveStation(station: Station, context: Context) {
            // The result is discarded; the visible effect is that the previously stored id is
            // reported to Crashlytics before the new id replaces it.
            loadStation(context)
            reportStationId(stationId = station.id)
            reportDeviceName(name = station.name)
            writeStationFields(station, context)
            // The flow is updated last, so a collector that calls loadStation sees the newly
            // written fields.
            stationState.value = station
        }

        fun loadStation(context: Context): Station? {
            val description = PreferenceStore.getString(
                key = descriptionKey,
                context = context
            )

            val name = PreferenceStore.getString(
                key = nameKey,
                context = context
            )

            val idValue = PreferenceStore.getString(
                key = idKey,
                context = context
            )

            val configName = PreferenceStore.getString(
                key = configNameKey,
                context = context
            )

            // configName is optional and may be null; a missing description, name or id yields no
            // station.
            return if (description != null && name != null && idValue != null) {
                reportStationId(stationId = idValue)
                Station(
                    name,
                    description,
                    idValue,
                    configName
                )
            } else {
                null
            }
        }

        private fun writeStationFields(station: Station, context: Context) {
            // write to cache station cache
            PreferenceStore.putString(
                key = descriptionKey,
                value = station.description,
                context = context
            )
            PreferenceStore.putString(
                key = nameKey,
                value = station.name,
                context = context
            )
            PreferenceStore.putString(
                key = idKey,
                value = station.id,
                context = context
            )

            // A null configName removes the stored key, so a later load does not return a stale
            // config name.
            station.configName?.let {
                PreferenceStore.putString(
                    key = configNameKey,
                    value = it,
                    context = context
                )
            } ?: run {
                PreferenceStore.remove(
                    key = configNameKey,
                    context
                )
            }
        }

        /**
         * The flow value and the Crashlytics keys are left as they were.
         */
        fun clearStation(context: Context) {
            PreferenceStore.remove(
                key = descriptionKey,
                context
            )
            PreferenceStore.remove(
                key = nameKey,
                context
            )
            PreferenceStore.remove(
                key = idKey,
                context
            )
            PreferenceStore.remove(
                key = configNameKey,
                context
            )
        }

        // Crashylitics
        private fun reportDeviceName(name: String) {
            // The station's name is what gets recorded under the device-name key.
            FirebaseCrashlytics.getInstance().setCustomKey(
                crashDeviceNameKey,
                name
            )
        }

        private fun reportStationId(stationId: String) {
            FirebaseCrashlytics.getInstance().setCustomKey(
                crashStationIdKey,
                stationId
            )
        }
    }
}
