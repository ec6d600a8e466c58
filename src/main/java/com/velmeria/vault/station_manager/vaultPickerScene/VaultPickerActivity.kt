/*
 * Lets the user search a list of vaults, pick one, and confirm it; the chosen vault is then
 * validated and its stations fetched before control passes to DeepLinkRouter. onCreate builds the
 * view model from intent extras. It then starts an asynchronous vault fetch that later installs a
 * VaultListAdapter, and wires search text into the view model's filter. Done disables the list and
 * button, validates on Dispatchers.IO, fetches stations, and reports the outcome on
 * Dispatchers.Main. The picker finishes with a back-pressed code when cancelled, or a completed
 * code when an activity it started returns RESULT_OK.
 */
package com.velmeria.vault.station_manager.vaultPickerScene

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import com.velmeria.vault.station_manager.BaseActivity
import com.velmeria.vault.station_manager.DeepLinkRouter
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.ViewIds
import com.velmeria.vault.station_manager.errors.ErrorMapper
import com.velmeria.vault.station_manager.helpers.AlertDialogHelper
import com.velmeria.vault.station_manager.objects.AppServices
import com.velmeria.vault.station_manager.objects.SessionStore
import com.velmeria.vault.station_manager.objects.StationLookup
import com.velmeria.vault.station_manager.sdk.Auth.VEVVault

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VaultPickerActivity : BaseActivity() {
    /**
     * Holds the selected vault, the previous vault and the vault list; every handler below reads
     * or updates the selection through it.
     */
    lateinit var viewModel: VaultPickerViewModel

    companion object {
        private const val CURRENT_VAULT_EXTRA = "CURRENT_VAULT"
        private const val PREV_VAULT_EXTRA = "PREV_VAULT"
        private const val VAULT_LIST_EXTRA = "VAULT_LIST"

        /**
         * Callers starting this activity should take the extra names from these getters so that
         * they match the keys initViewModel reads.
         */
        fun getCurrentVaultKey(): String {
            return CURRENT_VAULT_EXTRA
        }

        fun getPrevVaultKey(): String {
            return PREV_VAULT_EXTRA
        }

        fun getVaultListKey(): String {
            return VAULT_LIST_EXTRA
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vault_picker)

        initViewModel()
        setupListView()
        setupSearchField()
    }

    private fun initViewModel() {
        // The current vault is required: the !! below throws a NullPointerException if the extra
        // is missing. The previous vault and the list may be null and are passed on unchanged.
        val currentVault = intent.getParcelableExtra<VEVVault>(CURRENT_VAULT_EXTRA)
        val prevVault = intent.getParcelableExtra<VEVVault>(PREV_VAULT_EXTRA)
        val vaultList = intent.getParcelableArrayListExtra<VEVVault>(VAULT_LIST_EXTRA)

        viewModel = VaultPickerViewModel(prevVault, currentVault!!, vaultList)
    }

    private fun finishCancelled() {
        val intent = Intent()
        // Cancelling reports a result code read from an integer resource rather than
        // RESULT_CANCELED, together with an empty intent.
        this.setResult(this.resources.getInteger(R.integer.VAULT_AND_STATION_PICKER_BACK_PRESSED), intent)
        this.finish()
    }

    /**
     * Takes a View so it can serve as a layout click handler; it sends the button down the same
     * cancel path as the system back key.
     */
    fun backPressed(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        finishCancelled()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When an activity started from here returns RESULT_OK, the picker also finishes, with the
        // completed code. Any other result code leaves the picker open.
        if (resultCode == RESULT_OK) {
            val intent = Intent()
            this.setResult(this.resources.getInteger(R.integer.VAULT_AND_STATION_PICKER_COMPLETED), intent)
            this.finish()
        }
    }

    fun donePressed(view: View) {
        val doneButton = findViewById<Button>(ViewIds.doneButton)
        // Button and list are disabled before any work starts, so a second tap or a new selection
        // cannot begin another validation while this one runs.
        doneButton.isEnabled = false

        val listView = findViewById<ListView>(ViewIds.vaultPickerListView)
        listView.isEnabled = false

        launch {
            // The vault is captured once, so validation and the station fetch both work on the
            // same selection.
            val vaultToValidate = viewModel.getVault()
            val vaultSpinnerView = findViewById<ProgressBar>(ViewIds.waitingSpinner)
            vaultSpinnerView.visibility = View.VISIBLE

            // Validation and the station fetch run on a background coroutine
            launch(Dispatchers.IO) {
                // A null result means validation passed; a non-null error stops the flow before
                // any station fetch.
                val vaultValidateError = viewModel.validateVault(applicationContext, vaultToValidate, AppServices)

                if (vaultValidateError != null) {
                    val vaultProcessingError =
                        ErrorMapper.map(this@VaultPickerActivity, vaultValidateError)
                    val vaultErrorAlertTitle = getString(R.string.alert_dialogue_error_title)
                    val vaultErrorMsg = vaultProcessingError.message
                    val okButtonTitle = getString(R.string.alert_OK_button_title)
                    // Dismissing the error dialog calls enableUI, which re-enables the controls
                    // and hides the spinner.
                    AlertDialogHelper.showConfirmation(
                        vaultErrorAlertTitle,
                        vaultErrorMsg,
                        okButtonTitle,
                        false,
                        this@VaultPickerActivity
                    ) { enableUI() }
                } else {
                    val stationFetchResult = viewModel.fetchStations(AppServices.createDownloadRequest())

                    // The result is applied on the main dispatcher because it touches views and
                    // may show a toast or navigate.
                    withContext(Dispatchers.Main) {
                        val vaultSpinnerView = findViewById<ProgressBar>(ViewIds.waitingSpinner)
                        vaultSpinnerView.visibility = View.GONE
                        showStationsResult(stationFetchResult)
                    }

                    // Runs only after withContext returns, so controls are restored after the
                    // result has been handled, on every branch.
                    enableUI()
                }
            }
        }
    }

    private fun enableUI() {
        // Posts to Dispatchers.Main so it can be called from the IO coroutine or from a dialog
        // callback.
        launch(Dispatchers.Main) {
            val listView = findViewById<ListView>(ViewIds.vaultPickerListView)
            listView.isEnabled = true

            var doneButton = findViewById<Button>(ViewIds.doneButton)
            doneButton.isEnabled = true

            val vaultSpinnerView = findViewById<ProgressBar>(ViewIds.waitingSpinner)
            vaultSpinnerView.visibility = View.INVISIBLE
        }
    }

    private fun showMessageAndEnable(message: String) {
        val doneButton = findViewById<Button>(ViewIds.doneButton)
        doneButton.isEnabled = true

        val listView = findViewById<ListView>(ViewIds.vaultPickerListView)
        listView.isEnabled = true

        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Handles three cases in order: an error, then a null or empty station list, then success.
     * Only success navigates; the other two show a toast and re-enable the controls.
     */
    private fun showStationsResult(result: StationsResult) {
        val vault = viewModel.getVault()

        val errorMsg = if (result.error != null) {
            ErrorMapper.map(this, result.error).message
        } else ""

        when {
            result.error != null -> {
                // Errors carrying code 101000 get their text from
                // VaultPickerViewModel.buildVaultErrorMessage; all other errors use the
                // ErrorMapper message computed above.
                val correctedMessage = if (result.error.hasCode(101000)) {
                    VaultPickerViewModel.buildVaultErrorMessage(this, result.error)
                } else errorMsg

                showMessageAndEnable(correctedMessage)
            }
            result.stations == null || result.stations.isEmpty() -> {
                val message = getString(R.string.no_stations_error_toast_message)
                showMessageAndEnable(message)
            }
            else -> {
                // The stored default station goes to the router together with the current and
                // previous vaults and the fetched stations.
                val defaultStation = StationLookup.getStation(applicationContext)
                DeepLinkRouter.navigate(
                    vault, viewModel.getPrevVault(), result.stations, defaultStation, this)
                val doneButton = findViewById<Button>(ViewIds.doneButton)
                doneButton.isEnabled = true
                val listView = findViewById<ListView>(ViewIds.vaultPickerListView)
                listView.isEnabled = true
            }
        }
    }

    /**
     * A fetch error and an empty vault list both show a dialog whose OK button ends the picker as
     * cancelled, since nothing can be picked.
     */
    private fun showVaultsResult(result: VaultsResult) {
        when {
            result.error != null -> {
                val message = ErrorMapper.map(this, result.error).message

                val title = getString(R.string.error_fetch_vaults_alert_title)
                val okTitle = getString(R.string.alert_OK_button_title)
                AlertDialogHelper.showConfirmation(
                    title, message, okTitle, false, this@VaultPickerActivity
                ) { finishCancelled() }
            }
            result.vaults == null || result.vaults.isEmpty() -> {
                val message = getString(R.string.no_vaults_are_available)

                val title = getString(R.string.error_fetch_vaults_alert_title)
                val okTitle = getString(R.string.alert_OK_button_title)
                AlertDialogHelper.showConfirmation(
                    title, message, okTitle, false, this@VaultPickerActivity
                ) { finishCancelled() }
            }
            else -> {
                var listView = findViewById<ListView>(ViewIds.vaultPickerListView)
                // The adapter receives the currently selected vault so that row can be
                // highlighted.
                listView.adapter =
                    VaultListAdapter(result.vaults,
                        viewModel.getVault(),
                        this)
                // Passing the full list runs the same refresh as a search, which marks the
                // selected vault's row as checked.
                filterVaultList(result.vaults)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The session is restored each time the activity comes to the foreground, not only on
        // first creation.
        SessionStore.restoreSession(applicationContext)
    }

    private fun setupListView() {
        // The fetch is asynchronous, so the adapter is set later; the listener below reads
        // whatever adapter is present when a row is tapped.
        loadVaults()

        val listView = findViewById<ListView>(ViewIds.vaultPickerListView)
        // Single-choice mode lets setCheckedVault mark exactly one row.
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        listView.setOnItemClickListener { _, _, position, _ ->
            val listView = findViewById<ListView>(ViewIds.vaultPickerListView)
            val adapter = listView.adapter
            // The vault is read from the adapter, so the position refers to the filtered rows, not
            // to the original list.
            val vault = adapter.getItem(position) as VEVVault

            viewModel.selectVault(vault)
        }
    }

    private fun setupSearchField() {
        val searchField = findViewById<EditText>(ViewIds.vaultSearchField)

        searchField.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke; the view model returns the matching vaults through the
                // callback.
                viewModel.filterVaults(s.toString()) { filteredVaults -> filterVaultList(filteredVaults) }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Replaces the adapter's rows, re-checks the selected vault at its new index, then redraws.
     * For example, if the selected vault is third among the filtered results, row 2 is checked; if
     * it was filtered out, the index is null and any checked row is cleared.
     */
    private fun filterVaultList(filtered: ArrayList<VEVVault>) {
        val listView = findViewById<ListView>(ViewIds.vaultPickerListView)
        var adapter = listView.adapter as? VaultListAdapter
        adapter?.callback?.updateList(filtered)
        setCheckedVault(viewModel.findCheckedIndex(viewModel.getVault(), filtered))
        adapter?.notifyDataSetChanged()
    }

    fun setCheckedVault(checkedIndex: Int?) {
        // A null index clears the currently checked row instead of checking a new one.
        if (checkedIndex != null) {
            val listView = findViewById<ListView>(ViewIds.vaultPickerListView)
            listView.setItemChecked(checkedIndex, true)
        } else {
            val listView = findViewById<ListView>(ViewIds.vaultPickerListView)
            listView.setItemChecked(listView.checkedItemPosition, false)
        }
    }

    fun loadVaults() {
        launch {
            // The network fetch runs on Dispatchers.IO; hiding the spinner and showing the result
            // happen after it returns, in the launching context.
            val vaultFetchResult = withContext(Dispatchers.IO) {
                viewModel.fetchVaults(applicationContext)
            }

            val vaultSpinnerView = findViewById<ProgressBar>(ViewIds.waitingSpinner)
            vaultSpinnerView.visibility = View.GONE

            showVaultsResult(vaultFetchResult)
        }
    }
}
