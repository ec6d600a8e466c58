package pdf.document

import android.os.Parcel
import android.os.Parcelable
import com.pspdfkit.document.providers.InputStreamDataProvider
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.UUID

/**
 * Serves a PDF held in memory. Parceling writes only the size; the bytes
 * themselves are handed over through the shared companion field.
 */
class PdfBytesDataProvider(private val pdfData: ByteArray) :
    InputStreamDataProvider(), Parcelable {

    /**
     * The UUID is derived from the bytes, so the same document always has the same uid.
     */
    override fun getUid(): String = PdfBytesDataProvider::class.simpleName + "-" + UUID.nameUUIDFromBytes(pdfData)
    override fun getTitle(): String = PdfBytesDataProvider::class.simpleName.toString()
    override fun getSize(): Long = pdfData.size.toLong()
    override fun openInputStream(): InputStream = ByteArrayInputStream(pdfData)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the size is written; CREATOR checks it against the shared data
        dest.writeInt(pdfData.size)
    }

    companion object {
        /**
         * Holds the bytes of the most recently constructed instance. CREATOR rebuilds from
         * whatever is here, not from the instance that was parceled.
         */
        var sharedPrevData: ByteArray? = null
        @JvmField val CREATOR: Parcelable.Creator<PdfBytesDataProvider> =
            object : Parcelable.Creator<PdfBytesDataProvider> {
                override fun createFromParcel(source: Parcel): PdfBytesDataProvider {
                    val size = source.readInt()
                    // Throws when no instance has been constructed in this process, since a static
                    // field starts out null.
                    val prevData = sharedPrevData ?: throw IllegalStateException("No prevData exists")
                    // Size is the only check, so another instance's bytes of equal length pass.
                    if (prevData.size != size) {
                        throw IllegalStateException("prevData size does not match")
                    }
                    return PdfBytesDataProvider(prevData)
                }
                override fun newArray(size: Int): Array<PdfBytesDataProvider?> = arrayOfNulls(size)
            }
    }

    /**
     * Every construction overwrites the shared bytes, including the one done by CREATOR.
     */
    init {
        // Store the data in shared storage when creating a new instance
        sharedPrevData = pdfData
    }
}
