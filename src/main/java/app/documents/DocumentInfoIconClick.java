/*
 * A stateless viewer event for the document-info icon click, exposed as a single shared instance
 * that cannot be constructed elsewhere.
 */
package app.documents;

public final class DocumentInfoIconClick implements ViewerEvent {
    public static final DocumentInfoIconClick instance = new DocumentInfoIconClick();

    private DocumentInfoIconClick() {}

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DocumentInfoIconClick)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash, consistent with the type-only equality above.
        return -1466162031;
    }

    @Override
    public String toString() {
        return "DocumentInfoIconClick";
    }
}
