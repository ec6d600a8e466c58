/*
 * Shares a document with a given share action, either right away or through a sharing dialog.
 * Without the PDF creation license feature it shares immediately, using the document name or an
 * empty name; with it, it builds a dialog configuration and shows the dialog, whose accept
 * callback starts sharing with the chosen options. Sharing returns a controller that attach and
 * detach forward the activity to, so progress survives activity changes; when no sharing is
 * running, attach instead reconnects a sharing dialog that is still visible.
 */
package com.pspdfkit.internal.ui;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.sharing.DocumentSharingController;
import com.pspdfkit.document.sharing.DocumentSharingManager;
import com.pspdfkit.document.sharing.ShareAction;
import com.pspdfkit.document.sharing.SharingOptions;
import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.internal.jni.NativeLicenseFeatures;
import com.pspdfkit.ui.dialog.BaseDocumentSharingDialog;
import com.pspdfkit.ui.dialog.DocumentSharingDialog;
import com.pspdfkit.ui.dialog.DocumentSharingDialogConfiguration;
import com.pspdfkit.ui.dialog.DocumentSharingDialogFactory;

public class DocumentSharingPresenter {
    @NonNull private final PdfDocument document;
    @Nullable private final DocumentSharingDialogFactory dialogFactory;
    @NonNull private final ShareAction shareAction;
    @IntRange(from = 0) private final int initialPage;
    @Nullable private final String documentName;
    @Nullable private FragmentActivity activity;
    /**
     * True from the moment the dialog is shown or restored until its listener accepts or dismisses
     * it.
     */
    private boolean sharingDialogShown;
    /**
     * Set once sharing starts; while it exists, attach reconnects it instead of looking for a
     * dialog.
     */
    @Nullable private DocumentSharingController sharingController;

    public DocumentSharingPresenter(@NonNull FragmentActivity activity,
                                    @NonNull PdfDocument document,
                                    @Nullable DocumentSharingDialogFactory dialogFactory,
                                    @NonNull ShareAction shareAction,
                                    @IntRange(from = 0) int initialPage,
                                    @Nullable String documentName) {

        this.activity = activity;
        this.document = document;
        this.dialogFactory = dialogFactory;
        this.shareAction = shareAction;
        this.initialPage = initialPage;
        this.documentName = documentName;
    }

    /**
     * Tells a running share to let go of the activity; the controller itself is kept for the next
     * attach.
     */
    public void detach() {
        activity = null;
        if (sharingController != null) {
            sharingController.onDetach();
        }
    }

    /**
     * Unlike the print presenter there is no early return, so any call replaces the stored
     * activity.
     */
    public void attach(@NonNull FragmentActivity activity) {
        this.activity = activity;
        if (sharingController != null) {
            sharingController.onAttach(activity);
        } else if (DocumentSharingDialog.isVisible(activity.getSupportFragmentManager())) {
            // Rebinds the surviving dialog to a new listener so accepting it still reaches
            // startSharing.
            DocumentSharingDialog.restore(activity.getSupportFragmentManager(), createListener());
            sharingDialogShown = true;
        }
    }

    public boolean isDialogShown() {
        return sharingDialogShown;
    }

    /**
     * Does nothing while detached, so a dialog accepted after detach shares nothing.
     */
    private void startSharing(@NonNull SharingOptions options) {
        if (activity == null) {
            return;
        }
        // Start sharing right away.
        sharingController = DocumentSharingManager.shareDocument(activity, document, shareAction, options);
        // Reports a share event tagged with the share action's name.
        LicenseManager.getAnalytics().event("share").addString("action", shareAction.name()).send();
    }

    @NonNull
    private DocumentSharingDialog.SharingDialogListener createListener() {
        return new DocumentSharingDialog.SharingDialogListener() {
            @Override
            public void onAccept(@NonNull SharingOptions options) {
                // Cleared before sharing starts, so isDialogShown is false while the share runs.
                sharingDialogShown = false;
                startSharing(options);
            }

            @Override
            public void onDismiss() {
                sharingDialogShown = false;
            }
        };
    }

    public void showShareDialog() {
        if (activity == null) {
            return;
        }

        // Without the feature no dialog appears; a null document name becomes an empty name in the
        // options.
        if (!LicenseManager.getLicenseFeatures().hasFeature(NativeLicenseFeatures.PDF_CREATION)) {
            // Skip the dialog if license is missing the PDF_CREATION feature, and start sharing right away.
            startSharing(new SharingOptions(documentName != null ? documentName : ""));
        } else {
            // Configure sharing dialog under licenses with PDF_CREATION feature.
            DocumentSharingDialogConfiguration.Builder configuration = new DocumentSharingDialogConfiguration.Builder(
                    activity,
                    shareAction,
                    document,
                    initialPage);

            // Covers both null and empty, so only a real name overrides the one the builder starts
            // with.
            if (!TextUtils.isEmpty(documentName)) {
                configuration.initialDocumentName(documentName);
            }

            // Turns on the dialog's saving flow, passing the activity it needs.
            configuration.setSavingFlow(true, activity);

            // Starts the pages selection on all pages rather than only the initial page.
            configuration.setInitialPagesSpinnerAllPages(true);

            // With no factory, null is passed on to DocumentSharingDialog.show.
            BaseDocumentSharingDialog sharingDialog = dialogFactory != null
                    ? dialogFactory.createDocumentSharingDialog()
                    : null;

            // Set before showing so isDialogShown is already true when the dialog appears.
            sharingDialogShown = true;

            // Show the sharing dialog.
            DocumentSharingDialog.show(sharingDialog, activity.getSupportFragmentManager(), configuration.build(), createListener());
        }
    }
}
