// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. The viewer fragment: shows one page of its document at a time (the page frame
// and the areas of its drawable providers), keeps the page index, zoom and visible area as state,
// and reports them to its listeners. A DataProvider that is Parcelable is kept in the arguments, so
// a fragment recreated by its FragmentManager opens the document again.
package com.pspdfkit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SizeF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.document.DocumentActionListener;
import com.pspdfkit.document.DocumentSource;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.document.providers.DataProvider;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.scrolling.DocumentScrollListener;
import com.pspdfkit.listeners.scrolling.ScrollState;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This stub stores the scroll direction, scroll mode, fit mode and scrollbar settings but never
 * uses them for layout: one page is always shown at a time. The SDK's fragment honours these
 * settings, for example with continuous vertical scrolling.
 */
public class PdfFragment extends Fragment {
    private static final String TAG = "PdfFragment";
    private static final String ARG_DATA_PROVIDER = "PdfFragment.DataProvider";
    private static final String ARG_SCROLLBARS = "PdfFragment.Scrollbars";
    private static final String ARG_SCROLL_DIRECTION = "PdfFragment.ScrollDirection";
    private static final String ARG_SCROLL_MODE = "PdfFragment.ScrollMode";
    private static final String ARG_FIT_MODE = "PdfFragment.FitMode";

    private PdfDocument document;
    private PdfConfiguration configuration;
    private Throwable loadError;
    private int pageIndex = -1;
    private final Map<Integer, Float> zoomScales = new HashMap<>();
    private final Map<Integer, RectF> visibleRects = new HashMap<>();
    private final List<DocumentListener> documentListeners = new CopyOnWriteArrayList<>();
    private final List<DocumentScrollListener> scrollListeners = new CopyOnWriteArrayList<>();
    private final List<DocumentActionListener> actionListeners = new CopyOnWriteArrayList<>();
    private final List<PdfDrawableProvider> drawableProviders = new CopyOnWriteArrayList<>();
    private final Runnable redraw = () -> {
        View view = getView();
        if (view != null) view.postInvalidate();
    };
    private PageView pageView;

    public PdfFragment() {
    }

