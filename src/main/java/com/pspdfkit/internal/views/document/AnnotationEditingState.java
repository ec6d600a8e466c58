/*
 * Captures the annotation tool and variant, annotations, form element, text selection and
 * content-editing data so they survive a Parcel round trip, then turns the stored models back into
 * live objects for a given document. Live Annotation and FormElement inputs become AnnotationModel
 * copies at construction, and only these models are parceled. The load methods later resolve the
 * models against a DocumentModel and fall back to l_2.i() when there is nothing to resolve.
 */
package com.pspdfkit.internal.views.document;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.forms.FormElement;
import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.internal.annotations.AnnotationModel;
import com.pspdfkit.internal.contentediting.PageIndexParcelable;
import com.pspdfkit.internal.model.DocumentModel;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

import io.reactivex.rxjava3.core.l_2;
import io.reactivex.rxjava3.core.p_2;
import io.reactivex.rxjava3.core.q_2;
import io.reactivex.rxjava3.core.u_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AnnotationEditingState implements Parcelable {

    /**
     * One model per annotation passed to the public constructor, in the same order; never null,
     * but may be empty, which makes hasAnnotations return false.
     */
    @NonNull
    private final List<AnnotationModel> annotations;

    @Nullable
    private final PageIndexParcelable contentEditingData;

    /**
     * Holds only the annotation behind the form element, not the element itself; loadFormElement
     * rebuilds the element from it.
     */
    @Nullable
    private final AnnotationModel formAnnotation;

    @Nullable
    private final TextSelection textSelection;

    @Nullable
    private final AnnotationTool tool;

    @Nullable
    private final AnnotationToolVariant toolVariant;
    public static final Parcelable.Creator<AnnotationEditingState> CREATOR = new Parcelable.Creator<AnnotationEditingState>() {
        @Override // android.os.Parcelable.Creator
        public AnnotationEditingState createFromParcel(Parcel parcel) {
            return new AnnotationEditingState(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public AnnotationEditingState[] newArray(int i) {
            return new AnnotationEditingState[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public AnnotationEditingState(@Nullable AnnotationTool annotationTool, @Nullable AnnotationToolVariant annotationToolVariant, @NonNull List<Annotation> list, @Nullable FormElement formElement, @Nullable TextSelection textSelection, @Nullable PageIndexParcelable pageIndexParcelable) {
        this.tool = annotationTool;
        this.toolVariant = annotationToolVariant;
        this.formAnnotation = formElement != null ? new AnnotationModel(formElement.getAnnotation()) : null;
        this.textSelection = textSelection;
        this.annotations = new ArrayList<>(list.size());
        Iterator<Annotation> it = list.iterator();
        while (it.hasNext()) {
            this.annotations.add(new AnnotationModel(it.next()));
        }
        this.contentEditingData = pageIndexParcelable;
    }

    @Nullable
    public AnnotationTool getTool() {
        return this.tool;
    }

    @Nullable
    public AnnotationToolVariant getToolVariant() {
        return this.toolVariant;
    }

    public boolean hasAnnotations() {
        return !this.annotations.isEmpty();
    }

    /**
     * Returns an already-built result holding an empty list when no models are stored, so the
     * scheduler is never touched. Otherwise the models go through a chain given the background
     * scheduler from LicenseManager's scheduler provider, and each model is passed to
     * resolveAnnotation; a null document makes every model map to l_2.i() instead of a lookup.
     */
    @NonNull
    public u_2 loadAnnotations(@Nullable DocumentModel documentModel) {
        if (this.annotations.isEmpty()) {
            return u_2.B(Collections.emptyList());
        }
        return q_2.I(this.annotations).W(LicenseManager.getSchedulerProvider().getBackgroundScheduler()).D(annotationModel -> resolveAnnotation(documentModel, (AnnotationModel) annotationModel)).b0();
    }

    public boolean hasFormElement() {
        return this.formAnnotation != null;
    }

    /**
     * Needs both a stored form model and a document; if either is null it returns l_2.i().
     * Otherwise the annotation is fetched from the document and then handed to
     * resolveWidgetFormElement.
     */
    @NonNull
    public l_2 loadFormElement(@Nullable DocumentModel documentModel) {
        AnnotationModel annotationModel = this.formAnnotation;
        if (annotationModel != null && documentModel != null) {
            return annotationModel.getAnnotationAsync(documentModel).l(annotation -> resolveWidgetFormElement((Annotation) annotation));
        }
        return l_2.i();
    }

    /**
     * Only a WIDGET annotation is cast and asked for its form element, so the cast is attempted
     * only on widgets; any other type gets l_2.i().
     */
    private static p_2 resolveWidgetFormElement(Annotation annotation) throws Throwable {
        return annotation.getType() == AnnotationType.WIDGET ? ((WidgetAnnotation) annotation).getFormElementAsync() : l_2.i();
    }

    @Nullable
    public PageIndexParcelable getContentEditingData() {
        return this.contentEditingData;
    }

    @Nullable
    public TextSelection getTextSelection() {
        return this.textSelection;
    }

    private static p_2 resolveAnnotation(DocumentModel documentModel, AnnotationModel annotationModel) throws Throwable {
        return documentModel == null ? l_2.i() : annotationModel.getAnnotationAsync(documentModel);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: tool name, variant, annotation
     * list, form model, text selection, content-editing data. Reordering either side makes every
     * later field read the wrong data.
     */
    protected AnnotationEditingState(Parcel parcel) {
        String string = parcel.readString();
        // A null string stands for no tool; any other string must be an AnnotationTool constant
        // name, because Enum.valueOf throws IllegalArgumentException for unknown names.
        this.tool = string == null ? null : AnnotationTool.valueOf(string);
        this.toolVariant = (AnnotationToolVariant) parcel.readParcelable(AnnotationToolVariant.class.getClassLoader());
        this.annotations = parcel.createTypedArrayList(AnnotationModel.CREATOR);
        this.formAnnotation = (AnnotationModel) parcel.readParcelable(AnnotationModel.class.getClassLoader());
        this.textSelection = (TextSelection) parcel.readParcelable(TextSelection.class.getClassLoader());
        this.contentEditingData = (PageIndexParcelable) parcel.readParcelable(PageIndexParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        AnnotationTool annotationTool = this.tool;
        // The tool is stored by enum name, so a null tool is written as a null string, which the
        // Parcel constructor maps back to null.
        parcel.writeString(annotationTool == null ? null : annotationTool.name());
        parcel.writeParcelable(this.toolVariant, 0);
        parcel.writeTypedList(this.annotations);
        parcel.writeParcelable(this.formAnnotation, i);
        parcel.writeParcelable(this.textSelection, i);
        parcel.writeParcelable(this.contentEditingData, i);
    }
}
