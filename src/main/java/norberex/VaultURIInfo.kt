/*
 * Carries the parts of a document link (base link, host, document id, major and minor version,
 * page, time string and resolution status) and makes them Parcelable so they can be passed between
 * Android components. The Parcel constructor reads values back in the exact order writeToParcel
 * writes them, and the CREATOR companion sends Android's unmarshalling through it. equals,
 * hashCode and toString cover all eight fields, including the mutable error, so the hash changes
 * whenever error is reassigned.
 */
package norberex

import android.os.Parcel
import android.os.Parcelable

class VaultURIInfo(
	URI: String,
	vaultDNS: String,
	documentID: Int,
	major: Int,
	minor: Int,
	pageNumber: String,
	timeStr: String = "0",
	error: DocumentStatus = DocumentStatus.NoError
) : Parcelable {
	/** Vault site base link. */

	private val URI: String
	private val vaultDNS: String
	/** A Vault document id, unique within a Vault. */
	val documentID: Int
	/** A document major version - optional. */
	internal val major: Int
	/** A document minor version - optional.  */
	internal val minor: Int
	/** The position of the document page to display, 0-based.  */
	internal val pageNumber: String
	/**
	 * Defaults to "0" and can only be reassigned from inside this class.
	 */
	internal var timeStr: String
		private set

	/** Status of resolving the link to a document. */
	var error: DocumentStatus

	/**
	 * Reads the fields in the same order writeToParcel writes them; changing one order without the
	 * other misreads the parcel. Each !! throws if a string slot was null.
	 */
	constructor(parcel: Parcel) : this(
		URI = parcel.readString()!!,
		vaultDNS = parcel.readString()!!,
		documentID = parcel.readInt(),
		major = parcel.readInt(),
		minor = parcel.readInt(),
		pageNumber = parcel.readString()!!,
		timeStr = parcel.readString()!!,
		error = DocumentStatus.values()[parcel.readInt()]
	)


	/**
	 * The this. prefix is needed because the constructor parameters shadow the same-named
	 * properties.
	 */
	init {
		this.URI = URI
		this.vaultDNS = vaultDNS
		this.documentID = documentID
		this.major = major
		this.minor = minor
		this.pageNumber = pageNumber
		this.timeStr = timeStr
		this.error = error
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is VaultURIInfo) return false

		if (URI != other.URI) return false
		if (vaultDNS != other.vaultDNS) return false
		if (documentID != other.documentID) return false
		if (major != other.major) return false
		if (minor != other.minor) return false
		if (pageNumber != other.pageNumber) return false
		if (timeStr != other.timeStr) return false
		if (error != other.error) return false

		return true
	}

	/**
	 * Folds the same fields that equals compares, with multiplier 31, so equal objects always get
	 * equal hashes.
	 */
	override fun hashCode(): Int {
		var result = URI.hashCode()
		result = 31 * result + vaultDNS.hashCode()
		result = 31 * result + documentID.hashCode()
		result = 31 * result + major.hashCode()
		result = 31 * result + minor.hashCode()
		result = 31 * result + pageNumber.hashCode()
		result = 31 * result + timeStr.hashCode()
		result = 31 * result + error.hashCode()
		return result
	}

	override fun toString(): String {
		return ("VaultURIInfo(URI=" + URI + ", vaultDNS=" + vaultDNS + ", documentID=" + documentID
				+ ", major=" + major + ", minor=" + minor + ", pageNumber=" + pageNumber
				+ ", timeStr=" + timeStr + ", error=" + error + ")")
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(this.URI)
		parcel.writeString(this.vaultDNS)
		parcel.writeInt(this.documentID)
		parcel.writeInt(major)
		parcel.writeInt(minor)
		parcel.writeString(this.pageNumber)
		parcel.writeString(this.timeStr)
		// Stored by ordinal, so reordering DocumentStatus constants changes how existing parcels
		// decode, and an out-of-range ordinal throws on read.
		parcel.writeInt(this.error.ordinal)
	}

	/**
	 * Returning 0 declares that the parcel holds no file descriptors.
	 */
	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<VaultURIInfo> {
		override fun createFromParcel(parcel: Parcel): VaultURIInfo {
			return VaultURIInfo(parcel)
		}

		/**
		 * Supplies a null-filled array of the requested size for unmarshalling Parcelable arrays.
		 */
		override fun newArray(size: Int): Array<VaultURIInfo?> {
			return arrayOfNulls<VaultURIInfo>(size)
		}
	}
}
