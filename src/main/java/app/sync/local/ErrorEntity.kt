package app.sync.local

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import error.display.StationManagerError

/**
 * One stored sync error of globalErrorTable; the error's columns are embedded in the row.
 */
@Entity(tableName = "globalErrorTable")
class ErrorEntity(
    @Embedded
    val error: StationManagerError?
) {
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

    fun toStationManagerError(): StationManagerError? {
        return error
    }
}
