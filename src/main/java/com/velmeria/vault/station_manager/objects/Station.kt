/*
 * Holds a station's name, description, id and optional configuration name, serializable for
 * storage and parcelable for bundles. writeToParcel and CREATOR must write and read the four
 * strings in the same order.
 */
package com.velmeria.vault.station_manager.objects

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * A vault station (station__v row): stored by StationStorage, nested in StationDevice and passed in
 * navigation bundles.
 */
@Serializable
data class Station(
    val name: String,
    val description: String,
    val id: String,
    val configName: String? = null
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(description)
        dest.writeString(id)
        dest.writeString(configName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Station> {
            // Reads in write order. The first three values must be non-null, or !! throws
            // NullPointerException; configName may be null.
            override fun createFromParcel(source: Parcel): Station =
                Station(source.readString()!!, source.readString()!!, source.readString()!!, source.readString())

            override fun newArray(size: Int): Array<Station?> = arrayOfNulls(size)
        }
    }
}
