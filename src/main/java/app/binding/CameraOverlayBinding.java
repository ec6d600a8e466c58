/*
 * Binds an already-inflated camera overlay layout, giving typed access to its preview surface,
 * capture button, status text, five frames and eight guidelines. Only bind is offered, so the
 * caller inflates and attaches the root and passes it in; the binding just holds references. bind
 * checks the ids one at a time and returns a populated binding only if every one is found;
 * otherwise it throws, naming the first absent id. The root is cast to ConstraintLayout after all
 * lookups, so a layout with a different root type fails at that cast.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmeria.vault.station_manager.R;

public final class CameraOverlayBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final FrameLayout centerFrame;

  @NonNull public final FrameLayout leftFrame;

  @NonNull public final FrameLayout rightFrame;

  @NonNull public final FrameLayout overlayFrame;

  @NonNull public final FrameLayout previewFrame;

  @NonNull public final Guideline topGuide;

  @NonNull public final Guideline guideCenterV;

  @NonNull public final Guideline bottomGuide;

  @NonNull public final Guideline guideEnd;

  @NonNull public final Guideline guideCenterH;

  @NonNull public final Guideline guideBottom;

  @NonNull public final Guideline guideStart;

  @NonNull public final Guideline guideTop;

  @NonNull public final ImageButton captureButton;

  /**
   * This is a CameraX PreviewView that bind finds by id. The binding only keeps the reference;
   * starting or stopping a camera preview happens outside this class.
   */
  @NonNull public final PreviewView previewView;

  @NonNull public final TextView statusText;

  /**
   * The constructor is private, so instances come only from bind, which guarantees every argument
   * was found. The parameter order here differs from the lookup order in bind, so keep the call in
   * bind in step when adding a view.
   */
  private CameraOverlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout centerFrame, @NonNull FrameLayout leftFrame,
      @NonNull FrameLayout rightFrame, @NonNull FrameLayout overlayFrame,
      @NonNull FrameLayout previewFrame, @NonNull Guideline topGuide,
      @NonNull Guideline guideCenterV, @NonNull Guideline bottomGuide, @NonNull Guideline guideEnd,
      @NonNull Guideline guideCenterH, @NonNull Guideline guideBottom,
      @NonNull Guideline guideStart, @NonNull Guideline guideTop,
      @NonNull ImageButton captureButton, @NonNull PreviewView previewView,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.centerFrame = centerFrame;
    this.leftFrame = leftFrame;
    this.rightFrame = rightFrame;
    this.overlayFrame = overlayFrame;
    this.previewFrame = previewFrame;
    this.topGuide = topGuide;
    this.guideCenterV = guideCenterV;
    this.bottomGuide = bottomGuide;
    this.guideEnd = guideEnd;
    this.guideCenterH = guideCenterH;
    this.guideBottom = guideBottom;
    this.guideStart = guideStart;
    this.guideTop = guideTop;
    this.captureButton = captureButton;
    this.previewView = previewView;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraOverlayBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups run in this fixed sequence rather than in field order, so when several views are
    // absent the one reported is the first checked here. For example, a layout missing both
    // captureButton and previewView reports captureButton.
    missingId: {
      id = R.id.centerFrame;
      FrameLayout centerFrame = ViewBindings.findChildViewById(rootView, id);
      if (centerFrame == null) {
        break missingId;
      }

      id = R.id.leftFrame;
      FrameLayout leftFrame = ViewBindings.findChildViewById(rootView, id);
      if (leftFrame == null) {
        break missingId;
      }

      id = R.id.rightFrame;
      FrameLayout rightFrame = ViewBindings.findChildViewById(rootView, id);
      if (rightFrame == null) {
        break missingId;
      }

      id = R.id.topGuide;
      Guideline topGuide = ViewBindings.findChildViewById(rootView, id);
      if (topGuide == null) {
        break missingId;
      }

      id = R.id.captureButton;
      ImageButton captureButton = ViewBindings.findChildViewById(rootView, id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.overlayFrame;
      FrameLayout overlayFrame = ViewBindings.findChildViewById(rootView, id);
      if (overlayFrame == null) {
        break missingId;
      }

      id = R.id.guideCenterV;
      Guideline guideCenterV = ViewBindings.findChildViewById(rootView, id);
      if (guideCenterV == null) {
        break missingId;
      }

      id = R.id.previewFrame;
      FrameLayout previewFrame = ViewBindings.findChildViewById(rootView, id);
      if (previewFrame == null) {
        break missingId;
      }

      id = R.id.bottomGuide;
      Guideline bottomGuide = ViewBindings.findChildViewById(rootView, id);
      if (bottomGuide == null) {
        break missingId;
      }

      id = R.id.guideEnd;
      Guideline guideEnd = ViewBindings.findChildViewById(rootView, id);
      if (guideEnd == null) {
        break missingId;
      }

      id = R.id.guideCenterH;
      Guideline guideCenterH = ViewBindings.findChildViewById(rootView, id);
      if (guideCenterH == null) {
        break missingId;
      }

      id = R.id.guideBottom;
      Guideline guideBottom = ViewBindings.findChildViewById(rootView, id);
      if (guideBottom == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.guideStart;
      Guideline guideStart = ViewBindings.findChildViewById(rootView, id);
      if (guideStart == null) {
        break missingId;
      }

      id = R.id.guideTop;
      Guideline guideTop = ViewBindings.findChildViewById(rootView, id);
      if (guideTop == null) {
        break missingId;
      }

      // The cast happens only after every lookup succeeds, so a missing child is reported before a
      // wrong root type would raise a ClassCastException.
      return new CameraOverlayBinding((ConstraintLayout) rootView, centerFrame, leftFrame,
          rightFrame, overlayFrame, previewFrame, topGuide, guideCenterV, bottomGuide, guideEnd,
          guideCenterH, guideBottom, guideStart, guideTop, captureButton, previewView, statusText);
    }
    // getResourceName turns the numeric id back into its full package:type/entry name so the
    // message identifies the view. It throws its own not-found exception if id is not a valid
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
