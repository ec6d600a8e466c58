/*
 * Binds a video player layout whose root holds a Media3 PlayerView, a loading ProgressBar, and two
 * app views, controlButtons and timeBar. Only bind exists, so the root comes from the caller. bind
 * resolves each child by id and treats the root itself as videoContainer.
 */
package app.binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmeria.vault.station_manager.R;
import com.velmeria.vault.station_manager.videoViewerScene.PlayerControlButtonView;
import com.velmeria.vault.station_manager.videoViewerScene.PlayerTimeBarView;

public final class VideoPlayerBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final PlayerControlButtonView controlButtons;

  @NonNull public final ProgressBar loadingBar;

  @NonNull public final PlayerView playerView;

  @NonNull public final PlayerTimeBarView timeBar;

  @NonNull public final ConstraintLayout videoContainer;

  private VideoPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull PlayerControlButtonView controlButtons, @NonNull ProgressBar loadingBar,
      @NonNull PlayerView playerView, @NonNull PlayerTimeBarView timeBar,
      @NonNull ConstraintLayout videoContainer) {
    this.rootView = rootView;
    this.controlButtons = controlButtons;
    this.loadingBar = loadingBar;
    this.playerView = playerView;
    this.timeBar = timeBar;
    this.videoContainer = videoContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoPlayerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The order matters for errors: loadingBar, controlButtons and timeBar are checked before the
    // root is cast, and playerView after. So a non-ConstraintLayout root that lacks only
    // playerView raises ClassCastException rather than a missing-id report.
    missingId: {
      id = R.id.loadingBar;
      ProgressBar loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      id = R.id.controlButtons;
      PlayerControlButtonView controlButtons = ViewBindings.findChildViewById(rootView, id);
      if (controlButtons == null) {
        break missingId;
      }

      id = R.id.timeBar;
      PlayerTimeBarView timeBar = ViewBindings.findChildViewById(rootView, id);
      if (timeBar == null) {
        break missingId;
      }

      // videoContainer is the root itself, so it is never looked up and cannot be reported
      // missing.
      ConstraintLayout videoContainer = (ConstraintLayout) rootView;

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      return new VideoPlayerBinding((ConstraintLayout) rootView, controlButtons, loadingBar,
          playerView, timeBar, videoContainer);
    }
    // This converts the failing id into its resource name for the message. Only the first absent
    // view is reported, so fixing it may reveal the next one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
