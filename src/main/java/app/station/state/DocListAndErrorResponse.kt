/*
 * Pairs a list of valid vault documents with an optional error.
 */
package app.station.state

import app.cache2.VaultDocument
import error.display.StationManagerError

data class DocListAndErrorResponse(val validDocList : ArrayList<VaultDocument>, val error: StationManagerError?)
