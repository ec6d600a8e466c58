/*
 * Binds the time_bar layout of playback controls: a Media3 DefaultTimeBar seek bar, a play button,
 * position, duration and info texts, and a bottom LinearLayout. inflate builds and optionally
 * attaches the tree, then bind resolves each child by id. The root itself is exposed both through
 * getRoot and as controlsLayout. A missing child stops bind and raises an exception naming its id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmeria.vault.station_manager.R;

public final class TimeBarBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final LinearLayout bottomBar;

  /**
   * This refers to the same ConstraintLayout as rootView, not to a separate child, so changes made
   * through either field affect the same view.
   */
  @NonNull public final ConstraintLayout controlsLayout;

  @NonNull public final TextView durationText;

  @NonNull public final TextView infoText;

  @NonNull public final ImageButton playButton;

  @NonNull public final TextView positionText;

  @NonNull public final DefaultTimeBar seekBar;

  private TimeBarBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull ConstraintLayout controlsLayout, @NonNull TextView durationText,
      @NonNull TextView infoText, @NonNull ImageButton playButton, @NonNull TextView positionText,
      @NonNull DefaultTimeBar seekBar) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.controlsLayout = controlsLayout;
    this.durationText = durationText;
    this.infoText = infoText;
    this.playButton = playButton;
    this.positionText = positionText;
    this.seekBar = seekBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimeBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent while inflating with attach set to false still lets the inflater create
    // layout params from parent. The attach itself happens through addView only when requested,
    // and it requires a non-null parent.
    View root = inflater.inflate(R.layout.time_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimeBarBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      // The root cast comes first, before any id lookup, so a wrong root type raises
      // ClassCastException ahead of any missing-view report.
      ConstraintLayout controlsLayout = (ConstraintLayout) rootView;

      id = R.id.durationText;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.infoText;
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.seekBar;
      DefaultTimeBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.playButton;
      ImageButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.positionText;
      TextView positionText = ViewBindings.findChildViewById(rootView, id);
      if (positionText == null) {
        break missingId;
      }

      // bottomBar is looked up last, so when it is the only absent view, all five earlier lookups
      // have already succeeded before the exception is thrown.
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      return new TimeBarBinding((ConstraintLayout) rootView, bottomBar, controlsLayout,
          durationText, infoText, playButton, positionText, seekBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
