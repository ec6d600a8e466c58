/*
 * Room row for one document version, keyed by id, major and minor, holding its change state and an
 * optional display time in milliseconds. Equality and hashing cover all five fields.
 */
package app.sync.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import app.version.ChangeType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The composite key allows one row per (docID, docMajor, docMinor) triplet.
 */
@Entity(tableName = "documentDisplayDateTable", primaryKeys = ["docID", "docMajor", "docMinor"])
class DocumentVersionRecord(
    @ColumnInfo(name = "docID") val documentId: Int,
    @ColumnInfo(name = "docMajor") val major: Int,
    @ColumnInfo(name = "docMinor") val minor: Int,
    val documentUpdateState: ChangeType,
    @ColumnInfo(name = "displayTimeInMs") val timestamp: Long?
) {
    /**
     * Stricter than isSameVersion, which compares only the triplet: two records for the same
     * version with different states or timestamps are unequal here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DocumentVersionRecord) return false

        if (documentId != other.documentId) return false
        if (major != other.major) return false
        if (minor != other.minor) return false
        if (documentUpdateState != other.documentUpdateState) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = documentId.hashCode()
        result = 31 * result + major.hashCode()
        result = 31 * result + minor.hashCode()
        result = 31 * result + documentUpdateState.hashCode()
        // A null timestamp contributes 0.
        result = 31 * result + (timestamp?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // A null timestamp prints as epoch 0, in the device's default time zone.
        val timeStr = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(Date(timestamp ?: 0L))
        return "ID: ${this.documentId}, Major: ${this.major}, Minor: ${this.minor}, DocumentUpdateState: ${this.documentUpdateState},  ${timeStr}"
    }

}
