/*
 * Applies redactions to a PDF, either by saving the current document in place or by writing a
 * redacted copy to a target Uri, and then shows the result in the hosting PDF UI. The companion's
 * start methods add a headless fragment carrying the document and optional Uri, and onCreate picks
 * the path: a non-null targetUri means export, otherwise an in-place save. Background work runs on
 * RxJava's io scheduler. The UI step waits on uiReadySubject, which onStart sets to true and
 * onStop sets to false, so document swaps and error dialogs only touch a started host. Every
 * finished or failed path ends in resetAndDismiss, which clears the arguments and removes the
 * fragment.
 */
package com.pspdfkit.internal.ui.redaction

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.pspdfkit.R
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.document.PdfDocumentLoader
import com.pspdfkit.document.processor.PdfProcessor
import com.pspdfkit.document.processor.PdfProcessorTask
import com.pspdfkit.internal.InstantDocumentRegistry
import com.pspdfkit.internal.model.InternalPdfDocument
import com.pspdfkit.ui.DocumentDescriptor
import com.pspdfkit.ui.PdfActivity
import com.pspdfkit.ui.PdfUi
import com.pspdfkit.ui.PdfUiFragment
import com.pspdfkit.ui.document.editor.DocumentEditorProgressDialog
import com.pspdfkit.utils.PdfLog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.FileNotFoundException

/**
 * Retained fragment that handles redaction processing (either saving within the current document
 * or exporting to a different location) and redaction document swapping.
 */
internal class RedactionProcessorFragment : Fragment() {
    /**
     * BehaviorSubject replays its latest value, so a subscriber that arrives after onStart still
     * sees true at once, and one that arrives while stopped waits for the next true.
     */
    private val uiReadySubject = BehaviorSubject.create<Boolean>()
    /**
     * Only set between onStart and onStop; null otherwise.
     */
    private var pdfUi: PdfUi? = null

    /**
     * Set by startProcessor before the add transaction is committed, so onCreate can read it; a
     * null value means there is nothing to process.
     */
    private var document: InternalPdfDocument? = null
    /**
     * Null selects the in-place save path; non-null selects export to this Uri.
     */
    private var targetUri: Uri? = null

    private val progressDialog = DocumentEditorProgressDialog()

