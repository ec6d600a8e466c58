/*
 * Runs document sharing for one document, page and share target. present either shares at once or
 * shows a sharing dialog, and the dialog's accept callback then shares with the options the user
 * chose. It shares directly when the license lacks PDF_CREATION, or when an options provider
 * returns options. Each share goes through DocumentSharingManager, and the returned controller is
 * kept so attach and detach can pass the activity on to it; a "share" analytics event is also
 * sent. The activity field is shared state: detach sets it to null, and present, shareDocument and
 * dismissDialog do nothing while it is null.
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
import com.pspdfkit.document.sharing.ShareTarget;
import com.pspdfkit.document.sharing.SharingOptions;
import com.pspdfkit.document.sharing.SharingOptionsProvider;
import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.internal.jni.NativeLicenseFeatures;
import com.pspdfkit.ui.dialog.BaseDocumentSharingDialog;
import com.pspdfkit.ui.dialog.DocumentSharingDialog;
import com.pspdfkit.ui.dialog.DocumentSharingDialogConfiguration;
import com.pspdfkit.ui.dialog.DocumentSharingDialogFactory;

/**
 * A presenter for {@link DocumentSharingDialog}
 *
 * <p>The presenter detaches from the activity and restores a visible dialog when it is attached
 * again.
 */
public class DocumentSharingPresenter2 {

  @NonNull private final PdfDocument document;

  @NonNull private final ShareAction shareAction;
  /**
   * When null, DocumentSharingDialog.show receives a null dialog instead of a factory-made one.
   */
  @Nullable private final DocumentSharingDialogFactory dialogFactory;
  /**
   * Consulted before any dialog is shown; non-null options from it skip the dialog entirely.
   */
  @Nullable private final SharingOptionsProvider optionsProvider;
  /**
   * When non-null, shareDocument shares to this specific target and logs its package name, rather
   * than using only the share action.
   */
  @Nullable private final ShareTarget shareTarget;
  @IntRange(from = 0)
  private final int pageIndex;
  @Nullable private final String documentName;

  /**
   * Null between detach and the next attach.
   */
  @Nullable private FragmentActivity activity;
  /**
   * Replaced on each shareDocument call and kept so attach and detach can forward the activity to
   * an ongoing share.
   */
  @Nullable private DocumentSharingController sharingController;

  /**
   * Set to true when a dialog is shown or restored, and set to false on accept or dismiss.
   */
  private boolean dialogShowing = false;

  public DocumentSharingPresenter2(@NonNull FragmentActivity fragmentActivity, @NonNull PdfDocument document, @Nullable DocumentSharingDialogFactory dialogFactory, @Nullable SharingOptionsProvider optionsProvider, @NonNull ShareTarget shareTarget, @IntRange(from = 0) int pageIndex, @Nullable String documentName) {
    this.activity = fragmentActivity;
    this.document = document;
    this.dialogFactory = dialogFactory;
    this.optionsProvider = optionsProvider;
    this.shareTarget = shareTarget;
    this.shareAction = shareTarget.getShareAction();
    this.pageIndex = pageIndex;
    this.documentName = documentName;
  }

  /**
   * @return true if the document sharing dialog is shown, false otherwise.
   */
  public boolean isDialogShowing() {
    return dialogShowing;
  }

  /**
   * Attaches to an existing or restored activity.
   */
  public void attach(@NonNull final FragmentActivity activity) {
    this.activity = activity;
    // A running share takes priority: its controller gets the new activity and the dialog check is
    // skipped. Otherwise a dialog still held by the fragment manager is restored with a new
    // listener, so accept and dismiss reach this presenter.
    if (sharingController != null) {
      sharingController.onAttach(activity);
    } else if (DocumentSharingDialog.isVisible(activity.getSupportFragmentManager())) {
      DocumentSharingDialog.restore(activity.getSupportFragmentManager(), createDialogListener());
      dialogShowing = true;
    }
  }

  /**
   * Detaches from the current activity.
   */
  public void detach() {
    // Only drops the activity reference; detach does not hide a shown dialog.
    this.activity = null;
    if (sharingController != null) {
      sharingController.onDetach();
    }
  }


  /**
   * Starts document sharing with the desired options.
   */
  public void present() {
    if (activity == null) {
      return;
    }

    // Without the PDF_CREATION feature no dialog is shown, and sharing uses only the document
    // name, with null replaced by an empty string.
    if (!LicenseManager.getLicense().hasFeature(NativeLicenseFeatures.PDF_CREATION)) {
      shareDocument(new SharingOptions(this.documentName == null ? "" : this.documentName));
    } else {
      final DocumentSharingDialogConfiguration.Builder configurationBuilder = new DocumentSharingDialogConfiguration.Builder(
          activity, shareAction, document, pageIndex);
      // A null or empty name leaves the builder's initial document name unset.
      if (!TextUtils.isEmpty(this.documentName)) {
        configurationBuilder.initialDocumentName(this.documentName);
      }

      // Provider options take priority over the dialog; if the provider returns null, the dialog
      // is shown instead.
      if (optionsProvider != null) {
        final SharingOptions customSharingOptions = optionsProvider.createSharingOptions(document,
            pageIndex);
        if (customSharingOptions != null) {
          shareDocument(customSharingOptions);
          return;
        }
      }

      BaseDocumentSharingDialog dialog;

      if (dialogFactory != null) {
        dialog = dialogFactory.createDocumentSharingDialog();
      } else {
        dialog = null;
      }

      // The flag is set before show, so isDialogShowing already returns true while the dialog is
      // being shown.
      dialogShowing = true;
      DocumentSharingDialog.show(dialog, activity.getSupportFragmentManager(),
          configurationBuilder.build(), createDialogListener());
    }
  }


  @NonNull
  private DocumentSharingDialog.SharingDialogListener createDialogListener() {
    return new DocumentSharingDialog.SharingDialogListener() {
      @Override
      public void onAccept(@NonNull SharingOptions options) {
        // Clears the flag first, then shares with the options picked in the dialog.
        dialogShowing = false;
        shareDocument(options);
      }

      @Override
      public void onDismiss() {
        dialogShowing = false;
      }
    };
  }


  private void shareDocument(@NonNull SharingOptions options) {
    if (activity == null) {
      return;
    }
    // With a target, the share goes to that target and the analytics event records its package and
    // action; without one, only the share action is used and logged.
    if (shareTarget != null) {
      sharingController = DocumentSharingManager
          .shareDocument(activity,
              document,
              shareTarget,
              options);

      LicenseManager.getAnalytics().event("share")
          .addString("package_name", shareTarget.getPackageName())
          .addString("action", shareTarget.getShareAction().name())
          .send();

    } else {
      sharingController = DocumentSharingManager
          .shareDocument(activity,
              document,
              shareAction,
              options);

      LicenseManager.getAnalytics().event("share")
          .addString("action", shareAction.name())
          .send();
    }
  }


  public void dismissDialog() {
    if (activity == null) {
      return;
    }

    // This method does not reset dialogShowing itself.
    DocumentSharingDialog.hide(activity.getSupportFragmentManager());
  }
}
