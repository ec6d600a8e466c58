/*
 * A vault made of id, name and url that can be serialized and passed in a Parcel. Two vaults are
 * equal when all three fields match.
 */
package com.velmeria.vault.station_manager.sdk.Auth

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
class VEVVault(val id: Int, val name: String, val url: String) : Parcelable {

    /**
     * Values are read in the same order writeToParcel writes them: id, then name, then url. A null
     * string read here throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun equals(other: Any?): Boolean {
        if (other is VEVVault) {
            if (this.id == other.id && this.name == other.name && this.url == other.url) {
                return true
            }
        }
        return false
    }

    /**
     * Hashing only the id is consistent with equals, because equal vaults always share an id.
     */
    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        return "VEVVault(id=$id, name=$name, url=$url)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses this creator to rebuild vaults and arrays of vaults from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<VEVVault> {
        override fun createFromParcel(parcel: Parcel): VEVVault {
            return VEVVault(parcel)
        }

        override fun newArray(size: Int): Array<VEVVault?> {
            return arrayOfNulls(size)
        }
    }
}
