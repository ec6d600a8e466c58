/*
 * Binds an already-inflated layout holding a PdfThumbnailGrid along with a title text, a divider,
 * a progress bar, a frame and a nested ConstraintLayout, gridContainer, which is separate from the
 * root. There is no inflate method, so the caller supplies the root view. bind resolves the six
 * children by id and returns a binding only when all are present; otherwise it throws with the
 * resource name of the first missing one. The root is cast to ConstraintLayout only after every
 * child is found.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pspdfkit.ui.PdfThumbnailGrid;
import com.velmeria.vault.station_manager.R;

public final class ThumbnailGridBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final View dividerView;

  @NonNull public final FrameLayout emptyContainer;

  /**
   * This ConstraintLayout is found by id beneath the root, so unlike the root it can be missing,
   * and bind checks it like any other child.
   */
  @NonNull public final ConstraintLayout gridContainer;

  @NonNull public final ProgressBar loadingIndicator;

  @NonNull public final PdfThumbnailGrid thumbnailGrid;

  @NonNull public final TextView titleText;

  private ThumbnailGridBinding(@NonNull ConstraintLayout rootView, @NonNull View dividerView,
      @NonNull FrameLayout emptyContainer, @NonNull ConstraintLayout gridContainer,
      @NonNull ProgressBar loadingIndicator, @NonNull PdfThumbnailGrid thumbnailGrid,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.dividerView = dividerView;
    this.emptyContainer = emptyContainer;
    this.gridContainer = gridContainer;
    this.loadingIndicator = loadingIndicator;
    this.thumbnailGrid = thumbnailGrid;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThumbnailGridBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The order of lookups decides which id is reported when several are absent: dividerView is
    // checked first and loadingIndicator last.
    missingId: {
      id = R.id.dividerView;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.gridContainer;
      ConstraintLayout gridContainer = ViewBindings.findChildViewById(rootView, id);
      if (gridContainer == null) {
        break missingId;
      }

      id = R.id.thumbnailGrid;
      PdfThumbnailGrid thumbnailGrid = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailGrid == null) {
        break missingId;
      }

      id = R.id.emptyContainer;
      FrameLayout emptyContainer = ViewBindings.findChildViewById(rootView, id);
      if (emptyContainer == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      return new ThumbnailGridBinding((ConstraintLayout) rootView, dividerView, emptyContainer,
          gridContainer, loadingIndicator, thumbnailGrid, titleText);
    }
    // This line is reached only through break missingId, with id holding the value of the failed
    // lookup, so the message always names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
