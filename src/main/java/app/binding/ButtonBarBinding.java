/*
 * Wraps the button_bar layout so callers get typed references to its four image buttons and its
 * guideline instead of calling findViewById repeatedly. inflate builds the view tree, optionally
 * attaches it, then hands the root to bind. bind looks up each child by id and either returns a
 * binding holding them all or throws, naming the first id it could not find. The root must be a
 * ConstraintLayout, because bind casts it before constructing the binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmeria.vault.station_manager.R;

public final class ButtonBarBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final ImageButton fifthButton;

  @NonNull public final ImageButton fourthButton;

  @NonNull public final Guideline guide3;

  @NonNull public final ImageButton secondButton;

  @NonNull public final ImageButton thirdButton;

  private ButtonBarBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton fifthButton,
      @NonNull ImageButton fourthButton, @NonNull Guideline guide3,
      @NonNull ImageButton secondButton, @NonNull ImageButton thirdButton) {
    this.rootView = rootView;
    this.fifthButton = fifthButton;
    this.fourthButton = fourthButton;
    this.guide3 = guide3;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false lets the inflater build layout params from
    // parent while leaving the attach decision to the next lines. When attachToParent is true,
    // parent must not be null, or addView fails.
    View root = inflater.inflate(R.layout.button_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonBarBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The labelled block lets any failed lookup jump straight to the error path, and id still
    // holds the id that failed. For example, a missing fourth_button skips the remaining three
    // lookups and is the id named in the message.
    missingId: {
      id = R.id.fifth_button;
      ImageButton fifthButton = ViewBindings.findChildViewById(rootView, id);
      if (fifthButton == null) {
        break missingId;
      }

      id = R.id.fourth_button;
      ImageButton fourthButton = ViewBindings.findChildViewById(rootView, id);
      if (fourthButton == null) {
        break missingId;
      }

      id = R.id.second_button;
      ImageButton secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.third_button;
      ImageButton thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = R.id.guide3;
      Guideline guide3 = ViewBindings.findChildViewById(rootView, id);
      if (guide3 == null) {
        break missingId;
      }

      return new ButtonBarBinding((ConstraintLayout) rootView, fifthButton, fourthButton, guide3,
          secondButton, thirdButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
