/*
 * A viewer event that records which search arrow was clicked. Unlike the singleton click events,
 * it holds a boolean, so equality and hash follow that flag.
 */
package app.documents;

public final class SearchArrowClick implements ViewerEvent {
    private final boolean upArrow;

    public SearchArrowClick(boolean upArrow) {
        this.upArrow = upArrow;
    }

    public final boolean getUpArrow() {
        return upArrow;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SearchArrowClick)) return false;
        SearchArrowClick that = (SearchArrowClick) other;
        return upArrow == that.upArrow;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so the two possible events hash
        // differently.
        return Boolean.hashCode(upArrow);
    }

    @Override
    public String toString() {
        // Prints, for example, SearchArrowClick(isUpArrow=true).
        return "SearchArrowClick(" + "isUpArrow=" + upArrow + ")";
    }
}
