package app.support

fun Throwable.isProcessCanceled(): Boolean {
    // Compares class names rather than types, so subclasses match and the class need not be on the
    // classpath.
    var clazz: Class<*>? = javaClass
    while (null != clazz) {
        if ("com.intellij.openapi.progress.ProcessCanceledException" == clazz.canonicalName) {
            return true
        }
        clazz = clazz.superclass
    }

    return false
}

// Always throws e; the return type lets callers write `throw rethrowUnchecked(e)`
fun rethrowUnchecked(e: Throwable): RuntimeException {
    throw e
}
