package entries

import app.response.VaultError

/**
 * Entries written to or read from a VaultJSONCache, with the error of that operation.
 */
class CacheRecordPage(val entries: Array<CacheEntry>, val error: VaultError?)
