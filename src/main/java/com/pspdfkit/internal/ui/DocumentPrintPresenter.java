/*
 * Starts printing a document from an activity. When an options provider returns print options,
 * printing starts straight away; otherwise a print dialog is shown whose listener prints with the
 * accepted options. The activity is held only between attach and detach, so a presenter can
 * outlive an activity and reconnect to a print dialog that survived it. The printing flag tracks
 * whether that dialog is open, set when it is shown or restored and cleared when it is accepted or
 * dismissed.
 */
package com.pspdfkit.internal.ui;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.printing.DocumentPrintManager;
import com.pspdfkit.document.printing.PrintOptions;
import com.pspdfkit.document.printing.PrintOptionsProvider;
import com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException;
import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.internal.jni.NativeLicenseFeatures;
import com.pspdfkit.internal.utilities.AnnotationUtils;
import com.pspdfkit.ui.dialog.BaseDocumentPrintDialog;
import com.pspdfkit.ui.dialog.DocumentPrintDialog;
import com.pspdfkit.ui.dialog.DocumentPrintDialogFactory;

public class DocumentPrintPresenter {
    @NonNull private final PdfDocument document;
    @Nullable private final DocumentPrintDialogFactory dialogFactory;
    @Nullable private final PrintOptionsProvider optionsProvider;
    /**
     * Page passed to both the options provider and the dialog as the starting page.
     */
    @IntRange(from = 0) private final int initialPage;
    @Nullable private final String documentName;
    /**
     * Null while detached; every public entry point checks it first.
     */
    @Nullable private FragmentActivity activity;
    /**
     * True only while the print dialog is open; not tied to the print job itself.
     */
    private boolean printing;

    public DocumentPrintPresenter(@NonNull FragmentActivity activity,
                           @NonNull PdfDocument document,
                           @Nullable DocumentPrintDialogFactory dialogFactory,
                           @Nullable PrintOptionsProvider optionsProvider,
                           @IntRange(from = 0) int initialPage,
                           @Nullable String documentName) {
        this.activity = activity;
        this.document = document;
        this.dialogFactory = dialogFactory;
        this.optionsProvider = optionsProvider;
        this.initialPage = initialPage;
        this.documentName = documentName;
    }

    /**
     * Keeps the rest of the state, so a later attach can restore an open dialog.
     */
    public void detach() {
        activity = null;
    }

    /**
     * Starts printing the document, showing the print dialog unless print options are provided.
     */
    public void print() {
        if (activity == null) {
            return;
        }

        // Throw error when trying to start printing without creation feature.
        if (!LicenseManager.getLicenseFeatures().hasFeature(NativeLicenseFeatures.PDF_CREATION)) {
            // Checked before the options provider, so printing needs this license feature on both
            // paths.
            throw new InvalidPSPDFKitLicenseException("Your current license does not allow creation of new PDF documents. This is mandatory for printing to work!");
        }
        if (optionsProvider != null) {
            // Check if we were given a document print options.
            PrintOptions printOptions = optionsProvider.createPrintOptions(document, initialPage);
            // A provider returning null falls through to the dialog, the same as having no
            // provider.
            if (printOptions != null) {
                // Start printing managed by the Android printing dialog.
                DocumentPrintManager.get().print(activity, document, printOptions);
                return;
            }
        }

        // Show the dialog if we're not printing using custom settings from PrintOptionsProvider
        BaseDocumentPrintDialog printDialog = dialogFactory != null ? dialogFactory.createDocumentPrintDialog() : null;
        // Set before the dialog appears so isPrinting reports true as soon as it is requested.
        printing = true;
        // An explicit document name wins; otherwise the name is derived from the document.
        DocumentPrintDialog.show(printDialog, activity, activity.getSupportFragmentManager(), initialPage,
                document.getPageCount(), documentName != null ? documentName : AnnotationUtils.getDocumentName(activity, document),
                createListener(activity)
        );
    }

    /**
     * Does nothing while detached, since the dialog is found through the activity's fragment
     * manager.
     */
    public void hideDialog() {
        if (activity == null) {
            return;
        }
        DocumentPrintDialog.hide(activity.getSupportFragmentManager());
    }

    @NonNull
    private DocumentPrintDialog.PrintDialogListener createListener(@NonNull FragmentActivity activity) {
        // Captures the activity passed in rather than the field, so a later detach does not null
        // it inside the callbacks.
        return new DocumentPrintDialog.PrintDialogListener() {
            @Override
            public void onAccept(@NonNull PrintOptions printOptions) {
                printing = false;
                DocumentPrintManager.get().print(activity, document, printOptions);
                // Reports a print event tagged with the name of the chosen annotation processing
                // mode.
                LicenseManager.getAnalytics().event("print").addString("processing_mode", printOptions.getAnnotationProcessingMode().name()).send();
            }

            @Override
            public void onDismiss() {
                printing = false;
            }
        };
    }

    public boolean isPrinting() {
        return printing;
    }

    public void attach(@NonNull FragmentActivity activity) {
        // Already attached: this call is ignored, so detach must come first when the activity
        // changes.
        if (this.activity != null) {
            return;
        }
        this.activity = activity;
        // A dialog that survived the activity change gets a fresh listener bound to the new
        // activity and is counted as printing again.
        if (DocumentPrintDialog.isVisible(activity.getSupportFragmentManager())) {
            DocumentPrintDialog.restore(activity.getSupportFragmentManager(), createListener(activity));
            printing = true;
        }
    }
}
