/*
 * Parcelable holder for a parsed deep link: vault id, optional document, URI details, error,
 * categories and link type. The parcel constructor reads the fields in the same order
 * writeToParcel writes them: vault id, a presence flag and the document JSON, the URI info, the
 * error ordinal, the link type name, then a category count followed by the entries. The two
 * methods must change together. equals, hashCode and toString are written out by hand over the
 * same six properties.
 */
package app.cache

import android.os.Parcel
import android.os.Parcelable
import app.cache2.VaultDocument
import norberex.VaultURIInfo

/**
 * The properties are var so the parcel constructor can start from placeholder values and replace
 * them as it reads.
 */
data class DeepLinkInfo(var vaultId : Int,
                        var docObject : VaultDocument?,
                        var uriInfo : VaultURIInfo,
                        var error : DeepLinkError,
                        var categoryList : MutableList<String>?,
                        var linkType : LinkType) : Parcelable {

    /**
     * These placeholders are replaced below. docObject stays null when the flag is 0, and linkType
     * stays Document when the stored name is null.
     */
    constructor(parcel: Parcel) : this(
        vaultId = parcel.readInt(),
        docObject = null,
        uriInfo = VaultURIInfo("", "", 0, 0, 0, "0"),
        error = DeepLinkError.NoError,
        categoryList = null,
        linkType = LinkType.Document
    ) {
        if (parcel.readInt() == 1) {
            // The document is rebuilt from the JSON string that writeToParcel stored after the
            // flag of 1.
            docObject = VaultDocument(parcel.readString()!!)
        }

        uriInfo = parcel.readParcelable(VaultURIInfo::class.java.classLoader)!!

        // The stored ordinal indexes values(), so an ordinal outside the enum's range throws.
        error = DeepLinkError.values()[parcel.readInt()]

        parcel.readString()?.let {
            // valueOf throws when the string is not the name of a LinkType constant.
            linkType = LinkType.valueOf(it)
        }

        categoryList = parcel.run {
            val list = mutableListOf<String>()
            val count = readInt()
            for (idx in 0 until count) {
                val category = readString()
                // Null or empty categories are skipped, but every counted entry is still read. A
                // null list is written as count 0 and reads back as an empty list, not null.
                if (category.isNullOrEmpty())
                    continue
                list.add(category)
            }
            list
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(vaultId)

        // The 0/1 flag tells the reader whether a document string follows.
        if (docObject == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(docObject?.json.toString())
        }

        parcel.writeParcelable(uriInfo, flags)

        parcel.writeInt(error.ordinal)

        parcel.writeString(linkType.toString())

        // The count comes first so the reader knows how many strings to read; a null list is
        // written as 0.
        parcel.writeInt(categoryList?.size ?: 0)
        categoryList?.let { categoryList?.forEach {  parcel.writeString(it) }}
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is DeepLinkInfo) return false

        if (vaultId != other.vaultId) return false

        if (docObject != other.docObject) return false

        if (uriInfo != other.uriInfo) return false

        if (error != other.error) return false

        if (categoryList != other.categoryList) return false

        if (linkType != other.linkType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = vaultId.hashCode()

        // Kotlin's hashCode on a nullable value gives 0 for null, so a missing docObject or
        // categoryList still hashes. equals compares the same six fields, which keeps equal
        // objects at equal hashes.
        result = 31 * result + docObject.hashCode()

        result = 31 * result + uriInfo.hashCode()

        result = 31 * result + error.hashCode()

        result = 31 * result + categoryList.hashCode()

        result = 31 * result + linkType.hashCode()

        return result
    }

    override fun toString(): String {
        var returnValue = "DeepLinkInformation(vaultID=$vaultId, docObject=$docObject"

        returnValue += ", uriInfo=$uriInfo, error=$error, categoryList=$categoryList, linkType=$linkType)"

        return returnValue
    }

    /**
     * Android looks up a static CREATOR field on Parcelable classes, and a companion object named
     * CREATOR is exposed under that name.
     */
    companion object CREATOR : Parcelable.Creator<DeepLinkInfo> {
        override fun createFromParcel(parcel: Parcel): DeepLinkInfo {
            return DeepLinkInfo(parcel)
        }

        override fun newArray(size: Int): Array<DeepLinkInfo?> {
            return arrayOfNulls(size)
        }
    }
}
