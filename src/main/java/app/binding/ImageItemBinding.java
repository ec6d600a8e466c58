/*
 * Binds one image_item row, exposing its icon, label and divider, plus the root itself as
 * container. inflate creates the row, optionally attaches it, and passes the root to bind. bind
 * resolves each child by id and throws, naming the first one that is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmeria.vault.station_manager.R;

public final class ImageItemBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  /**
   * This is the same object as the root view. bind assigns it by casting rootView rather than by
   * an id lookup, so it can never be reported missing.
   */
  @NonNull public final ConstraintLayout container;

  @NonNull public final View divider;

  @NonNull public final ImageView icon;

  @NonNull public final TextView label;

  /**
   * The parameters put divider before container, unlike the field order above, so any call must
   * follow this signature rather than the declarations.
   */
  private ImageItemBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull ConstraintLayout container, @NonNull ImageView icon, @NonNull TextView label) {
    this.rootView = rootView;
    this.divider = divider;
    this.container = container;
    this.icon = icon;
    this.label = label;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.image_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // This cast runs before icon and label are looked up, so a root that is not a
      // ConstraintLayout throws ClassCastException even if those children are absent.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      return new ImageItemBinding((ConstraintLayout) rootView, divider, container, icon, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
