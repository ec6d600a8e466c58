package com.pspdfkit.internal.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.FileAnnotation;
import com.pspdfkit.annotations.SoundAnnotation;
import com.pspdfkit.annotations.StampAnnotation;
import com.pspdfkit.document.files.EmbeddedFile;
import com.pspdfkit.document.sharing.DefaultDocumentSharingController;
import com.pspdfkit.document.sharing.DocumentSharingController;
import com.pspdfkit.document.sharing.DocumentSharingIntentHelper;
import com.pspdfkit.document.sharing.DocumentSharingManager;
import com.pspdfkit.document.sharing.ShareAction;
import com.pspdfkit.document.sharing.ShareTarget;
import com.pspdfkit.internal.utilities.AnnotationUtils;
import com.pspdfkit.internal.utilities.FileNameSanitizer;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.actionmenu.ActionMenu;
import com.pspdfkit.ui.actionmenu.SharingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Used to handle annotation sharing for an annotation.
 *
 * Note that a new instance can be created using {@link AnnotationSharingMenuFragment#newInstance(PdfFragment, Annotation)}.
 * An existing instance can be recovered with {@link AnnotationSharingMenuFragment#findOrCreate(FragmentManager)}.
 *
 * Make sure to call {@link AnnotationSharingMenuFragment#setPdfFragment(PdfFragment)} after
 * recovering this fragment.
 */
public class AnnotationSharingMenuFragment extends Fragment implements SharingMenu.SharingMenuListener {

    /**
     * Used for both lookup and add, so findOrCreate recovers the instance that addIfNeeded added.
     */
    private static final String FRAGMENT_TAG = "com.pspdfkit.ui.AnnotationSharingMenuFragment.FRAGMENT_TAG";

    @Nullable private PdfFragment pdfFragment;

    /** The annotation currently being shared. */
    @Nullable private Annotation annotation;

    /** The action menu being displayed, if any. */
    @Nullable private ActionMenu actionMenu;

    /** The sharing controller doing the actual sharing, if any. */
    @Nullable private DocumentSharingController sharingController;

    /**
     * Creates or recovers an instance of the fragment for sharing the given annotation.
     *
     * @param pdfDocumentFragment Fragment displaying the document that contains the annotation.
     * @param annotation The annotation to be shared.
     */
    @NonNull
    public static AnnotationSharingMenuFragment newInstance(final @NonNull PdfFragment pdfDocumentFragment, final @NonNull Annotation annotation) {
        // The same manager is used for lookup and add, so there is at most one instance per
        // manager. The fragment and annotation are overwritten on every call.
        AnnotationSharingMenuFragment fragment = findOrCreate(pdfDocumentFragment.getParentFragmentManager());
        fragment.setPdfFragment(pdfDocumentFragment);
        fragment.annotation = annotation;

        // Add the fragment to the manager if it wasn't added already.
        addIfNeeded(pdfDocumentFragment.getParentFragmentManager(), fragment);

        return fragment;
    }

    /**
     * Used when recovering a previously created instance from the support fragment manager
     * or creating a new one if one can't be recovered.
     * @param fragmentManager Fragment manager of the parent activity.
     * @return The recovered or newly created fragment if one was not already attached.
     */
    @NonNull
    public static AnnotationSharingMenuFragment findOrCreate(@NonNull FragmentManager fragmentManager) {
        // Check if we already have an instance.
        AnnotationSharingMenuFragment existingInstance = (AnnotationSharingMenuFragment) fragmentManager.findFragmentByTag(
                FRAGMENT_TAG);
        // A new instance is not added here. The caller must add it, as newInstance does.
        AnnotationSharingMenuFragment fragment = existingInstance == null ? new AnnotationSharingMenuFragment() : existingInstance;
        return fragment;
    }

    private static void addIfNeeded(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
        if (!fragment.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(fragment, FRAGMENT_TAG);
            // commitNow attaches the fragment before returning, so showSharingMenu can rely on
            // getContext and getActivity right after newInstance.
            transaction.commitNow();
        }
    }

    /** Prefer {@link #newInstance(PdfFragment, Annotation)} or {@link #findOrCreate(FragmentManager)}. */
    public AnnotationSharingMenuFragment() {
        // No parent fragment is set during construction, so the instance is retained across
        // configuration changes along with its annotation and menu.
        if (getParentFragment() == null) {
            // Retain the instance when there is no parent fragment.
            setRetainInstance(true);
        }
    }

    /**
     * Sets the document fragment that will be used. This should be done right
     * after recovering this fragment.
     */
    public void setPdfFragment(@NonNull PdfFragment pdfFragment) {
        this.pdfFragment = pdfFragment;
    }

    /**
     * Dismisses the sharing menu and cancels any ongoing sharing.
     */
    public void dismiss() {
        // Only the menu reference is cleared. The controller is kept after cancelling.
        if (actionMenu != null) {
            actionMenu.dismiss();
            actionMenu = null;
        }
        if (sharingController != null) {
            sharingController.cancelSharing();
        }
    }

    /**
     * Displays the sharing menu.
     */
    public boolean showSharingMenu() {
        Context context = getContext();
        // Returns false without showing anything while detached or before a fragment and
        // annotation are set.
        if (context == null || getActivity() == null || pdfFragment == null || annotation == null) {
            return false;
        }

        SharingMenu menu = new SharingMenu(getActivity(), this);
        // Each branch sets the file name and intents. Types not listed reach show() with none
        // configured.
        switch (annotation.getType()) {
            case FILE:
                EmbeddedFile file = ((FileAnnotation) annotation).getFile();
                // A file annotation without an embedded file has nothing to share.
                if (file == null) {
                    return false;
                }

                menu.setTitle(file.getFileName());
                menu.setSharedFileName(file.getFileName());

                List<Intent> shareIntents = new ArrayList<>();

                // Try to get a view intent, which may be null.
                Intent viewFileIntent = DocumentSharingIntentHelper.getShareIntent(context, ShareAction.VIEW, file.getFileName());
                if (viewFileIntent != null) {
                    // Limits the view intent to this app's own package.
                    viewFileIntent.setPackage(context.getPackageName());
                    shareIntents.add(viewFileIntent);
                    shareIntents.add(DocumentSharingIntentHelper.getShareIntent(context, ShareAction.VIEW, file.getFileName()));
                }

                shareIntents.add(DocumentSharingIntentHelper.getShareIntent(context, ShareAction.SEND, file.getFileName()));

                menu.setShareIntents(shareIntents);
                break;
            case SOUND:
                // The annotation name plus an extension, sanitized for use as a file name. For
                // example, "Sound 1" becomes "Sound 1.wav" before sanitizing.
                String fileName = FileNameSanitizer.sanitizeFileName(AnnotationUtils.getAnnotationName(context, annotation) + ".wav");
                menu.setSharedFileName(fileName);
                menu.setShareIntents(Arrays.asList(
                        DocumentSharingIntentHelper.getShareIntent(context, ShareAction.VIEW, fileName),
                        DocumentSharingIntentHelper.getShareIntent(context, ShareAction.SEND, fileName)));
                break;
            case STAMP:
                if (((StampAnnotation) annotation).getBitmap() == null) {
                    // No bitmap to share.
                    return false;
                }

                fileName = FileNameSanitizer.sanitizeFileName(AnnotationUtils.getAnnotationName(context, annotation) + ".jpg");
                menu.setSharedFileName(fileName);
                menu.setShareIntents(Arrays.asList(
                        DocumentSharingIntentHelper.getShareIntent(context, ShareAction.VIEW, fileName),
                        DocumentSharingIntentHelper.getShareIntent(context, ShareAction.SEND, fileName)));
                break;
            case FREETEXT:
            case NOTE:
                String text = annotation.getContents();
                // Null or empty contents leave nothing to share, so the menu is not shown.
                if (TextUtils.isEmpty(text)) {
                    return false;
                }

                menu.setShareIntents(Collections.singletonList(DocumentSharingIntentHelper.getShareTextIntent(text)));
                break;
            default:
                break;
        }

        // Kept so dismiss and the pause/resume callbacks can reach it.
        actionMenu = menu;

        return menu.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, showSharingMenu returns false until setPdfFragment is called again.
        pdfFragment = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The menu and controller are detached on pause and reattached on resume. This lets a
        // retained instance follow the new activity after recreation.
        if (actionMenu != null) {
            actionMenu.onDetach();
        }

        if (sharingController != null) {
            sharingController.onDetach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If there's no activity we cannot show the menu or share progress.
        if (getActivity() == null) {
            return;
        }
        if (actionMenu != null) {
            actionMenu.onAttach(getActivity());
        }

        if (sharingController != null) {
            sharingController.onAttach(getActivity());
        }
    }

    /**
     * Repeats the checks from showSharingMenu, since the file, bitmap or contents are read again
     * at this point.
     */
    @Override
    public void performShare(@NonNull ShareTarget shareTarget) {
        if (getActivity() == null || annotation == null) {
            return;
        }

        Intent shareTextIntent;
        switch (annotation.getType()) {
            case FILE:
                EmbeddedFile file = ((FileAnnotation) annotation).getFile();
                if (file == null) {
                    return;
                }
                // Stored so onPause, onResume and dismiss can detach, reattach or cancel it.
                sharingController = new DefaultDocumentSharingController(getActivity(), shareTarget);
                DocumentSharingManager.shareEmbeddedFile(file, sharingController);
                break;
            case SOUND:
                sharingController = new DefaultDocumentSharingController(getActivity(), shareTarget);
                DocumentSharingManager.shareSoundAnnotation((SoundAnnotation) annotation, sharingController);
                break;
            case STAMP:
                Bitmap bitmap = ((StampAnnotation) annotation).getBitmap();
                if (bitmap == null) {
                    // No bitmap to share.
                    return;
                }
                sharingController = new DefaultDocumentSharingController(getActivity(), shareTarget);
                DocumentSharingManager.shareBitmap(bitmap, sharingController);
                break;
            case FREETEXT:
            case NOTE:
                String text = annotation.getContents();
                if (TextUtils.isEmpty(text)) {
                    // The annotation has empty text, so we abort the sharing procedure.
                    return;
                }
                shareTextIntent = DocumentSharingIntentHelper.getShareTextIntent(text);
                // Text goes straight to the chosen package without a controller, so there is
                // nothing to cancel later.
                shareTextIntent.setPackage(shareTarget.getPackageName());
                startActivity(shareTextIntent);
                break;
            default:
                break;
        }
    }
}
