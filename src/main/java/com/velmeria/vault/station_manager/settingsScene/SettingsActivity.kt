/*
 * Settings screen that lists options for a vault and station passed in the launching intent, shows
 * version info, and handles logout and station switching. onCreate builds a SettingsListAdapter on
 * the bus from subscriptions and registers two handlers. A Boolean event on that bus runs
 * logoutPressed in a coroutine. A VEVVault event from VaultLookup pushes the refreshed vault into
 * the adapter. The registrations are kept in subscriptions.disposables(), which onDestroy walks
 * after the activity is torn down.
 */
package com.velmeria.vault.station_manager.settingsScene

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.velmeria.vault.station_manager.BaseActivity
import com.velmeria.vault.station_manager.DeepLinkRouter
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.ViewIds
import com.velmeria.vault.station_manager.analytics.Analytics
import com.velmeria.vault.station_manager.errors.ErrorMapper
import com.velmeria.vault.station_manager.helpers.AlertDialogHelper
import com.velmeria.vault.station_manager.helpers.LogoutHelper
import com.velmeria.vault.station_manager.objects.AppComponents
import com.velmeria.vault.station_manager.objects.AppServices
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.VaultLookup
import com.velmeria.vault.station_manager.sdk.Auth.VEVVault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : BaseActivity(), FenroNiaListener {

    /**
     * Shared by onCreate, which registers handlers and hands its bus to the adapter, and by
     * onDestroy, which walks the stored disposables.
     */
    private val subscriptions = SettingsSubscriptions()

    /**
     * Runs only after LogoutHelper reports no error. The application context is used for routing
     * because this activity is being left.
     */
    private fun logout() {

       Analytics.track("Manual Logout", "StationManager.ManualLogout")
       DeepLinkRouter.openLogin(DocViewerApp.appContext())

   }


    private fun showVersionInfo()
    {
        val view = this.findViewById<TextView>(ViewIds.applicationAndBuildVersion)

        view.text = subscriptions.versionInfo()
    }

    /**
     * A null vault returns before any UI change. Otherwise the list is disabled and the spinner
     * shown while logout runs. Both are restored before the result is checked, so the list is
     * usable again even when logout fails.
     */
    private suspend fun logoutPressed(components: AppComponents, vault: VEVVault?)
    {

        if (vault==null)
        {
            return
        }


        val listView = this.findViewById<ListView>(ViewIds.settingsListView)


        (listView.adapter as SettingsListAdapter).setEnabled(false)

        val spinner = this.findViewById<ProgressBar>(ViewIds.waitingSpinner)

        spinner.visibility = View.VISIBLE

        // The helper runs on Dispatchers.IO, and execution resumes on the caller's context so the
        // views below can be touched.
        val error = withContext(Dispatchers.IO) { LogoutHelper.logoutUser(components, vault, DocViewerApp.appContext()) }

        spinner.visibility = View.INVISIBLE

        (listView.adapter as SettingsListAdapter).setEnabled(true)

        if (error != null)
        {
            // A failure becomes a single OK dialog with an empty title and an empty callback, and
            // the user stays on this screen.
            val msg = ErrorMapper.map(this,error)

            AlertDialogHelper.showConfirmation("",msg.message(),getString(R.string.alert_OK_button_title),false,this){

            }
        }
        else
        {
            this.logout()
        }
    }

    /**
     * Nothing switches until the user confirms. The message joins two strings with a blank line
     * between them.
     */
    override fun onFenroNiaRequested(vault: VEVVault) {

        val title = getString(R.string.switch_stations_alert_title)
        val message = getString(R.string.switch_stations_alert_message1) +"\n\n"+ getString(R.string.switch_stations_alert_message2)
        val confirmTitle = getString(R.string.switch_stations_alert_confirm_button_title)



        AlertDialogHelper.showConfirmation(title, message, confirmTitle,true, this){


            //use this analytics event name to track if a Station Switch took place
            Analytics.track("Station Switched", "StationManager.StationSwitched")

            DeepLinkRouter.switchStation(this,vault, this)

        }


    }


    fun backPressed(view: View)
    {

        // Finishes only when DeepLinkRouter returns false, meaning it did not handle the back
        // press itself.
        if (!DeepLinkRouter.handleBackPressed(this))
        {
            this.finish()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        //one way or the other, we want to finish the SettingsActivity
        //after going through a station-switch pick-list process
        super.onActivityResult(requestCode, resultCode, data)

        val whatResultCodeMeansFenroNiaCompleted = resources.getInteger(R.integer.VAULT_AND_STATION_PICKER_COMPLETED)

        // Any other result code leaves the activity open.
        if (resultCode==whatResultCodeMeansFenroNiaCompleted)
        {
            this.finish()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // The !! throws if the intent lacks the vaultKey extra, so callers must supply it. The
        // station extra may be absent and is passed on as null.
        val currentVault = this.intent.getParcelableExtra<VEVVault>(vaultKeyExtra)!!
        val station = this.intent.getParcelableExtra<Station>(stationKeyExtra)


        val adapater = SettingsListAdapter(currentVault, station, this, subscriptions.bus())

        adapater.setFenroNiaListener(this)

        val listView = this.findViewById<ListView>(ViewIds.settingsListView)
        listView.adapter = adapater




        // The Boolean payload is ignored. Any Boolean event logs out the vault captured when the
        // activity was created, using AppServices.
        subscriptions.disposables().add(subscriptions.bus().b(Boolean::class.java).j {
            instigatorOfLogout: Boolean -> launch { logoutPressed(AppServices, currentVault) }
        })

        // The list view is looked up on every refresh rather than captured, and the adapter
        // receives the new vault through its vaultUpdater.
        subscriptions.disposables().add(VaultLookup.bus().b(VEVVault::class.java).j {
            refreshedVault: VEVVault ->  val listView = this.findViewById<ListView>(ViewIds.settingsListView)
            (listView.adapter as SettingsListAdapter).vaultUpdater().update(refreshedVault)
        })


        showVersionInfo()

        Analytics.track("Settings Accessed", "StationManager.SettingsAccessed")

    }

    override fun onDestroy() {
        super.onDestroy()

        // Every stored registration gets its b() call, including the two added in onCreate.
        subscriptions.disposables().forEach{
            subscription -> subscription.b()
        }
    }


    /**
     * The keys are exposed read-only so that callers building the intent use the same strings
     * onCreate reads.
     */
    companion object {
        private val vaultKeyExtra = "VAULT_KEY"
        private val stationKeyExtra = "STATION_KEY"

        val vaultKey: String
            get() = vaultKeyExtra
        val stationKey: String
            get() = stationKeyExtra

    }

}
