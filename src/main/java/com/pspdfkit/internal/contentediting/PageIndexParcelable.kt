/*
 * Wraps a single page index so it can travel in a Parcel. writeToParcel writes one int and the
 * Parcel constructor reads that int back, so the two must stay in step.
 */
package com.pspdfkit.internal.contentediting

import android.os.Parcel
import android.os.Parcelable

class PageIndexParcelable(val pageIndex: Int) : Parcelable {
    internal constructor(parcel: Parcel) : this(parcel.readInt())

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pageIndex)
    }

    companion object CREATOR : Parcelable.Creator<PageIndexParcelable> {
        override fun createFromParcel(parcel: Parcel) = PageIndexParcelable(parcel)

        override fun newArray(size: Int) = arrayOfNulls<PageIndexParcelable>(size)
    }
}
