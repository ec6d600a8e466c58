/*
 * Wraps a PdfDrawable as an Android Drawable: drawing, opacity, alpha and colour filter are
 * forwarded, and every bounds change recomputes the matrix passed to
 * updatePdfToViewTransformation.
 */
package com.pspdfkit.internal.views.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.ui.drawable.PdfDrawable;

public class PdfDrawableAdapter extends Drawable {

    @NonNull private final PdfDrawable pdfDrawable;
    @NonNull private final Matrix matrix = new Matrix();
    private final float scale;

    public PdfDrawableAdapter(@NonNull PdfDrawable pdfDrawable, float scale) {
        this.pdfDrawable = pdfDrawable;
        this.scale = scale;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        matrix.reset();
        // Scales with the y axis flipped, then translates; with scale 2 and bounds (10, 20, 110,
        // 220) this gives x' = 2x + 10 and y' = -2y + 180, since bottom - 2 * top = 220 - 40.
        matrix.setScale(scale, -scale);
        matrix.postTranslate(left, bottom - top * 2);
        pdfDrawable.updatePdfToViewTransformation(matrix);
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        // Routed through the int overload so both entry points update the matrix.
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        pdfDrawable.draw(canvas);
    }

    @Override
    public int getOpacity() {
        return pdfDrawable.getOpacity();
    }

    @Override
    public void setAlpha(int alpha) {
        pdfDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        pdfDrawable.setColorFilter(colorFilter);
    }
}
