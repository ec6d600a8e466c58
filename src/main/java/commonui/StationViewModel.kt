/*
 * A ViewModel holding a vault and a station, both nullable and reassignable, plus a key-value
 * store and a fixed limit of 10.
 */
package commonui

import androidx.lifecycle.ViewModel
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.Station
import app.storage.KeyValueStore

class StationViewModel(
    private var vault: Vault?,
    private var station: Station?,
    private val sharedPref: KeyValueStore,
) : ViewModel() {

    private val limit: Int = 10


}
