/*
 * Carries out document actions through the host given at construction. A NAMED action either opens
 * a host dialog or toggles a host view. A GOTO_EMBEDDED action that asks for a new window is
 * looked up as an embedded file by name. The file is then turned into a sharing Uri and opened in
 * a new activity, using the host configuration but starting at the action's page. Each handler
 * returns true when it took the action and false otherwise.
 */
package com.pspdfkit.internal.ui;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.GoToEmbeddedAction;
import com.pspdfkit.annotations.actions.NamedAction;
import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.document.DocumentActionListener;
import com.pspdfkit.document.files.EmbeddedFile;
import com.pspdfkit.document.sharing.DocumentSharingProviderProcessor;
import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.ui.PSPDFKitViews;
import com.pspdfkit.ui.PdfActivity;
import com.pspdfkit.ui.PdfActivityIntentBuilder;
import com.pspdfkit.ui.PdfFragment;

public final class DocumentActionHandler implements DocumentActionListener {

    @NonNull private final PdfActivityHost host;

    public DocumentActionHandler(@NonNull PdfActivityHost host) {
        this.host = host;
    }

    @Override
    public boolean onExecuteAction(@NonNull Action action) {
        // Only NAMED and GOTO_EMBEDDED are dispatched, and each is cast to its matching subtype;
        // every other action type falls through and returns false.
        switch (action.getType()) {
            case NAMED:
                return handleNamedAction((NamedAction) action);
            case GOTO_EMBEDDED:
                return handleGoToEmbedded((GoToEmbeddedAction) action);
        }
        return false;
    }

    private boolean handleNamedAction(@NonNull NamedAction action) {
        // Each recognized name returns true right after its host call, while any other name
        // returns false. SEARCH and FIND both toggle the same search view.
        switch (action.getNamedActionType()) {
            case PRINT:
                host.showPrintDialog();
                return true;
            case SEARCH:
            case FIND:
                host.getViews().toggleView(PSPDFKitViews.Type.VIEW_SEARCH);
                return true;
            case SAVEAS:
                host.showSaveAsDialog();
                return true;
            case OUTLINE:
                host.getViews().toggleView(PSPDFKitViews.Type.VIEW_OUTLINE);
                return true;
        }
        return false;
    }

    private boolean handleGoToEmbedded(@NonNull GoToEmbeddedAction action) {
        // Actions that do not request a new window return false before the fragment or document is
        // touched.
        if (!action.isNewWindow()) {
            return false;
        }
        final PdfFragment fragment = host.fragment;
        // Requires a non-empty path and a fragment that has a loaded document, because the path is
        // used next as the embedded file name to look up.
        if (TextUtils.isEmpty(action.getPdfPath()) || fragment == null || fragment.getDocument() == null) {
            return false;
        }
        fragment.getDocument().getEmbeddedFilesProvider().getEmbeddedFileWithFileNameAsync(action.getPdfPath(), true)
                .x(embeddedFile -> onEmbeddedFileReady(action, embeddedFile));
        // Reports the action as handled once the lookup is issued; the file is opened from the
        // callback passed above, not here.
        return true;
    }

    private void onEmbeddedFileReady(GoToEmbeddedAction action, EmbeddedFile embeddedFile) {
        openEmbeddedFile(embeddedFile, action.getPageIndex());
    }

    /**
     * The activity is read from the host once, so the preparation step and the final start both
     * use that same instance.
     */
    private void openEmbeddedFile(@NonNull EmbeddedFile embeddedFile, @IntRange(from = 0) int startPortalPageIndex) {
        final Activity activity = host.getHostingActivity();
        DocumentSharingProviderProcessor
                .prepareEmbeddedFileForSharing(activity, embeddedFile)
                .L(LicenseManager.getSchedulers().getPriorityScheduler(10))
                .I(sharingUri -> openInPdfActivity(startPortalPageIndex, activity, sharingUri));
    }

    private void openInPdfActivity(int startPortalPageIndex, Activity activity, Uri sharingUri) {
        // Copies the host configuration and overrides only the start page, so the embedded
        // document opens with the same settings at the action's page index.
        PdfActivityConfiguration portalConfig = new PdfActivityConfiguration.Builder(host.getConfiguration())
                .page(startPortalPageIndex)
                .build();
        PdfActivityIntentBuilder builder = PdfActivityIntentBuilder
                .fromUri(activity, sharingUri)
                .configuration(portalConfig);
        // When the host is a PdfActivity or a subclass, the new instance uses that same class;
        // otherwise the builder keeps its own activity class.
        if (activity instanceof PdfActivity) {
            builder.activityClass((Class) activity.getClass());
        }

        // Open the file in a new activity instance.
        activity.startActivity(builder.build());
    }
}
