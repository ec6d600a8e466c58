/*
 * A stateless viewer event for a back-icon click, kept as one shared instance behind a private
 * constructor.
 */
package app.documents;

public final class BackIconClick implements ViewerEvent {
    public static final BackIconClick instance = new BackIconClick();

    private BackIconClick() {}

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BackIconClick)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A fixed hash fits equals, which matches any BackIconClick by type alone.
        return -1656615725;
    }

    @Override
    public String toString() {
        return "BackIconClick";
    }
}
