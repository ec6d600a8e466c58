// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Options of a text search: matching ignores case unless told otherwise.
package com.pspdfkit.document.search;

public final class SearchOptions {
    private final boolean caseSensitive;

    private SearchOptions(Builder builder) {
        this.caseSensitive = builder.caseSensitive;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public static final class Builder {
        private boolean caseSensitive = false;

        public Builder() {
        }

        public Builder caseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
            return this;
        }

        public SearchOptions build() {
            return new SearchOptions(this);
        }
    }
}
