/*
 * Shows the supporting documents for the one vault object whose id arrives in the intent extra.
 * onCreate builds the toolbar title and list view model, then starts a coroutine that decides
 * whether categories apply, builds the adapter and attaches it, checks supporting documents on the
 * IO dispatcher, reports any error and finally loads documents. In parallel, a downloader event
 * subscription calls onObjectRemoved when this object is removed, and onDestroy disposes it. The
 * warning-mode banner follows warning mode and refreshes documents when tapped.
 */
package com.velmeria.vault.station_manager.documentInfoScene

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmeria.vault.station_manager.BaseActivity
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.commonui.CommonDocumentListViewModel
import com.velmeria.vault.station_manager.commonui.WarningModeBannerView
import com.velmeria.vault.station_manager.helpers.AlertDialogHelper
import com.velmeria.vault.station_manager.helpers.ErrorDisplayHelper
import com.velmeria.vault.station_manager.objects.AppServices
import com.velmeria.vault.station_manager.objects.DocumentDownloader
import com.velmeria.vault.station_manager.objects.DownloadResult
import com.velmeria.vault.station_manager.objects.ObjectChangedEvent
import com.velmeria.vault.station_manager.objects.StationLookup
import com.velmeria.vault.station_manager.objects.SupportingDocument
import com.velmeria.vault.station_manager.objects.VaultLookup
import com.velmeria.vault.station_manager.objects.VaultObject.VaultObjectRef
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_document_info.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DocumentInfoActivity : BaseActivity(false, true, false) {
    private lateinit var vaultObject : VaultObjectRef
    private var recyclerView: RecyclerView? = null
    private lateinit var viewAdapter: DocumentInfoAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var commonDocumentListViewModel : CommonDocumentListViewModel
    /**
     * Holds every subscription made in onCreate so that onDestroy can dispose them.
     */
    private var subscriptions = ArrayList<Disposable>()

    companion object {
        // Intent extra key carrying the vault object
        var vaultObjectKey : String = "VAULT_OBJECT_KEY"
            private set
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing stops downloader events from reaching handleObjectChange after the activity is
        // destroyed.
        subscriptions.forEach { sub -> sub.dispose() }
    }

    private fun handleObjectChange(key : String, action : DownloadResult) {
        // Only a REMOVED result for this screen's own object id counts; other keys and other
        // results are ignored.
        if (this.vaultObject.id().equals(key) && action == DownloadResult.REMOVED) {
            this.onObjectRemoved(vaultObject = this.vaultObject)
        }
    }

    /**
     * Returns false when either the station or the vault lookup finds nothing; otherwise it
     * returns whether the loaded supporting documents are valid.
     */
    suspend fun categoriesEnabled(): Boolean {
        val station = StationLookup.find(DocViewerApp.context()) ?: return false
        val vault = VaultLookup.find(DocViewerApp.context()) ?: return false
        val supportingDocuments = SupportingDocument.load(AppServices, station = station, vault = vault, context = DocViewerApp.context())

        return supportingDocuments.isValid
    }

    /**
     * Expects viewAdapter to be set already by the coroutine in onCreate. The document count both
     * selects the plural form and fills the message, so 3 documents gives the plural wording with
     * 3 in it.
     */
    fun showMissingDocsAlertDialog(view: View) {
        val message = resources.getQuantityString(R.plurals.missing_supporting_docs_alert_message,
            viewAdapter.getState().documents.size, viewAdapter.getState().documents.size)
        val buttonTitle = getString(R.string.alert_OK_button_title)
        
        // Passes an empty title and a confirm action that does nothing.
        AlertDialogHelper.showConfirmation("", message, buttonTitle, false, this, {})
    }

    override fun onWarningModeChanged(warningMode: Boolean) {
        super.onWarningModeChanged(warningMode)

        if (warningMode) {
            doc_info_warning_mode_banner.show(warningMode().bannerMessage(this))
        } else {
            doc_info_warning_mode_banner.hide()
        }
    }

    fun cancelPressed(view: View) {
        onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The id extra is required; the !! throws if the caller left it out.
        val vaultObjectId = intent.getStringExtra(vaultObjectKey)!!
        this.vaultObject = VaultObjectRef(vaultObjectId)

        setContentView(R.layout.activity_document_info)

        viewManager = LinearLayoutManager(this)

        // A null id becomes an empty string, leaving only the two spaces before the display name.
        setToolbarTitle("${vaultObject.id() ?: ""}  ${vaultObject.displayName()}")

        // Both lookups must succeed before this screen opens, or the !! throws.
        commonDocumentListViewModel = CommonDocumentListViewModel(vault = VaultLookup.find(this)!!,
            station = StationLookup.find(this)!!, documentsDir = AppServices.userSession())

        // The order of steps matters: the adapter has to exist before checkSupportingDocs,
        // notifyDataSetChanged and loadDocuments use it.
        launch {
            val categoriesEnabledCopy = categoriesEnabled()
            var items = DocumentInfoItemFactory.supportingDocuments(this@DocumentInfoActivity, vaultObject, categoriesEnabledCopy)

            viewAdapter = DocumentInfoAdapter(items, vaultObject, this@DocumentInfoActivity, categoriesEnabledCopy)

            recyclerView = docInfoRecyclerView.apply {
                layoutManager = viewManager
                adapter = viewAdapter
            }

            // While this is happening, the UI remains responsive
            val error = withContext(Dispatchers.IO) {
                // Runs the check on the IO dispatcher, while the list refresh hops back to Main
                // because RecyclerView updates belong on the UI thread.
                val error = viewAdapter.checkSupportingDocs()

                withContext(Dispatchers.Main) {
                    // And when we get the data, we update the UI here...
                    viewAdapter.notifyDataSetChanged()
                }
                return@withContext error
            }

            // A null error means the check passed and nothing is shown.
            error?.let { e -> ErrorDisplayHelper.show(this@DocumentInfoActivity, e) }

            loadDocuments(commonDocumentListViewModel, vaultObject)
        }

        // Keeps only ObjectChangedEvent items from the downloader stream and forwards each one's
        // key and result.
        subscriptions
            .add(DocumentDownloader.events()
                .ofType(ObjectChangedEvent::class.java)
                .subscribe( {event -> handleObjectChange(event.objectKey(), event.downloadResult())}))

        // Tapping the banner reloads the documents through refreshDocuments.
        doc_info_warning_mode_banner
            .setBannerClickListener(object : WarningModeBannerView.BannerClickListener {
                override fun onBannerClicked() {
                    refreshDocuments()
                }
            })
    }
}
