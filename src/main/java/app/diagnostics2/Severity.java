/*
 * Three severity levels, WARNING, ERROR and HIDDEN, in declaration order.
 */
package app.diagnostics2;

public enum Severity {
    WARNING,
    ERROR,
    HIDDEN;

    private static final n4.a_2 entries = n4.b_2.a(values());
}
