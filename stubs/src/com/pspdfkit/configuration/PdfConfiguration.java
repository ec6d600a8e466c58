// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Immutable viewer settings, made with PdfConfiguration.Builder.
package com.pspdfkit.configuration;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;

/**
 * Holds only these four settings, unlike the SDK's PdfConfiguration, which carries many more
 * viewer options.
 */
public final class PdfConfiguration {
    private final boolean scrollbarsEnabled;
    private final PageScrollDirection scrollDirection;
    private final PageScrollMode scrollMode;
    private final PageFitMode fitMode;

    private PdfConfiguration(Builder builder) {
        this.scrollbarsEnabled = builder.scrollbarsEnabled;
        this.scrollDirection = builder.scrollDirection;
        this.scrollMode = builder.scrollMode;
        this.fitMode = builder.fitMode;
    }

    public boolean isScrollbarsEnabled() {
        return scrollbarsEnabled;
    }

    public PageScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    public PageScrollMode getScrollMode() {
        return scrollMode;
    }

    public PageFitMode getFitMode() {
        return fitMode;
    }

    public static final class Builder {
        private boolean scrollbarsEnabled = true;
        private PageScrollDirection scrollDirection = PageScrollDirection.HORIZONTAL;
        private PageScrollMode scrollMode = PageScrollMode.PER_PAGE;
        private PageFitMode fitMode = PageFitMode.FIT_TO_SCREEN;

        public Builder() {
        }

        public Builder scrollbarsEnabled(boolean enabled) {
            this.scrollbarsEnabled = enabled;
            return this;
        }

        public Builder scrollDirection(PageScrollDirection direction) {
            this.scrollDirection = direction;
            return this;
        }

        public Builder scrollMode(PageScrollMode mode) {
            this.scrollMode = mode;
            return this;
        }

        public Builder fitMode(PageFitMode mode) {
            this.fitMode = mode;
            return this;
        }

        public PdfConfiguration build() {
            return new PdfConfiguration(this);
        }
    }
}
