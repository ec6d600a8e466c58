// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Finds a query in the text of every page; the text and its glyph positions come
// from Apache PDFBox. Each hit carries its page and one rectangle per line it covers, in PDF points
// with y upwards (top > bottom).
package com.pspdfkit.document.search;

import android.graphics.RectF;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.datastructures.TextBlock;
import com.pspdfkit.document.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class TextSearch {
    private final PdfDocument document;
    private final PdfConfiguration configuration;

    public TextSearch(PdfDocument document, PdfConfiguration configuration) {
        this.document = document;
        this.configuration = configuration;
    }

    /** Searches all pages in order; an empty or blank query finds nothing. */
    public List<SearchResult> performSearch(String query, SearchOptions options) {
        List<SearchResult> results = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return results;
        String needle = options.isCaseSensitive() ? query : lower(query);
        int pageCount = document.getPageCount();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            PageText page = extractPage(pageIndex);
            String haystack = options.isCaseSensitive() ? page.text.toString() : lower(page.text.toString());
            int from = 0;
            while (true) {
                int start = haystack.indexOf(needle, from);
                if (start < 0) break;
                int end = start + needle.length();
                List<RectF> rects = lineRects(page, start, end);
                String text = page.text.substring(start, end);
                results.add(new SearchResult(document, pageIndex, new TextBlock(pageIndex, text, rects)));
                from = end;
            }
        }
        return results;
    }

    /** Lower-cases char by char, so indexes stay aligned with the glyph positions. */
    private static String lower(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private static final class PageText {
        final StringBuilder text = new StringBuilder();
        /** Glyph of each char of text; null for the separators the stripper adds. */
        final List<TextPosition> glyphs = new ArrayList<>();
        float pageHeight;
    }

    private PageText extractPage(int pageIndex) {
        final PageText page = new PageText();
        PDDocument pdDocument = document.getPdDocument();
        synchronized (pdDocument) {
            page.pageHeight = pdDocument.getPage(pageIndex).getCropBox().getHeight();
            try {
                PDFTextStripper stripper = new PDFTextStripper() {
                    @Override
                    protected void writeString(String text, List<TextPosition> textPositions) {
                        for (TextPosition position : textPositions) {
                            String unicode = position.getUnicode();
                            if (unicode == null) continue;
                            for (int i = 0; i < unicode.length(); i++) {
                                page.text.append(unicode.charAt(i));
                                page.glyphs.add(position);
                            }
                        }
                    }

                    @Override
                    protected void writeWordSeparator() {
                        separator();
                    }

                    @Override
                    protected void writeLineSeparator() {
                        separator();
                    }

                    private void separator() {
                        page.text.append(' ');
                        page.glyphs.add(null);
                    }
                };
                stripper.setSortByPosition(true);
                stripper.setStartPage(pageIndex + 1);
                stripper.setEndPage(pageIndex + 1);
                stripper.writeText(pdDocument, new StringWriter());
            } catch (IOException e) {
                // A page whose text cannot be read has no hits.
            }
        }
        return page;
    }

    /** One rectangle per line of the glyphs in [start, end). */
    private static List<RectF> lineRects(PageText page, int start, int end) {
        List<RectF> rects = new ArrayList<>();
        RectF current = null;
        float lineBaseline = 0f;
        for (int i = start; i < end; i++) {
            TextPosition glyph = page.glyphs.get(i);
            if (glyph == null) continue;
            float left = glyph.getXDirAdj();
            float right = left + glyph.getWidthDirAdj();
            float bottom = page.pageHeight - glyph.getYDirAdj();
            float top = bottom + glyph.getHeightDir();
            if (current == null || Math.abs(glyph.getYDirAdj() - lineBaseline) > glyph.getHeightDir() / 2f) {
                current = new RectF(left, top, right, bottom);
                rects.add(current);
                lineBaseline = glyph.getYDirAdj();
            } else {
                current.left = Math.min(current.left, left);
                current.right = Math.max(current.right, right);
                current.top = Math.max(current.top, top);
                current.bottom = Math.min(current.bottom, bottom);
            }
        }
        return rects;
    }
}
