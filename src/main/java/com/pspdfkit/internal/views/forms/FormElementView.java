/*
 * Defines the contract for a view that edits a form element of type T. Callers obtain its Android
 * view, element and editing state, refresh or finish editing, release it, and deliver form editing
 * mode callbacks.
 */
package com.pspdfkit.internal.views.forms;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.forms.FormElement;
import com.pspdfkit.ui.special_mode.manager.FormManager;

import io.reactivex.rxjava3.core.u_2;

public interface FormElementView<T extends FormElement> extends FormManager.OnFormElementEditingModeChangeListener {
    @NonNull
    u_2 getEditingState();

    @Nullable
    T getFormElement();

    @NonNull
    View getView();

    void onFinishEditingFormElement();

    void release();

    void refresh();
}
