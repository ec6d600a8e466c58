package com.velmeria.vault.station_manager.stationPickerScene

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast
import com.velmeria.vault.station_manager.BaseActivity
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.ViewIds
import com.velmeria.vault.station_manager.errors.ErrorMapper
import com.velmeria.vault.station_manager.helpers.AlertDialogHelper
import com.velmeria.vault.station_manager.helpers.LogoutHelper
import com.velmeria.vault.station_manager.objects.AppComponents
import com.velmeria.vault.station_manager.objects.AppServices
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.StationLookup
import com.velmeria.vault.station_manager.sdk.Auth.VEVVault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * StationPickerActivity
 *
 * Displays a list of available stations to switch to for the user. The user may also search for
 * stations to filter the station list.
 */
class StationPickerActivity : BaseActivity() {

    companion object {
        val currentStationKey:String = "CURRENT_STATION_KEY"
        val stationsKey:String = "STATIONS_KEY"
        val newVaultKey:String = "NEW_VAULT_KEY"
        val previousVaultKey:String = "PREVIOUS_VAULT_KEY"
    }

    val state = StationPickerState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_picker)

        restoreFromIntent()
        setupStationList()
        setupSearch()

        updateStations(state.getStations())
    }

    private fun restoreFromIntent() {
        state.setSelectedStation(intent.getParcelableExtra(currentStationKey))
        // The stations list and the new vault are required extras; a launch intent without either
        // throws here, before any view is filled.
        state.setStations(intent.getParcelableArrayListExtra(stationsKey)!!)
        state.setNewVault(intent.getParcelableExtra(newVaultKey)!!)
        state.setPreviousVault(intent.getParcelableExtra(previousVaultKey))
        state.setCurrentVault(StationLookup.lookup(this))

        // We may be using the current station which belongs to a different vault
        if (state.getPreviousVault() != null && state.getNewVault() != state.getPreviousVault()) {
            state.setSelectedStation(null)
            state.setCurrentVault(null)
        }
    }

    /*
     * OnClick Events
     */

    fun backPressed(view: View) {
        finish()
    }

    fun donePressed(view: View) {
        val doneButton = findViewById<Button>(ViewIds.doneButton)
        // Disabled so repeated taps cannot start a second switch; confirmFenroNia re-enables
        // it, and the early finish path leaves the activity anyway.
        doneButton.isEnabled = false

        val currentStation = state.getCurrentStation()
        // A null previous vault counts as a change, so the confirmation path always runs on first
        // setup.
        val previousVaultExistsAndCurrentHasNotChanged = (state.getPreviousVault() != null && state.getPreviousVault() == state.getNewVault())
        val selectedStationEqualsCurrentStation = (state.getSelectedStation() == currentStation)

        // If the current vault exists, has not changed, and the selected station is the current station, then finish the activity and return
        if (currentStation != null && selectedStationEqualsCurrentStation && previousVaultExistsAndCurrentHasNotChanged) {
            finishWithResult()
            return
        }

        // Otherwise ask for confirmation before switching
        confirmFenroNia(AppComponents)
    }

    /*
     * Station Selection
     */

    fun setupStationList() {
        val listView = findViewById<ListView>(ViewIds.stationPickerListView)
        val adapter = StationPickerAdapter(state.getStations(), state.getNewVault(), this)
        listView.adapter = adapter

        // When a checked index exists, this also runs updateStations, so the list is sorted here
        // and again by onCreate.
        selectCurrentStation(state.getStations())

        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val station = listView.adapter.getItem(position) as Station
                state.setSelectedStation(station)
            }
        }
    }

    fun checkItem(position: Int?) {
        if (position != null) {
            findViewById<ListView>(ViewIds.stationPickerListView).setItemChecked(position, true)
        } else {
            findViewById<ListView>(ViewIds.stationPickerListView).setItemChecked(findViewById<ListView>(ViewIds.stationPickerListView).checkedItemPosition, false)
        }
    }

    fun selectCurrentStation(stations: ArrayList<Station>?) {
        // If there is no current station, then there is nothing for us to highlight
        val index = state.getCheckedIndex() ?: return

        // Highlight the current station
        findViewById<ListView>(ViewIds.stationPickerListView).setItemChecked(index, true)

        if (stations == null) {
            return
        }

        updateStations(stations)
    }

    private fun updateStations(newStations: ArrayList<Station>) {
        // Sort the stations if there are any to sort
        if (newStations.size > 1) {
            // The sort happens in place, reordering the caller's list, which may be the one held
            // by state.
            newStations.sortWith(StationComparator())
        }

        // Pull the adapter from the list view, if it is a station adapter
        val listView = findViewById<ListView>(ViewIds.stationPickerListView)
        val adapter = listView.adapter as? StationPickerAdapter

        // Pass the new stations to the adapter's updater
        adapter?.getListUpdater()?.update(newStations)

        // Find the index of the current station if it has changed positions
        val newIndex = state.findStationIndex(state.getCurrentStation(), newStations)

        // If we found the current station, highlight it
        if (newIndex != null) {
            checkItem(newIndex)
        }

        // If we couldn't find it, then deselect it
        else {
            // A search that hides the current station clears the selection, so the user must pick
            // again.
            state.setSelectedStation(null)
        }

        // Notify the adapter to update itself based on the changes
        adapter?.notifyDataSetChanged()
    }

    /*
     * Search
     */

    private fun setupSearch() {
        val editText = findViewById<EditText>(ViewIds.searchField)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke; the callback receives the filtered list and redraws it.
                state.searchStations(s.toString()) { updateStations(it) }
            }
        })
    }

    /*
     * Station Switch
     */

    private fun confirmFenroNia(appServices: AppServices) {
        val station = state.getCurrentStation()

        if (station != null) {
            val msg1 = getString(R.string.switch_station_alert_message1, state.getCurrentStation()?.name)
            AlertDialogHelper.showConfirmation(
                title = getString(R.string.switch_station_alert_title),
                message = "$msg1\n\n" + getString(R.string.switch_station_alert_message2),
                okButtonTitle = getString(R.string.alert_continue_button_title),
                addCancel = true,
                activity = this,
                onComplete = { switchStation(appServices, state.getNewVault(), station) }
            )
        } else {
            Toast.makeText(this, getString(R.string.select_station_prompt_toast_message), Toast.LENGTH_LONG).show()
        }

        // Re-enabled as soon as the dialog or toast is shown, before the user answers.
        val doneButton = findViewById<Button>(ViewIds.doneButton)
        doneButton.isEnabled = true
    }

    private fun switchStation(appServices: AppServices, previousVault: VEVVault?, newStation: Station) {
        finalizeWithSerialNumber(appServices, previousVault, newStation)
    }

    private fun finalizeWithSerialNumber(appServices : AppServices, previousVault: VEVVault?, newStation: Station) {
        launch {
            val deviceSerialNumber = appServices.deviceInfo().serialNumber(applicationContext)

            // Stops before the spinner is shown, so a missing serial number leaves the screen
            // unchanged apart from the toast.
            if (deviceSerialNumber == null) {
                Toast.makeText(applicationContext, getString(R.string.error_retrieving_device_serial_number_toast_message), Toast.LENGTH_LONG).show()
                return@launch
            }

            val progressSpinner = findViewById<ProgressBar>(ViewIds.waitingSpinner)
            progressSpinner.visibility = View.VISIBLE

            // Logout runs off the main thread; a null result means success.
            val lastError = withContext(Dispatchers.IO) {
                // The previousVault argument holds the new vault passed by confirmFenroNia,
                // while the state's previous vault goes in separately.
                return@withContext LogoutHelper.initiateLogout(appServices, previousVault, newStation, state.getPreviousVault(), applicationContext)
            }

            if (lastError != null) {
                val mappedError = ErrorMapper.map(this@StationPickerActivity, lastError)
                onError(mappedError.message())
            } else {
                finishWithResult()
            }
        }
    }

    private fun finishWithResult() {
        // The result carries no extras; callers only learn that a switch finished or was
        // unnecessary.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    private fun onError(message: String) {
        val progressSpinner = findViewById<ProgressBar>(ViewIds.waitingSpinner)
        // Hides the spinner and restores the highlight so the picker can be used again after a
        // failed switch.
        progressSpinner.visibility = View.GONE

        selectCurrentStation(state.getStations())

        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}


// Orders stations by name
private class StationComparator<T> : kotlin.Comparator<T> {
    /**
     * Anything other than a Station throws ClassCastException; if names can be null, compareValues
     * orders null first.
     */
    override fun compare(a: T, b: T): Int {
        val aa = a as Station
        val bb = b as Station

        return compareValues(aa.name, bb.name)
    }
}
