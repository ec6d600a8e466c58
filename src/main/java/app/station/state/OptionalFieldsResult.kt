/*
 * Holds dynamic entry fields, which may include null entries, and an optional error.
 */
package app.station.state

import app.response.VaultError
import entries.EntryField

data class OptionalFieldsResult(val dynamicFields : ArrayList<EntryField?>,val error : VaultError?)