    /**
     * Holds every subscription so onDestroy can cancel pending processing and UI swaps together.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true

        // Starts the work once on creation; with no document the fragment removes itself and
        // closes the dialog.
        document?.let { document ->
            targetUri?.let {
                exportRedactedDocument(document, it)
            } ?: saveRedactedDocument(document)
        } ?: resetAndDismiss(forceDismiss = true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment has no layout, so this only opens the progress dialog and returns the
        // default view.
        progressDialog.showIndeterminateProgressDialog(requireContext(), R.string.pspdf__redaction_redacting)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        val activity = context as FragmentActivity
        if (activity is PdfActivity) {
            pdfUi = activity
            // Releases any pending swap or error dialog now that a PdfUi is available.
            uiReadySubject.onNext(true)
        }
        // Otherwise look for a PdfUiFragment hosted by the activity.
        if (pdfUi == null) {
            // first throws if no PdfUiFragment is among the activity's fragments.
            pdfUi = activity.supportFragmentManager.fragments.first { it is PdfUiFragment } as PdfUiFragment
            uiReadySubject.onNext(true)
        }

        if (document == null) {
            resetAndDismiss(forceDismiss = true)
            return
        }
    }

    override fun onStop() {
        super.onStop()
        // Makes later UI steps wait until the host is started again.
        uiReadySubject.onNext(false)
        pdfUi = null
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    private fun saveRedactedDocument(document: InternalPdfDocument) {
        // Passing true to setApplyRedactions makes the save itself burn the redactions into the
        // file.
        val options = document.createSaveOptions(false).also {
            it.setApplyRedactions(true)
        }
        val disposable = document.save(options)
            .flatMap {
                // Reopens from the same sources so the UI gets a document loaded from the saved,
                // redacted file.
                PdfDocumentLoader.openDocumentsAsync(requireContext(), document.documentSources)
            }
            .flatMap {
                // Invalidates the Instant cache for the new document's uid and page count, then
                // passes the document on unchanged.
                InstantDocumentRegistry.getInstantCache().invalidate(it.uid, it.pageCount)
                    .andThen(Single.just(it))
            }
            .subscribeOn(Schedulers.io())
            .subscribe({ redactedDocument ->
                replaceDocument(redactedDocument as InternalPdfDocument)
            }, { throwable ->
                PdfLog.w(TAG, throwable, "Document couldn't be redacted.")
                // Errors from the save, the reopen or the cache invalidation all end here.
                showErrorDialog()
            })
        disposables.add(disposable)
    }

    private fun exportRedactedDocument(document: PdfDocument, targetUri: Uri) {
        // defer delays opening the output stream until subscription, so it happens on the io
        // thread.
        val processDisposable = Completable.defer { processToStream(targetUri, document) }
            .subscribeOn(Schedulers.io())
            .subscribe({
                // The source document is left as it was; the redacted copy at targetUri is what
                // gets shown.
                showRedactedDocument(document, targetUri)
            }, { throwable ->
                PdfLog.w(TAG, throwable, "Document couldn't be redacted.")
                showErrorDialog()
            })
        disposables.add(processDisposable)
    }

    private fun processToStream(targetUri: Uri, document: PdfDocument): Completable? {
        val outputStream = try {
            // Mode "w" opens the target for writing.
            requireContext().contentResolver.openOutputStream(targetUri, "w")
        } catch (e: FileNotFoundException) {
            // Turns a missing target into an error, so the export's error branch shows the dialog.
            return Completable.error(e)
        }

        val task = PdfProcessorTask.fromDocument(document).applyRedactions()
        return outputStream?.let {
            // Progress updates are dropped; the Completable finishes when processing ends or
            // fails.
            PdfProcessor.processDocumentAsync(task, it).toObservable().ignoreElements()
        }
    }

    private fun showRedactedDocument(document: PdfDocument, targetUri: Uri) {
        val swapSuccessful = uiReadySubject
            .filter { it }
            .firstElement()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
        // The value is true here because of the filter; this callback runs on the main thread.
        val swapDisposable = swapSuccessful.subscribe({ swapSuccessful ->
            if (swapSuccessful) {
                pdfUi?.let { pdfUi ->
                    val documentDescriptor = DocumentDescriptor.fromUri(targetUri, document.documentSource.password)
                    pdfUi.documentCoordinator.addDocument(documentDescriptor)
                    // Adds the redacted copy as a new document and makes it the visible one.
                    pdfUi.documentCoordinator.setVisibleDocument(documentDescriptor)
                }
            }
            resetAndDismiss(true)
        }, { throwable ->
            PdfLog.w(TAG, throwable, "Document couldn't be redacted.")
            showErrorDialog()
        }, {
            // Runs if the subject ends without emitting true, so the fragment is still removed.
            resetAndDismiss(true)
        })
        disposables.add(swapDisposable)
    }

    private fun replaceDocument(document: InternalPdfDocument) {
        // Set the redacted document as the active document once the UI is ready.
        val loadSuccessful = uiReadySubject
            .filter { it }
            .firstElement()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
        val replaceDisposable = loadSuccessful.subscribe({ loadSuccessful ->
            if (loadSuccessful) {
                pdfUi?.let { pdfUi ->
                    val currentPage = pdfUi.pageIndex
                    val documentDescriptor = DocumentDescriptor.fromDocument(document)
                    pdfUi.documentCoordinator.setDocument(documentDescriptor)
                    // Restore the page that was visible before the document was replaced.
                    pdfUi.pageIndex = currentPage
                }
            }
            resetAndDismiss(true)
        }, { throwable ->
            PdfLog.w(TAG, throwable, "Document couldn't be redacted.")
            showErrorDialog()
        }, {
            resetAndDismiss(true)
        })
        disposables.add(replaceDisposable)
    }

    private fun resetAndDismiss(forceDismiss: Boolean) {
        // Reset all our arguments.
        document = null
        targetUri = null
        if (isAdded) {
            // Removing only while added avoids a transaction on a fragment that is already
            // detached.
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
        if (forceDismiss) {
            // False keeps the dialog open, which the error path needs so its message stays on
            // screen.
            progressDialog.dismiss()
        }
    }

    private fun showErrorDialog() {
        val loadStateDisposable = uiReadySubject
            .filter { it }
            .firstElement()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ applySuccessful ->
                if (applySuccessful && pdfUi != null) {
                    // Swaps the progress dialog for an error message; only when a PdfUi is
                    // attached.
                    progressDialog.showErrorDialog(requireContext(), R.string.pspdf__redaction_apply_dialog_failed)
                    resetAndDismiss(forceDismiss = false)
                } else {
                    // Without a host UI the dialog is just closed.
                    resetAndDismiss(forceDismiss = true)
                }
            }, {
                resetAndDismiss(forceDismiss = true)
            }, {
                resetAndDismiss(forceDismiss = true)
            })
        disposables.add(loadStateDisposable)
    }

    companion object {
        private const val TAG = "PSPDF.RedactProcessFrag"
        /**
         * Tag used both to add the fragment and to detect an existing instance.
         */
        private const val PROCESSOR_TAG = "RedactionProcessorFragment"

        /**
         * Exports a redacted copy to targetUri.
         */
        fun start(activity: AppCompatActivity, document: InternalPdfDocument, targetUri: Uri) {
            startProcessor(activity, document, targetUri)
        }

        /**
         * Redacts by saving the given document itself.
         */
        fun startInPlace(activity: AppCompatActivity, document: InternalPdfDocument) {
            startProcessor(activity, document)
        }

        private fun isProcessorAttached(activity: AppCompatActivity): Boolean {
            return activity.supportFragmentManager.findFragmentByTag(PROCESSOR_TAG) != null
        }

        private fun startProcessor(activity: AppCompatActivity, document: InternalPdfDocument, targetUri: Uri? = null) {
            // Returns without starting while a processor is already attached, so two runs never
            // overlap.
            if (isProcessorAttached(activity)) return

            val processor = RedactionProcessorFragment().also {
                it.document = document
                it.targetUri = targetUri
            }

            // Added with a tag but no container, so the fragment has no place in the layout.
            activity.supportFragmentManager
                .beginTransaction()
                .add(processor, PROCESSOR_TAG)
                .commit()
        }
    }
}
