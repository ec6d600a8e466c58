/*
 * A stateless viewer event for cancelling back navigation, available only as one shared instance.
 */
package app.documents;

public final class NavBackCancel implements ViewerEvent {
    public static final NavBackCancel instance = new NavBackCancel();

    private NavBackCancel() {}

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NavBackCancel)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash matches the type-only equals.
        return -2085278417;
    }

    @Override
    public String toString() {
        return "NavBackCancel";
    }
}
