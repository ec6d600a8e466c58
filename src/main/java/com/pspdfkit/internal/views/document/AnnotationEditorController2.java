/*
 * Opens annotation editors on a PdfFragment and handles what happens when they close. showEditor
 * and restoreEditor both obtain an editor through AnnotationEditor factory methods, sharing the
 * fragment and undo manager, and attach a fresh EditorDismissListener. On dismissal the listener
 * fetches the edited annotation from the view's current document and, when the saved flag is true,
 * removes note annotations from their page or clears the contents of any other type.
 */
package com.pspdfkit.internal.views.document;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.undo.annotations.AnnotationUndoManager;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.editor.AnnotationEditor;
import com.pspdfkit.utils.PdfLog;

public class AnnotationEditorController2 implements AnnotationEditorController {

    @NonNull
    private final DocumentView documentView;

    @NonNull
    private final PdfFragment pdfFragment;

    @NonNull
    private final AnnotationUndoManager undoManager;

    AnnotationEditorController2(@NonNull DocumentView documentView, @NonNull PdfFragment pdfFragment, @NonNull AnnotationUndoManager annotationUndoManager) {
        this.documentView = documentView;
        this.pdfFragment = pdfFragment;
        this.undoManager = annotationUndoManager;
    }

    /**
     * forAnnotation may return null, in which case no editor is shown and no listener is attached;
     * the boolean is passed straight to show.
     */
    @Override // com.pspdfkit.internal.views.document.AnnotationEditorController
    public void showEditor(@NonNull Annotation annotation, boolean z) {
        AnnotationEditor annotationEditorForAnnotation = AnnotationEditor.forAnnotation(annotation, this.pdfFragment, this.undoManager);
        if (annotationEditorForAnnotation == null) {
            return;
        }
        annotationEditorForAnnotation.setOnDismissedListener(new EditorDismissListener());
        annotationEditorForAnnotation.show(z);
    }

    /**
     * Rebuilds an editor from saved state, if one is returned, and reattaches the dismiss
     * listener; unlike showEditor it does not call show.
     */
    public void restoreEditor() {
        AnnotationEditor annotationEditorRestoreFromState = AnnotationEditor.restoreFromState(this.pdfFragment, this.undoManager);
        if (annotationEditorRestoreFromState != null) {
            annotationEditorRestoreFromState.setOnDismissedListener(new EditorDismissListener());
        }
    }

    private class EditorDismissListener implements AnnotationEditor.OnDismissedListener {
        private EditorDismissListener() {
        }

        @Override
        @SuppressLint("CheckResult")
        public void onAnnotationEditorDismissed(@NonNull AnnotationEditor editor, final boolean saved) {
            // Without a document there is nothing to look the annotation up in, so the dismissal
            // is ignored.
            final PdfDocument document = AnnotationEditorController2.this.documentView.getDocument();
            if (document == null) {
                return;
            }
            // On success applyDismissResult runs with the saved flag and this document; on failure
            // the error is only logged.
            editor.getAnnotation(document).y(annotation -> applyDismissResult(saved, document, (Annotation) annotation),
                    throwable -> logRemovalFailure((Throwable) throwable));
        }

        private void applyDismissResult(boolean z, PdfDocument doc_var, Annotation annotation) throws Throwable {
            if (z) {
                if (annotation.getType() == AnnotationType.NOTE) {
                    doc_var.getAnnotationProvider().removeAnnotationFromPage(annotation);
                    // The refresh is skipped when the document view returns no page view for the
                    // annotation's page index.
                    PageView viewByPage = AnnotationEditorController2.getDocumentView(AnnotationEditorController2.this).getPageView(annotation.getPageIndex());
                    if (viewByPage != null) {
                        viewByPage.getPageEditor().refresh();
                        return;
                    }
                    return;
                }

                annotation.setContents(null);
            }
        }

        private static void logRemovalFailure(Throwable throwable) throws Throwable {
            PdfLog.d("PSPDF.DVAnnotEditorCont", throwable, "Annotation to remove was not found!");
        }
    }

    /**
     * Static accessor the inner listener uses to reach the outer documentView.
     */
    static DocumentView getDocumentView(AnnotationEditorController2 annotationEditorController2) {
        return annotationEditorController2.documentView;
    }
}
