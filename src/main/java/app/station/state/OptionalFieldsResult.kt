package app.station.state

import app.response.VaultError

/**
 * Entries in the field list may be null; the error travels alongside.
 */
data class OptionalFieldsResult(val dynamicFields : ArrayList<DocField<*>?>,val error : VaultError?)
