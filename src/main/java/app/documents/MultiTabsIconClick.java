/*
 * A stateless viewer event for the multi-tabs icon click, reached only through the shared instance
 * field.
 */
package app.documents;

public final class MultiTabsIconClick implements ViewerEvent {
    public static final MultiTabsIconClick instance = new MultiTabsIconClick();

    private MultiTabsIconClick() {}

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MultiTabsIconClick)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps hashCode consistent with equals, which checks only the class.
        return -1927209107;
    }

    @Override
    public String toString() {
        return "MultiTabsIconClick";
    }
}
