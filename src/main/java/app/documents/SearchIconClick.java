/*
 * A stateless viewer event for a search-icon click, available only through its single shared
 * instance.
 */
package app.documents;

public final class SearchIconClick implements ViewerEvent {
    public static final SearchIconClick instance = new SearchIconClick();

    private SearchIconClick() {}

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SearchIconClick)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash fits equals, which compares only the class.
        return -1316141454;
    }

    @Override
    public String toString() {
        return "SearchIconClick";
    }
}
