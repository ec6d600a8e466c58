package app.diagnostics2;

public abstract class NoOpListener {

    // Single shared instance handed out by getKey().
    private static final J4.a_2.a_3 key = new J4.a_2.a_3() {};

    /**
     * Returns the same object on every call, so callers may compare by identity.
     */
    public static final J4.a_2.a_3 getKey() {
        return key;
    }
}
