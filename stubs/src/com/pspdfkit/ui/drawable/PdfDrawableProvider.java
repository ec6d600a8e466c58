// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Supplies areas to draw over the pages of a PdfFragment; the fragment redraws
// when the provider calls notifyDrawablesChanged().
package com.pspdfkit.ui.drawable;

import android.graphics.RectF;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PdfDrawableProvider {
    private final List<Runnable> observers = new CopyOnWriteArrayList<>();

    /** The areas of a page (PDF points, y upwards) to draw, each with its ARGB colour. */
    public abstract List<Pair<RectF, Integer>> getDrawablesForPage(int pageIndex);

    public void registerDrawableObserver(Runnable observer) {
        observers.add(observer);
    }

    public void unregisterDrawableObserver(Runnable observer) {
        observers.remove(observer);
    }

    public void notifyDrawablesChanged() {
        for (Runnable observer : observers) observer.run();
    }
}
