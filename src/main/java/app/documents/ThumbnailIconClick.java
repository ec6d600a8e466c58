/*
 * A stateless viewer event for a thumbnail-icon click, available only through its single shared
 * instance.
 */
package app.documents;

public final class ThumbnailIconClick implements ViewerEvent {
    public static final ThumbnailIconClick instance = new ThumbnailIconClick();

    private ThumbnailIconClick() {}

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ThumbnailIconClick)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash fits equals, which compares only the class.
        return -1105469832;
    }

    @Override
    public String toString() {
        return "ThumbnailIconClick";
    }
}
