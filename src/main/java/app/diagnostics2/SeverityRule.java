package app.diagnostics2;

public abstract class SeverityRule extends TimestampResponseData {

    /**
     * Delegates to shouldHide, so subclasses change hiding there; the base answer is false.
     */
    @Override
    public boolean isHiddenByDefault() {
        return shouldHide();
    }

    // Subclasses override this to change the inherited check.
    public boolean shouldHide() {
        return false;
    }
}
