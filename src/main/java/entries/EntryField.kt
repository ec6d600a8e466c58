package entries

import com.velmeria.vault.station_manager.ims.Cache.JSON.VaultJSONField

/**
 * One field value of a cached JSON entry.
 */
data class EntryField(val field: VaultJSONField, val value: Any?)
