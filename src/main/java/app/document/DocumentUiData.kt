/*
 * Holds display fields for one document, defaulting to empty text, zero ids, major 0, minor 1, and
 * no status or change type.
 */
package app.document

import app.station.state.DocumentStatus
import app.version.ChangeType

data class DocumentUiData(
    val name:String ="",
    val stationDocumentId:String ="",
    val isVideo:Boolean=false,
    val docId:Int=0,
    val major:Int=0,
    val minor:Int=1,
    val docNumber :String ="",
    val effectiveDate :String ="",
    val documentStatus: DocumentStatus?=null,
    val updateState: ChangeType?=null
)
