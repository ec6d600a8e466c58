/*
 * Hosts the document list for one vault and station as a two-page pager: all documents at position
 * 0 and recents at position 1. The activity gets its vault and station from intent extras and
 * builds a DocumentListViewModel. It then pushes results into the two fragments from the view
 * model's loaders, from Rx event streams and from SyncManager flows. Sync state drives the sync
 * button, error button and last-sync label. The search bar, sort dialog and category picker all
 * feed the same refresh paths, so any change re-runs the view model's loaders and refills both
 * tabs. Forced-logout states dispose the Rx subscriptions and hand off to a logout alert.
 */
package com.velmeria.vault.station_manager.documentListScene

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.velmeria.vault.station_manager.BaseActivity
import com.velmeria.vault.station_manager.DeepLinkRouter
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.analytics.Analytics
import com.velmeria.vault.station_manager.commonui.WarningModeBannerView
import com.velmeria.vault.station_manager.documentListScene.AllDocumentsList.AllDocumentsListFragment
import com.velmeria.vault.station_manager.errors.DocumentError
import com.velmeria.vault.station_manager.errors.ErrorMapper
import com.velmeria.vault.station_manager.helpers.AlertDialogHelper
import com.velmeria.vault.station_manager.helpers.LinkType
import com.velmeria.vault.station_manager.helpers.TimeHelper
import com.velmeria.vault.station_manager.helpers.hideKeyboard
import com.velmeria.vault.station_manager.helpers.showKeyboard
import com.velmeria.vault.station_manager.objects.AppComponents
import com.velmeria.vault.station_manager.objects.AppServices
import com.velmeria.vault.station_manager.objects.DownloadResult
import com.velmeria.vault.station_manager.objects.ListRefreshRequest
import com.velmeria.vault.station_manager.objects.ObjectChangedEvent
import com.velmeria.vault.station_manager.objects.ObjectDownloader
import com.velmeria.vault.station_manager.objects.SessionStore
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.StationChange
import com.velmeria.vault.station_manager.objects.StationLookup
import com.velmeria.vault.station_manager.objects.SupportingDocument
import com.velmeria.vault.station_manager.objects.SyncManager
import com.velmeria.vault.station_manager.objects.SyncPreferences
import com.velmeria.vault.station_manager.objects.SyncResult
import com.velmeria.vault.station_manager.objects.SyncStatus
import com.velmeria.vault.station_manager.objects.ValidityResult
import com.velmeria.vault.station_manager.objects.VaultLookup
import com.velmeria.vault.station_manager.objects.VaultObject
import com.velmeria.vault.station_manager.sdk.Auth.VEVVault
import com.velmeria.vault.station_manager.utils.StringHelper
import com.velmeria.vault.station_manager.utils.analyticsProperties
import com.velmeria.vault.station_manager.utils.getColorFromAttr
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VaultDocumentList : BaseActivity(true, true, false), DocumentListCallbacks, SearchCallbacks {

    lateinit var viewModel: DocumentListViewModel
    /**
     * Read once from SHOW_AS_DEFAULT_KEY in onCreate; setUpUI uses it to force the All Documents
     * tab to be selected.
     */
    private var showAsDefault: Boolean = false

    /**
     * Registered for ACTION_APPLICATION_RESTRICTIONS_CHANGED in onCreate and unregistered in
     * onDestroy. It does the same two refreshes as onResume, so a restrictions change while the
     * screen is open takes effect without leaving it.
     */
    private val restrictionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            SessionStore.refresh(applicationContext)
            AppServices.appSettings().refresh(applicationContext)
        }
    }

    /**
     * Holds every Rx subscription made in setUpObservers; disposeObservers disposes them in
     * onDestroy and before a forced-logout alert.
     */
    private val subscriptions: ArrayList<Disposable> = ArrayList()
    /**
     * Assigned in SectionsPagerAdapter.instantiateItem rather than getItem, so they also point at
     * fragments the FragmentManager restored. They stay null until the pager builds each page,
     * which is why every use goes through ?.
     */
    var allDocumentsFragment: AllDocumentsListFragment? = null
    var recentFragment: RecentDocumentsFragment? = null
    private lateinit var pagerAdapter: SectionsPagerAdapter

    /**
     * Overridden Functions
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters: the layout and pager must exist before setUpUI and setupFlows call
        // findViewById. Both extras are force-unwrapped and cast, so starting this activity
        // without a VEVVault under CURRENT_VAULT_KEY or a Station under CURRENT_STATION_KEY throws
        // here.
        super.onCreate(savedInstanceState)
        showAsDefault = intent.getBooleanExtra(SHOW_AS_DEFAULT_KEY, false)

        registerReceiverSafely()
        val currentVault = intent.getParcelableExtra<Parcelable>(CURRENT_VAULT_KEY)!! as VEVVault
        val currentStation = intent.getParcelableExtra<Parcelable>(CURRENT_STATION_KEY)!! as Station
        val errorsRepository = AppServices.errorRepository()
        val userSession = AppServices.userSession()
        viewModel = DocumentListViewModel(currentVault, currentStation, errorsRepository, userSession)

        setupUI()
        // Object download, the login helper update and any deep-linked category selection all run
        // inside withContext(Dispatchers.Default), so they run away from the launch's own
        // dispatcher. The category selection only happens after the download has returned.
        launch {
            withContext(Dispatchers.Default) {
                ObjectDownloader.downloadObjects(viewModel.currentVault(), applicationContext)
                val loginHelper = AppServices.loginHelper()
                loginHelper.update(applicationContext)
                val linkType = intent.getStringExtra(LINK_TYPE_KEY)
                // Only a DocumentListing link type applies the category list carried in
                // CATEGORY_LIST_KEY; any other or missing value skips it.
                if (linkType == LinkType.DocumentListing.toString()) {
                    handleCategorySelection()
                }
            }
        }
        setUpUI()
        setupFlows()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposeObservers()
        unregisterReceiverSafely()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        SessionStore.refresh(applicationContext)
        AppServices.appSettings().refresh(applicationContext)
        // An open search bar means the list shows search results, so the stored search text is put
        // back and the search re-run. Otherwise the full list and last-sync label are refreshed.
        // Recents are reloaded in both cases.
        if (findViewById<AppBarLayout>(R.id.appbarSearchLayout).visibility == View.VISIBLE) {
            findViewById<EditText>(R.id.searchField).setText(viewModel.searchText())
            performSearch(viewModel.searchText())
        } else {
            refreshDocumentList()
            updateLastSyncText()
        }
        updateWithRecentObjects(recentFragment)
    }

    override fun onWarningModeChanged(newMode: Boolean) {
        super.onWarningModeChanged(newMode)
        // True shows the banner with text from the current warning state; false hides it.
        if (newMode) {
            findViewById<WarningModeBannerView>(R.id.warning_mode_banner).setBannerText(warningState().bannerText(this))
        } else {
            findViewById<WarningModeBannerView>(R.id.warning_mode_banner).hideBanner()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == this.resources.getInteger(R.integer.LOGIN_FLOW_COMPLETED)) {
            DeepLinkRouter.openDocumentList(viewModel.currentVault(), viewModel.currentStation(), this)
        }
    }

    override fun currentSearchText(): String {
        val searchField = this.findViewById<EditText>(R.id.searchField)
        // Trimmed, so "  fuel " is reported as "fuel".
        return searchField.text.toString().trim()
    }

    override fun isSearchActive(): Boolean {
        // Search counts as active exactly when the search app bar is VISIBLE, the same test
        // onResume and the SupportingDocument observer use.
        return this.findViewById<AppBarLayout>(R.id.appbarSearchLayout).visibility == View.VISIBLE
    }

    override fun sortOptionFor(sortListType: SortListType): SortOption? {
        return viewModel.sortOptionFor(sortListType)
    }

    /**
     * Called back by SortDialog, which receives this activity as its delegate in sortPressed. The
     * sort is stored first so that both reloads below read the new option.
     */
    override fun onSortOptionSelected(type: SortOption, sortListType: SortListType) {
        launch {
            viewModel.updateSort(type, sortListType)
            refreshDocumentList()
            updateWithRecentObjects(recentFragment)
        }
    }

    override fun triggerSync() {
        syncNow()
    }

    private fun setupUI() {
        // Must run first: it sets the content view, and every later step looks up views in it.
        setContentView(R.layout.activity_vault_document_list)

        setUpPager()
        setUpAdapter()
        setUpPageListeners()
        setUpObservers()
        setUpSearchField()
    }

    /**
     * Puts the toolbar into its initial state: sync button ready, search bar hidden, both tab
     * counts zero. The category toolbar, optional tab selection and station title are filled in
     * asynchronously.
     */
    private fun setUpUI() {
        resetSyncButton()
        // INVISIBLE rather than GONE, and the rest of the screen reads this visibility to decide
        // whether search is active.
        findViewById<AppBarLayout>(R.id.appbarSearchLayout).visibility = View.INVISIBLE
        resetTabCounts()
        launch {
            configureToolbarVisibility()
            updateCategoriesToolbar()
            if (showAsDefault) {
                selectTab(0)
            }
            updateStationTitle()
        }
        findViewById<WarningModeBannerView>(R.id.warning_mode_banner).setBannerClickListener(object : WarningModeBannerView.OnBannerClickListener {
            override fun onBannerClick() {
                handleWarningBannerClick()
            }
        })
    }

    private fun setUpObservers() {
        // Every stream is narrowed with ofType, so only values of the expected class reach each
        // handler. This events() stream is also handed to both fragments by the pager adapter;
        // String items on it become error dialogs.
        subscriptions.add(viewModel.events()
                .ofType(String::class.java)
                .subscribe { message ->
                    showErrorDialog(getString(R.string.alert_dialogue_error_title), message)
                }
        )
        subscriptions.add(StationLookup
                .stationChanges()
                .ofType(StationChange::class.java)
                .subscribe { handleStationChanged(it.oldStation, it.newStation) }
        )
        subscriptions.add(VaultLookup.vaultChanges()
                .ofType(VEVVault::class.java)
                .subscribe { handleVaultChanged(it) }
        )
        // Boolean::class.javaObjectType is the boxed java.lang.Boolean that Rx emits.
        // Boolean::class.java would be the primitive class, and ofType would pass nothing through.
        subscriptions.add(AppServices.sessionManager().changes()
                .ofType(Boolean::class.javaObjectType)
                .subscribe { updateWithRecentObjects(recentFragment) }
        )
        subscriptions.add(ObjectDownloader.events()
                .ofType(ObjectChangedEvent::class.java)
                .subscribe { event ->
                    if (event.result == DownloadResult.SUCCESS) {
                        findViewById<Button>(R.id.sync_button).let { btn ->
                            btn.text = viewModel.syncText(event, this)
                            btn.setTextColor(getColorFromAttr(R.attr.colorOnBackgroundVariant3))
                        }
                    }
                    clearFragmentData()
                }
        )
        subscriptions.add(SyncManager
                .listRefreshEvents()
                .ofType(ListRefreshRequest::class.java)
                .subscribe {
                    // A refresh request reloads both lists from the cache, then clears fragment
                    // data and rebuilds the category toolbar and banner visibility.
                    refreshListsFromCache(viewModel.currentVault())
                    clearFragmentData()
                    launch {
                        configureToolbarVisibility()
                        updateCategoriesToolbar()
                    }
                }
        )

        subscriptions.add(SupportingDocument.changes()
                .ofType(ValidityResult::class.java)
                .subscribe {
                    // A validity change can alter categories, recents and the main list. The main
                    // list is refreshed the same way as in onResume: search results if the search
                    // bar is open, the full list otherwise.
                    updateCategoriesToolbar()
                    updateWithRecentObjects(recentFragment)
                    if (findViewById<AppBarLayout>(R.id.appbarSearchLayout).visibility == View.VISIBLE) {
                        findViewById<EditText>(R.id.searchField).setText(viewModel.searchText())
                        performSearch(viewModel.searchText())
                    } else {
                        refreshDocumentList()
                    }
                }
        )
    }

    private fun setUpPager() {
        pagerAdapter = SectionsPagerAdapter(supportFragmentManager)
    }

    private fun setUpAdapter() {
        val container = findViewById<ViewPager>(R.id.container)
        container.adapter = pagerAdapter
    }

    private fun setUpPageListeners() {
        // The two listeners keep pager and tabs in step both ways: swiping selects the matching
        // tab, and tapping a tab moves the pager. Landing on page 1 (Recents) also logs an
        // analytics event.
        findViewById<ViewPager>(R.id.container).addOnPageChangeListener(object : TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabs)) {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (position == 1) {
                    Analytics.logEvent("Recents Tab Opened", "StationManager.RecentsTabOpened")
                }
            }
        })
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(R.id.container)))
    }

    private fun setUpSearchField() {
        findViewById<EditText>(R.id.searchField).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Runs before every edit, so typing always brings the user back to the All
                // Documents page, where search results are shown.
                findViewById<ViewPager>(R.id.container).setCurrentItem(0)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Searches on every keystroke. Clearing the field passes empty text, which
                // performSearch turns into a full list refresh.
                performSearch(s)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setupFlows() {
        // Two collectors run side by side for the life of the launch scope: one keeps the
        // last-sync label current, the other drives the sync button.
        launch {
            val flow = SyncManager.lastSyncFlow()
            flow.collect {
                updateLastSyncText()
            }
        }

        launch {
            SyncManager.syncStateFlow().collect { result ->
                if (result.status == SyncStatus.SYNC_IN_PROGRESS) {
                    showSyncInProgress()
                }
                handleSyncState(result)
            }
        }
    }

    private fun registerReceiverSafely() {
        val filter = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
        registerReceiver(restrictionsReceiver, filter)
    }

    private fun unregisterReceiverSafely() {
        unregisterReceiver(restrictionsReceiver)
    }

    private fun updateAllDocumentsTabTitle(count: Int) {
        // The count is formatted into the tab string. getTabAt is null-safe, so a missing tab is
        // skipped rather than crashing.
        val tabTitle = this.resources.getString(R.string.all_documents_tab_text, count)
        this.findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.text = tabTitle
    }

    private fun updateRecentsTabTitle(count: Int) {
        val tabTitle = this.resources.getString(R.string.recents_tab_text, count)
        this.findViewById<TabLayout>(R.id.tabs).getTabAt(1)?.text = tabTitle
    }

    private fun resetTabCounts() {
        updateRecentsTabTitle(0)
        updateAllDocumentsTabTitle(0)
    }

    private fun setSyncButtonIcon(drawable: Drawable?) {
        val syncButton = this.findViewById<Button>(R.id.sync_button)
        // Puts the drawable in the left slot and clears the other three.
        syncButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }

    private fun setSyncButtonReady() {
        // Restores the idle icon, enables the button and uses the secondary color, undoing
        // showSyncInProgress except for the button text.
        setSyncButtonIcon(ResourcesCompat.getDrawable(this.resources, R.drawable.ic_sync_icon, null))
        val syncButton = this.findViewById<Button>(R.id.sync_button)
        syncButton.isEnabled = true
        syncButton.setTextColor(getColorFromAttr(R.attr.colorSecondary))
    }

    private fun resetSyncButton() {
        // resetSyncButton equals the SYNC_FAILED branch of handleSyncState: refreshed time, the
        // sync-now label, then the ready state.
        updateLastSyncText()
        this.findViewById<Button>(R.id.sync_button).text = this.resources.getString(R.string.sync_now_button_text)
        setSyncButtonReady()
    }

    private fun showSyncInProgress() {
        val syncButton = this.findViewById<Button>(R.id.sync_button)
        syncButton.text = this.resources.getString(R.string.sync_in_progress_button_text)
        syncButton.setTextColor(getColorFromAttr(R.attr.colorOnBackgroundVariant3))
        // Disabling the button blocks another manual sync until handleSyncState calls
        // setSyncButtonReady. updateErrorButton later shows the last-sync label again.
        syncButton.isEnabled = false
        this.findViewById<ImageButton>(R.id.view_error_button).visibility = View.GONE
        this.findViewById<TextView>(R.id.last_sync_timed_textview).visibility = View.GONE
        setSyncButtonIcon(ResourcesCompat.getDrawable(this.resources, R.drawable.ic_syncing_icon, null))
    }

    private fun updateLastSyncText() {
        val lastSyncTime = SyncPreferences.lastSyncTime(this)
        val text = findViewById<TextView>(R.id.last_sync_timed_textview)
        // With no stored time, the label is blanked. Otherwise the stored value is narrowed to Int
        // before TimeHelper formats it.
        if (lastSyncTime != null) {
            text.text = TimeHelper.formatLastSync(lastSyncTime.toInt(), this)
        } else {
            text.text = ""
        }
    }

    fun exitSearchPressed(view: View) {
        // Reverses searchPressed. Setting the field to null fires the TextWatcher with empty text,
        // so performSearch refreshes the full list without a separate call.
        this.findViewById<AppBarLayout>(R.id.appbarSearchLayout).visibility = View.INVISIBLE
        this.findViewById<AppBarLayout>(R.id.buttonsDisplayedLayout).visibility = View.VISIBLE
        this.findViewById<Toolbar>(R.id.syncStatusToolbar).visibility = View.VISIBLE
        this.findViewById<EditText>(R.id.searchField).setText(null)
        hideKeyboard(this, view)
    }

    fun searchPressed(view: View) {
        // The sync status toolbar is set to GONE while search is open, and exitSearchPressed
        // brings it back. Tab 0 is selected because search results only go to the All Documents
        // fragment.
        this.findViewById<AppBarLayout>(R.id.appbarSearchLayout).visibility = View.VISIBLE
        this.findViewById<AppBarLayout>(R.id.buttonsDisplayedLayout).visibility = View.INVISIBLE
        this.findViewById<Toolbar>(R.id.syncStatusToolbar).visibility = View.GONE
        val searchField = this.findViewById<EditText>(R.id.searchField)
        showKeyboard(this, searchField)
        selectTab(0)
        Analytics.logEvent("Doc Listing Search Opened", "StationManager.DocListingSearchOpened")
    }

    fun settingsPressed(view: View) {
        val title = this.getString(R.string.admin_mode_title)
        val message = this.getString(R.string.admin_mode_message)
        val confirmButtonAction = this.getString(R.string.switch_stations_alert_confirm_button_title)
        // Confirming starts the login flow and logs the analytics event; the second lambda makes
        // cancel do nothing. When that flow returns LOGIN_FLOW_COMPLETED, onActivityResult reopens
        // this list.
        AlertDialogHelper.showConfirmationAlert(title, message, confirmButtonAction, true, this, {
            DeepLinkRouter.startLogin(this)
            Analytics.logEvent("Settings Button Tapped", "StationManager.SettingsButtonTapped", mapOf("ContinuedToLogin" to "Yes"))
        }, {})
    }

    fun sortPressed(view: View) {
        val sortDialog = SortDialog()
        sortDialog.setDelegate(this)
        // The sort applies to the page currently shown, so the dialog starts with that list's
        // stored option.
        val listType = currentSortListType()
        sortDialog.setSortOption(viewModel.sortOptionFor(listType))
        sortDialog.setSortListType(listType)
        sortDialog.show(fragmentManager, "")
    }

    fun syncPressed(view: View) {
        Analytics.logEvent("Manual Sync", "StationManager.ManualSync")
        triggerSync()
    }

    fun selectCategoriesPressed(view: View) {
        val dialog = CategoryPickerDialog()
        // Passed as function references, so the dialog reads the counts when it needs them.
        // refreshListsFromCache keeps them current through setTotalCount and setFilteredCount.
        dialog.setCountProviders(
                viewModel::filteredDocumentCount,
                viewModel::totalDocumentCount
        )
        dialog.show(fragmentManager, "")
        selectTab(0)
    }

    fun viewErrorPressed(ignored: View) {
        val title = this.getString(R.string.sync_error_alert_title)
        // Reads the errors stored by the last updateErrorButton call. A null list makes
        // buildErrorMessage return null, so the dialog says "Unknown error".
        showErrorDialog(title, buildErrorMessage(viewModel.errors()))
    }

    /**
     * Business Logic
     */
    private fun performSearch(text: CharSequence?) {
        // Null or empty text means no search, so the unfiltered list is reloaded. Otherwise the
        // search runs on Dispatchers.Default, and the results, together with the query, go only to
        // the All Documents fragment.
        if (text.isNullOrEmpty()) {
            refreshDocumentList()
        } else {
            launch {
                val docs = withContext(Dispatchers.Default) {
                    viewModel.searchDocuments(
                            text.toString(),
                            applicationContext)
                }
                updateAdapterData(docs, text.toString())
            }

        }
    }

    private fun handleStationChanged(oldStation: Station?, newStation: Station) {
        val stationTextView = findViewById<TextView>(R.id.stationTitle)
        stationTextView.text = newStation.name
        // Work is done only when the station id differs. A null old station gives a null id, so a
        // first station with a non-null id counts as a change. The order clears old documents,
        // session and sync preferences before the view model is switched and a new sync is
        // scheduled. Passing true keeps the categories toolbar and banner hidden.
        if (oldStation?.id != newStation.id) {
            launch { configureToolbarVisibility(true) }
            allDocumentsFragment?.clearDocuments()
            resetSession()
            SyncPreferences.clear(this)
            updateLastSyncText()
            resetTabCounts()
            viewModel.setStation(newStation)
            scheduleSync()
        }
    }

    private fun handleSyncState(result: SyncResult) {
        // COMPLETED and NO_UPDATES do the same thing. SYNC_FAILED does resetSyncButton's steps
        // inline, with updateErrorButton in between. Each of these three reloads the list so any
        // partial results appear.
        when (result.status) {
            SyncStatus.SYNC_COMPLETED -> {
                resetSyncButton()
                updateErrorButton(result.errors)
                refreshDocumentList()
            }
            SyncStatus.NO_UPDATES -> {
                resetSyncButton()
                updateErrorButton(result.errors)
                refreshDocumentList()
            }
            SyncStatus.SYNC_FAILED -> {
                updateLastSyncText()
                findViewById<Button>(R.id.sync_button).text = getString(R.string.sync_now_button_text)
                updateErrorButton(result.errors)
                setSyncButtonReady()
                refreshDocumentList()
            }
            SyncStatus.LOGOUT -> {
                // Observers are disposed first so no later event updates this screen while the
                // forced-logout alert is up. A null error list falls back to the fixed message.
                disposeObservers()
                resetSession()
                Analytics.logEvent("Forced Logout", "StationManager.ForcedLogout", analyticsProperties(result))
                val title = applicationContext.getString(R.string.alert_dialogue_error_title)
                val message = buildErrorMessage(result.errors) ?: "Invalid Station Device State"
                AlertDialogHelper.showForcedLogoutAlert(AppServices, title, message, false)
            }
            SyncStatus.LOGOUT_AND_REMOVE_REMOTE_STATION_DEVICE_RECORD -> {
                // Same as LOGOUT, except the alert gets an empty title and true as its last
                // argument, where LOGOUT passes false.
                disposeObservers()
                resetSession()
                Analytics.logEvent("Forced Logout", "StationManager.ForcedLogout", analyticsProperties(result))
                val message = buildErrorMessage(result.errors) ?: "Invalid Station Device State"
                AlertDialogHelper.showForcedLogoutAlert(AppServices, "", message, true)
            }
            SyncStatus.SYNC_IN_PROGRESS -> {
                println("Sync is currently in progress")
                this@VaultDocumentList.findViewById<ImageButton>(R.id.view_error_button).visibility = View.GONE
            }
        }
    }

    private fun handleVaultChanged(vault: VEVVault) {
        // The session is reset before either fragment or the view model is given the new vault.
        resetSession()
        recentFragment?.setVault(vault)
        allDocumentsFragment?.setVault(vault)
        viewModel.setVault(vault)
    }

    private fun updateErrorButton(errors: List<DocumentError>?) {
        // Null and empty lists are treated alike: button hidden, stored errors cleared. The
        // last-sync label is shown again in every case, because showSyncInProgress hid it.
        if (errors.isNullOrEmpty()) {
            this.findViewById<ImageButton>(R.id.view_error_button).visibility = View.GONE
            viewModel.setErrors(null)
        } else {
            this.findViewById<ImageButton>(R.id.view_error_button).visibility = View.VISIBLE
            viewModel.setErrors(errors)
        }
        this.findViewById<TextView>(R.id.last_sync_timed_textview).visibility = View.VISIBLE
    }

    private fun buildErrorMessage(errors: List<DocumentError>?): String? {
        // Each error's mapped message is followed by a blank line. Past 1000 characters the text
        // is cut and "..." added. For example, two 600-character messages make 1204 characters,
        // which become the first 1000 plus "...", 1003 in all. A null list returns null, and an
        // empty list returns "".
        errors?.let { errs ->
            var result = ""

            errs.forEach {
                val config = ErrorMapper.configFor(this, it)
                result += config.message
                result += "\n\n"
            }

            return if (result.length > 1000) {
                result.substring(0, 1000) + "..."
            } else {
                result
            }
        }
        return null
    }

    private fun showErrorDialog(title: String, message: String?) {
        val error = message ?: "Unknown error"
        // The "..." that buildErrorMessage may add is removed by the next step, so "Sync
        // failed..." is shown as "Sync failed".
        val cappedMessage = StringHelper.truncate(error, 1000)
        // Trailing periods are dropped from the shown message
        val finalMessage = cappedMessage.dropLastWhile { it == '.' }
        val confirmbuttonTitle = this.getString(R.string.alert_OK_button_title)
        AlertDialogHelper.showAlert(title, finalMessage, confirmbuttonTitle, false, this, {
            // This code block is intentionally left blank. We do nothing here.
        })
    }

    private fun selectTab(tabNumber: Int) {
        // getTabAt returns null for a missing index, and the select is then skipped.
        this.findViewById<TabLayout>(R.id.tabs).getTabAt(tabNumber)?.select()
    }

    private fun updateStationTitle() {
        val stationTextView = this@VaultDocumentList.findViewById<TextView>(R.id.stationTitle)
        // Takes the name from StationLookup rather than the view model. A null station gives a
        // null name.
        stationTextView.text = StationLookup.currentStation(this)?.name
    }

    private fun updateCategoriesToolbar() {
        launch {
            val selectedCategories = withContext(Dispatchers.Default) {
                viewModel.categoryLabels(AppServices)
            }
            // Null labels mean no category filter: outline icon and the "all categories" label. A
            // list gives the filled icon and joinToString's ", " separator, so ["Safety", "Fuel"]
            // becomes "Safety, Fuel".
            val iconId = if (selectedCategories == null) {
                R.drawable.ic_category_tag_outline
            } else {
                R.drawable.ic_category_tag_filled
            }
            val icon = ResourcesCompat.getDrawable(this@VaultDocumentList.resources, iconId, null)
            val text: String
            if (selectedCategories == null) {
                text = getString(R.string.all_categories_toolbar_label)
            } else {
                text = selectedCategories.joinToString()
            }
            this@VaultDocumentList.findViewById<Button>(R.id.select_categories_button).text = text
            this@VaultDocumentList.findViewById<Button>(R.id.select_categories_button).setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
        }
    }

    private suspend fun handleCategorySelection() {
        // Runs from onCreate's background block after objects are downloaded. A validation error
        // from categorySelection is shown and stops there; only a valid list goes on to be
        // applied.
        val categoryList = intent.getStringArrayListExtra(CATEGORY_LIST_KEY)
        val error = viewModel.categorySelection(categoryList)
        if (error != null) {
            AlertDialogHelper.showAlert(error.title, error.message, this.getString(R.string.alert_OK_button_title), false, this, {})
        } else {
            selectCategoriesOrDisplayErrorIfUnsuccessful(categoryList, AppServices, this)
        }
    }

    private suspend fun selectCategoriesOrDisplayErrorIfUnsuccessful(
            categoryList: ArrayList<String>?,
            applicationContext: AppComponents,
            context: Context
    ) {
        // The parameter named applicationContext receives AppServices (an AppComponents) and
        // shadows the activity's own applicationContext inside this function. The alert uses the
        // separate context parameter.
        val selectError = viewModel.selectCategories(applicationContext, this, categoryList)
        if (selectError != null) {
            AlertDialogHelper.showAlert(selectError.title, selectError.message, context.getString(R.string.alert_OK_button_title), false, context, {})
        }
    }


    private fun updateAdapterData(docs: List<VaultObject.Item>?, filter: String? = null) {
        // A null list clears the All Documents fragment instead of leaving old rows. The filter is
        // the search text, or null for a plain listing.
        if (docs != null) {
            allDocumentsFragment?.showDocuments(docs, filter)
        } else {
            allDocumentsFragment?.clearDocuments()
        }
    }

    fun updateWithRecentObjects(fragment: RecentDocumentsFragment?) {
        // Recents load on Dispatchers.Default. A null result leaves both the tab title and the
        // fragment unchanged. Taking the fragment as an argument lets setUpRecentFragment pass the
        // one it is setting up.
        launch {
            val recentObjects = withContext(Dispatchers.Default) {
                viewModel.loadRecentObjects(
                        AppServices,
                        applicationContext)
            }
            if (recentObjects != null) {
                updateRecentsTabTitle(recentObjects.size)
                fragment?.setRecentObjects(recentObjects)
            }
        }
    }

    private suspend fun configureToolbarVisibility(isCategoryResult: Boolean = false) {
        val shouldShowCategories = withContext(Dispatchers.Default) {
            viewModel.shouldShowCategories(AppServices)
        }
        // The categories toolbar and the warning banner are shown together only when
        // isCategoryResult is false and the view model says to show categories. Passing true hides
        // both, whatever shouldShowCategories returns.
        if (!isCategoryResult && shouldShowCategories) {
            this@VaultDocumentList.findViewById<Toolbar>(R.id.categoriesToolbar).visibility = View.VISIBLE
            findViewById<WarningModeBannerView>(R.id.warning_mode_banner).showBanner(true)
        } else {
            this@VaultDocumentList.findViewById<Toolbar>(R.id.categoriesToolbar).visibility = View.GONE
            findViewById<WarningModeBannerView>(R.id.warning_mode_banner).showBanner(false)
        }
    }

    private fun currentSortListType(): SortListType {
        // Page 0 is All Documents; any other page index is treated as Recents.
        return if (this.findViewById<ViewPager>(R.id.container).currentItem == 0) {
            SortListType.SORT_LIST_ALL_DOCUMENTS
        } else {
            SortListType.SORT_LIST_RECENT_DOCUMENTS
        }
    }

    private fun refreshDocumentList() {
        launch {
            // Loads on Dispatchers.IO. It then starts refreshListsFromCache, which runs its own
            // loads in a separate launch, and hands a mutable copy of this load to the All
            // Documents fragment. A null load clears that fragment.
            val allDocuments = withContext(Dispatchers.IO) { viewModel.loadAllDocuments(AppServices, applicationContext) }
            refreshListsFromCache(viewModel.currentVault())
            updateAdapterData(allDocuments?.toMutableList())
        }
    }

    private fun refreshListsFromCache(vault: VEVVault) {
        launch {
            // The same loader runs twice: with its default third argument for the full list, and
            // with false for the second list. The second list supplies the filtered count and the
            // recent documents.
            val allDocuments = withContext(Dispatchers.Default) {
                viewModel.loadAllDocuments(
                        AppServices,
                        applicationContext)
            }
            val recentObjects = withContext(Dispatchers.Default) {
                viewModel.loadAllDocuments(AppServices, applicationContext, false)
            }

            // Null loads count as 0, so with 40 documents in the first load and 12 in the second
            // the picker sees 40 total and 12 filtered.
            viewModel.setTotalCount(allDocuments?.size ?: 0)
            viewModel.setFilteredCount(recentObjects?.size ?: 0)

            if (allDocuments != null) {
                updateAllDocumentsTabTitle(allDocuments.size)
                allDocumentsFragment?.showDocuments(allDocuments, null)
            }
            if (recentObjects != null) {
                viewModel.setRecentDocuments(AppServices, recentObjects)
                updateWithRecentObjects(recentFragment)
            }
        }
    }

    /**
     * Cleanup
     */
    private fun disposeObservers() {
        // Each subscription is disposed in turn.
        for (sub: Disposable in subscriptions) sub.dispose()
    }

    private fun clearFragmentData() {
        // Both calls are null-safe, so this is a no-op for pages the pager has not built yet.
        allDocumentsFragment?.clearData()
        recentFragment?.clearData()
    }

    /**
     * Tab/Fragment Handling
     */
    // "allDocumentsSection" & recent section
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Only positions 0 and 1 exist (getCount is 2); position 1 is Recents and any other
         * position builds an All Documents fragment. newInstance receives position + 1, so page 0
         * passes 1.
         */
        override fun getItem(position: Int): Fragment {
            return if (position == 1) {
                createRecentFragment()
            } else {
                createFragment(position)
            }
        }

        private fun createFragment(position: Int): AllDocumentsListFragment {
            return AllDocumentsListFragment.newInstance(position + 1, viewModel.events())
        }

        private fun createRecentFragment(): RecentDocumentsFragment {
            return RecentDocumentsFragment()
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // super.instantiateItem may return a fragment the FragmentManager already holds
            // instead of calling getItem. The activity's references and the fragment setup are
            // therefore done here, on every instantiation.
            val fragment = super.instantiateItem(container, position) as Fragment

            if (position == 1) {
                recentFragment = fragment as RecentDocumentsFragment
                setUpRecentFragment(fragment)
            } else {
                allDocumentsFragment = fragment as AllDocumentsListFragment
                setUpFragment(fragment)
            }
            return fragment
        }

        private fun setUpFragment(fragment: AllDocumentsListFragment) {
            // The event bus and vault are set before initialize, then the list and tab count are
            // filled from the cache.
            fragment.setEventBus(viewModel.events())
            updateFragmentVault(fragment)
            fragment.initialize()
            loadDocumentsFromCache(fragment)
        }

        private fun updateFragmentVault(fragment: Fragment) {
            if (fragment is AllDocumentsListFragment) {
                fragment.setVault(viewModel.currentVault())
            } else if (fragment is RecentDocumentsFragment) {
                fragment.setVault(viewModel.currentVault())
            }
        }

        private fun loadDocumentsFromCache(fragment: AllDocumentsListFragment) {
            // Launched on the activity's scope, so the loader runs on Dispatchers.Default and the
            // tab title and fragment update after it returns. A null result leaves both unchanged.
            this@VaultDocumentList.launch {
                val allDocuments = withContext(Dispatchers.Default) {
                    viewModel.loadAllDocuments(
                            AppServices,
                            applicationContext)
                }
                if (allDocuments != null) {
                    updateAllDocumentsTabTitle(allDocuments.size)
                    fragment.setDocuments(allDocuments)
                }
            }
        }

        private fun setUpRecentFragment(fragment: RecentDocumentsFragment) {
            // Same order as setUpFragment; recents are loaded through updateWithRecentObjects,
            // which also sets the Recents tab count.
            fragment.setEventBus(viewModel.events())
            updateFragmentVault(fragment)
            fragment.initialize()
            updateWithRecentObjects(fragment)
        }

        override fun getCount(): Int {
            // Show 2 total pages.
            return 2
        }
    }

    companion object {
        /**
         * Intent extra keys. CURRENT_STATION_KEY and CURRENT_VAULT_KEY must be present, as
         * onCreate force-unwraps them. The others are optional: a missing LINK_TYPE skips category
         * selection, and a missing SHOW_DOCUMENT_LIST_AS_DEFAULT counts as false.
         */
        val CATEGORY_LIST_KEY = "CATEGORY_LIST_KEY"
        val CURRENT_STATION_KEY = "DOCUMENT_LIST_CURRENT_STATION"
        val CURRENT_VAULT_KEY = "DOCUMENT_LIST_CURRENT_VAULT"
        val LINK_TYPE_KEY = "LINK_TYPE"
        val SHOW_AS_DEFAULT_KEY = "SHOW_DOCUMENT_LIST_AS_DEFAULT"
    }
}
