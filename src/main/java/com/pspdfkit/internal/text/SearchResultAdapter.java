/*
 * Feeds a list view with document search results, one row per result, showing the result's page
 * and a text snippet with the matched range highlighted. Each row is inflated from the supplied
 * layout once and then recycled. A ResultViewHolder stored in the row's tag keeps the page and
 * snippet text views and applies the ColorConfig text colors when the row is created. addResults
 * appends, re-sorts the whole list and notifies the view; getView then binds each position through
 * bindPageNumber and the snippet spans, which are built once in the constructor and reused for
 * every row.
 */
package com.pspdfkit.internal.text;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.R;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.internal.utilities.ResourceStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An adapter to display search results from documents.
 */
public class SearchResultAdapter extends BaseAdapter {

    /**
     * Mutable color settings; any field left unset stays 0. The highlight colors are read only
     * when the adapter is constructed, while the background and text colors are read each time a
     * new row is inflated.
     */
    public static class ColorConfig {
        private int backgroundColor;
        private int pageTextColor;
        private int snippetTextColor;
        private int highlightColor;
        private int highlightTextColor;

        /**
         * Static readers that take the config as an argument, so the adapter and holder can read
         * the fields without public getters on the instance.
         */
        static int getBackgroundColor(ColorConfig config) {
            return config.backgroundColor;
        }

        static int getPageTextColor(ColorConfig config) {
            return config.pageTextColor;
        }

        static int getSnippetTextColor(ColorConfig config) {
            return config.snippetTextColor;
        }

        static int getHighlightColor(ColorConfig config) {
            return config.highlightColor;
        }

        static int getHighlightTextColor(ColorConfig config) {
            return config.highlightTextColor;
        }

        public void setHighlightColor(int highlightColor) {
            this.highlightColor = highlightColor;
        }

        public void setHighlightTextColor(int highlightTextColor) {
            this.highlightTextColor = highlightTextColor;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setSnippetTextColor(int snippetTextColor) {
            this.snippetTextColor = snippetTextColor;
        }

        public void setPageTextColor(int pageTextColor) {
            this.pageTextColor = pageTextColor;
        }
    }

    /**
     * Shared by every row: each bound snippet gets these same span instances instead of new ones
     * per row.
     */
    @NonNull public final BackgroundColorSpan backgroundSpan;
    @NonNull public final ForegroundColorSpan foregroundSpan;
    /**
     * Positions in the adapter index straight into this list, so it must only change through
     * addResults or be followed by notifyDataSetChanged.
     */
    public final List<SearchResult> results = new ArrayList<>();
    @NonNull private final LayoutInflater layoutInflater;
    private final int layoutResId;
    /**
     * Kept only for its context, which formats the fallback "page N" text.
     */
    private final View parentView;
    private final boolean showPageLabels;
    private final ColorConfig colors;

    /**
     * The inflater comes from the given view's context; the highlight spans capture the config's
     * colors now, so changing those colors afterwards does not affect this adapter.
     */
    public SearchResultAdapter(View view, @NonNull ColorConfig colors, @LayoutRes int layoutResId, boolean showPageLabels) {
        parentView = view;
        layoutInflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        backgroundSpan = new BackgroundColorSpan(ColorConfig.getHighlightColor(colors));
        foregroundSpan = new ForegroundColorSpan(ColorConfig.getHighlightTextColor(colors));
        this.colors = colors;
        this.layoutResId = layoutResId;
        this.showPageLabels = showPageLabels;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Derives the id from the result's hashCode, so equal results report the same id.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a freshly inflated row gets the background color and a new holder; a recycled row
        // keeps both from its first binding.
        if (convertView == null) {
            convertView = layoutInflater.inflate(layoutResId, parent, false);
            convertView.setBackgroundColor(ColorConfig.getBackgroundColor(colors));
            convertView.setTag(new ResultViewHolder(convertView.findViewById(R.id.pspdf__search_item_page),
                    convertView.findViewById(R.id.pspdf__search_item_snippet), colors));
        }
        // Safe to cast because every row this adapter returns was given a ResultViewHolder tag at
        // inflation.
        final ResultViewHolder holder = (ResultViewHolder) convertView.getTag();
        final SearchResult result = getItem(position);

        // Show the result page.
        if (holder.pageView != null) {
            // The page view may be absent from a custom layout, in which case findViewById
            // returned null and this step is skipped.
            bindPageNumber(holder.pageView, result);
        }

        // Show the snippet with the match highlighted.
        if (holder.snippetView != null) {
            final SearchResult.TextSnippet snippet = result.snippet;
            if (snippet != null) {

                // Start is inclusive and end exclusive: for snippet "the quick fox" with range 4
                // to 9, both spans cover "quick".
                final SpannableString snippetSpannable = new SpannableString(snippet.text);
                final int start = snippet.rangeInSnippet.getStartPosition();
                final int end = snippet.rangeInSnippet.getEndPosition();
                snippetSpannable.setSpan(backgroundSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                snippetSpannable.setSpan(foregroundSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.snippetView.setText(snippetSpannable);
            } else {
                // Clears text left over from the result a recycled row last showed.
                holder.snippetView.setText("");
            }
        }

        return convertView;
    }

    private void bindPageNumber(@NonNull TextView pageView, @NonNull SearchResult result) {
        // With labels on, the document's page label is tried first; with labels off, or when the
        // document has no label for that page, the value stays null and falls through.
        @Nullable String pageLabel = showPageLabels ? result.document.getPageLabel(result.pageIndex, false) : null;

        // The fallback passes the one-based page number, so pageIndex 0 is shown as page 1.
        pageLabel = (pageLabel != null) ? pageLabel : ResourceStringUtils.getString(parentView.getContext(),
                R.string.pspdf__page_with_number,
                pageView,
                new Object[] {result.pageIndex + 1});

        pageView.setText(pageLabel);
    }

    /**
     * Sorting the whole list after each append keeps order correct even when batches arrive out of
     * order; SearchResult's own comparison defines that order.
     */
    public void addResults(@NonNull List<SearchResult> results) {
        this.results.addAll(results);
        // Keep the results sorted.
        Collections.sort(this.results);
        // Makes the list view re-query getCount and getView for the new contents.
        notifyDataSetChanged();
    }

    /**
     * Caches the two optional text views of a row so getView avoids repeated lookups on recycled
     * rows.
     */
    static class ResultViewHolder {
        @Nullable public final TextView pageView;
        @Nullable public final TextView snippetView;

        /**
         * Text colors are applied once here, so a recycled row keeps the colors it was created
         * with.
         */
        private ResultViewHolder(@Nullable TextView pageView, @Nullable TextView snippetView,
                                 @NonNull ColorConfig colors) {
            this.snippetView = snippetView;
            this.pageView = pageView;
            // Apply colors.
            if (snippetView != null) {
                snippetView.setTextColor(ColorConfig.getSnippetTextColor(colors));
            }
            if (pageView != null) {
                pageView.setTextColor(ColorConfig.getPageTextColor(colors));
            }
        }
    }

}