    public static PdfFragment newInstance(PdfDocument document, PdfConfiguration configuration) {
        PdfFragment fragment = new PdfFragment();
        fragment.document = document;
        fragment.configuration = configuration;
        Bundle args = new Bundle();
        DataProvider provider = document.getDocumentSource().getDataProvider();
        if (provider instanceof Parcelable) args.putParcelable(ARG_DATA_PROVIDER, (Parcelable) provider);
        args.putBoolean(ARG_SCROLLBARS, configuration.isScrollbarsEnabled());
        args.putString(ARG_SCROLL_DIRECTION, configuration.getScrollDirection().name());
        args.putString(ARG_SCROLL_MODE, configuration.getScrollMode().name());
        args.putString(ARG_FIT_MODE, configuration.getFitMode().name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (configuration == null) {
            PdfConfiguration.Builder builder = new PdfConfiguration.Builder();
            if (args != null && args.containsKey(ARG_SCROLL_DIRECTION)) {
                builder.scrollbarsEnabled(args.getBoolean(ARG_SCROLLBARS))
                        .scrollDirection(PageScrollDirection.valueOf(args.getString(ARG_SCROLL_DIRECTION)))
                        .scrollMode(PageScrollMode.valueOf(args.getString(ARG_SCROLL_MODE)))
                        .fitMode(PageFitMode.valueOf(args.getString(ARG_FIT_MODE)));
            }
            configuration = builder.build();
        }
        if (document == null) {
            Parcelable saved = args == null ? null : args.getParcelable(ARG_DATA_PROVIDER);
            DataProvider provider = saved instanceof DataProvider ? (DataProvider) saved : null;
            try {
                if (provider == null) throw new IllegalStateException("No document to open");
                document = PdfDocumentLoader.openDocument(requireContext(), new DocumentSource(provider));
            } catch (Exception e) {
                loadError = e;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        // PageView draws only a white page frame, the page number and the providers' rectangles,
        // not the page's content, unlike the SDK's fragment, which renders the PDF page itself.
        pageView = new PageView(requireContext());
        root.addView(pageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (document == null) {
            Throwable error = loadError != null ? loadError : new IllegalStateException("No document to open");
            for (DocumentListener listener : documentListeners) listener.onDocumentLoadFailed(error);
            return;
        }
        if (pageIndex < 0) {
            pageIndex = 0;
            for (DocumentListener listener : documentListeners) listener.onPageChanged(document, 0);
        }
        for (DocumentListener listener : documentListeners) listener.onDocumentLoaded(document);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pageView = null;
    }

    public PdfConfiguration getConfiguration() {
        return configuration;
    }

    @Nullable
    public PdfDocument getDocument() {
        return document;
    }

    public int getPageCount() {
        return document == null ? 0 : document.getPageCount();
    }

    /** The shown page, or -1 before the document is shown. */
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        setPageIndex(pageIndex, false);
    }

    /**
     * Shows the page, scrolling the document to it (the scroll listeners hear of it once the page
     * is shown); an index outside the document is ignored.
     */
    public void setPageIndex(int pageIndex, boolean animated) {
        // The animated flag is ignored here, so the page changes at once. Scroll listeners get a
        // single jump followed by IDLE, never DRAGGED or SETTLING, whereas the SDK animates the
        // change when asked.
        if (document == null || pageIndex < 0 || pageIndex >= document.getPageCount()) {
            Log.w(TAG, "Page index " + pageIndex + " is outside the document");
            return;
        }
        if (this.pageIndex == pageIndex) return;
        int previous = Math.max(this.pageIndex, 0);
        this.pageIndex = pageIndex;
        redraw.run();
        for (DocumentListener listener : documentListeners) listener.onPageChanged(document, pageIndex);
        SizeF size = document.getPageSize(pageIndex);
        int dy = (int) ((pageIndex - previous) * size.getHeight());
        for (DocumentScrollListener listener : scrollListeners) {
            listener.onDocumentScrolled(0, dy, 0, (int) (pageIndex * size.getHeight()),
                    (int) size.getWidth(), (int) (document.getPageCount() * size.getHeight()));
            listener.onScrollStateChanged(ScrollState.IDLE);
        }
    }

    public float getZoomScale(int pageIndex) {
        Float zoom = zoomScales.get(pageIndex);
        return zoom == null ? 1f : zoom;
    }

    /** Writes the visible part of the page, in PDF points (top > bottom), into outRect. */
    public void getVisiblePdfRect(@NonNull RectF outRect, int pageIndex) {
        RectF visible = visibleRects.get(pageIndex);
        if (visible != null) {
            outRect.set(visible);
            return;
        }
        if (document == null || pageIndex < 0 || pageIndex >= document.getPageCount()) {
            outRect.setEmpty();
            return;
        }
        SizeF size = document.getPageSize(pageIndex);
        float zoom = getZoomScale(pageIndex);
        outRect.set(0f, size.getHeight(), size.getWidth() / zoom, size.getHeight() - size.getHeight() / zoom);
    }

    /** Shows the page zoomed so that rect (PDF points) fills the view's width. */
    public void zoomTo(@NonNull RectF rect, int pageIndex, long duration) {
        // The duration is ignored, so the zoom takes effect at once, unlike the SDK, which
        // animates the zoom over that duration.
        setPageIndex(pageIndex);
        if (document == null || pageIndex != this.pageIndex) return;
        RectF target = normalized(rect);
        if (target.width() <= 0f) return;
        float zoom = document.getPageSize(pageIndex).getWidth() / target.width();
        zoomScales.put(pageIndex, zoom);
        visibleRects.put(pageIndex, new RectF(target.left, target.bottom, target.right, target.top));
        redraw.run();
        for (DocumentListener listener : documentListeners) listener.onDocumentZoomed(document, pageIndex, zoom);
    }

    /** Moves the visible part of the page so that rect (PDF points) is in its middle. */
    public void scrollTo(@NonNull RectF rect, int pageIndex, long duration, boolean zoom) {
        // Both the duration and the zoom flag are ignored. The visible area is only moved, at
        // once, and never rescaled.
        setPageIndex(pageIndex);
        if (document == null || pageIndex != this.pageIndex) return;
        RectF visible = new RectF();
        getVisiblePdfRect(visible, pageIndex);
        RectF target = normalized(rect);
        float dx = target.centerX() - (visible.left + visible.right) / 2f;
        float dy = target.centerY() - (visible.top + visible.bottom) / 2f;
        visible.offset(dx, dy);
        visibleRects.put(pageIndex, visible);
        redraw.run();
        SizeF size = document.getPageSize(pageIndex);
        for (DocumentScrollListener listener : scrollListeners) {
            listener.onDocumentScrolled((int) dx, (int) -dy, (int) visible.left,
                    (int) (size.getHeight() - visible.top), (int) size.getWidth(), (int) size.getHeight());
            listener.onScrollStateChanged(ScrollState.IDLE);
        }
    }

    public void addDocumentListener(@NonNull DocumentListener listener) {
        documentListeners.add(listener);
    }

    public void addDocumentScrollListener(@NonNull DocumentScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addDocumentActionListener(@NonNull DocumentActionListener listener) {
        actionListeners.add(listener);
    }

    public void addDrawableProvider(@NonNull PdfDrawableProvider provider) {
        drawableProviders.add(provider);
        provider.registerDrawableObserver(redraw);
        redraw.run();
    }

    /**
     * Runs an action of the document, as a tap on a link does: the listeners are asked in order,
     * and the first that returns true handles it. Returns whether one did.
     */
    public boolean executeAction(@NonNull Action action) {
        for (DocumentActionListener listener : actionListeners) {
            if (listener.onExecuteAction(action)) return true;
        }
        return false;
    }

    /** A PDF rect with top > bottom, whichever way it was given. */
    private static RectF normalized(RectF rect) {
        return new RectF(Math.min(rect.left, rect.right), Math.max(rect.top, rect.bottom),
                Math.max(rect.left, rect.right), Math.min(rect.top, rect.bottom));
    }

    /**
     * Draws the shown page's frame, its number and the providers' areas; a tap on a link of the
     * page runs its action.
     */
    private final class PageView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PageView(Context context) {
            super(context);
            setBackgroundColor(Color.DKGRAY);
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            if (document == null || pageIndex < 0) return;
            SizeF size = document.getPageSize(pageIndex);
            RectF visible = new RectF();
            getVisiblePdfRect(visible, pageIndex);
            if (visible.width() <= 0f || getWidth() == 0) return;
            float scale = getWidth() / visible.width();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(toView(new RectF(0f, size.getHeight(), size.getWidth(), 0f), visible, scale), paint);
            for (PdfDrawableProvider provider : drawableProviders) {
                for (Pair<RectF, Integer> drawable : provider.getDrawablesForPage(pageIndex)) {
                    paint.setColor(drawable.second);
                    canvas.drawRect(toView(drawable.first, visible, scale), paint);
                }
            }
            paint.setColor(Color.GRAY);
            paint.setTextSize(32f);
            canvas.drawText((pageIndex + 1) + " / " + document.getPageCount(), 24f, getHeight() - 24f, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only a tap on a URI link is handled here. There is no pinch zoom, panning or swipe
            // to another page, all of which the SDK's fragment supports.
            if (document == null || pageIndex < 0) return false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
            if (event.getAction() != MotionEvent.ACTION_UP) return false;
            RectF visible = new RectF();
            getVisiblePdfRect(visible, pageIndex);
            if (visible.width() <= 0f || getWidth() == 0) return false;
            float scale = getWidth() / visible.width();
            float x = visible.left + event.getX() / scale;
            float y = visible.top - event.getY() / scale;
            for (Pair<RectF, Action> link : document.getPageLinks(pageIndex)) {
                RectF area = link.first;
                if (x >= area.left && x <= area.right && y <= area.top && y >= area.bottom) {
                    executeAction(link.second);
                    return true;
                }
            }
            return false;
        }

        private RectF toView(RectF pdfRect, RectF visible, float scale) {
            RectF rect = normalized(pdfRect);
            return new RectF((rect.left - visible.left) * scale, (visible.top - rect.top) * scale,
                    (rect.right - visible.left) * scale, (visible.top - rect.bottom) * scale);
        }
    }
}
