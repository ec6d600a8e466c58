/*
 * Gives typed access to the views of the PDF viewer layout. inflate builds the layout and passes
 * its root to bind. bind looks up each required child by ID and builds the holder only when all
 * seven are found; otherwise it throws. Callers reach the top view through getRoot and the
 * children through the public final fields, which are all non-null once the holder exists.
 */
package com.velmeria.vault.station_manager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pspdfkit.ui.PdfThumbnailGrid;
import com.velmeria.vault.station_manager.R;

/**
 * Binding of layout fragment_pdfviewer, the PDF viewer screen.
 */
public final class FragmentPdfviewerBinding implements ViewBinding {
  /**
   * Kept private; getRoot is the only way to reach it, typed as the layout's ConstraintLayout
   * root.
   */
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final TextView currentPage;

  @NonNull public final FrameLayout loadingFrame;

  @NonNull public final FrameLayout pdfContainer;

  @NonNull public final View searchResults;

  @NonNull public final PdfThumbnailGrid thumbnailGrid;

  @NonNull public final FrameLayout viewer;

  @NonNull public final ProgressBar waitingSpinner;

  private FragmentPdfviewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView currentPage, @NonNull FrameLayout loadingFrame,
      @NonNull FrameLayout pdfContainer, @NonNull View searchResults,
      @NonNull PdfThumbnailGrid thumbnailGrid, @NonNull FrameLayout viewer,
      @NonNull ProgressBar waitingSpinner) {
    this.rootView = rootView;
    this.currentPage = currentPage;
    this.loadingFrame = loadingFrame;
    this.pdfContainer = pdfContainer;
    this.searchResults = searchResults;
    this.thumbnailGrid = thumbnailGrid;
    this.viewer = viewer;
    this.waitingSpinner = waitingSpinner;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPdfviewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false, so the returned view is the layout root itself rather
    // than the parent, and bind searches from that root.
    View root = inflater.inflate(R.layout.fragment_pdfviewer, parent, false);
    // Attaching happens here instead. With attachToParent true, parent must be non-null or addView
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPdfviewerBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names the view that was missing.
    int id;
    // Each failed lookup breaks out of this labelled block. The checks run in field order, so only
    // the first missing view is reported.
    missingId: {
      id = R.id.currentPage;
      TextView currentPage = ViewBindings.findChildViewById(rootView, id);
      if (currentPage == null) {
        break missingId;
      }

      id = R.id.loadingFrame;
      FrameLayout loadingFrame = ViewBindings.findChildViewById(rootView, id);
      if (loadingFrame == null) {
        break missingId;
      }

      id = R.id.pdfContainer;
      FrameLayout pdfContainer = ViewBindings.findChildViewById(rootView, id);
      if (pdfContainer == null) {
        break missingId;
      }

      id = R.id.searchResults;
      View searchResults = ViewBindings.findChildViewById(rootView, id);
      if (searchResults == null) {
        break missingId;
      }

      id = R.id.thumbnailGrid;
      PdfThumbnailGrid thumbnailGrid = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailGrid == null) {
        break missingId;
      }

      id = R.id.viewer;
      FrameLayout viewer = ViewBindings.findChildViewById(rootView, id);
      if (viewer == null) {
        break missingId;
      }

      id = R.id.waitingSpinner;
      ProgressBar waitingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (waitingSpinner == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the cast throws ClassCastException if the
      // layout root is not a ConstraintLayout.
      return new FragmentPdfviewerBinding((ConstraintLayout) rootView, currentPage, loadingFrame,
          pdfContainer, searchResults, thumbnailGrid, viewer, waitingSpinner);
    }
    // Turns the numeric ID into its full resource name, in the package:id/name form, for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
