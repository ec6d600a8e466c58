package app.lock

import app.reflection.PropertyRef

// Returns the receiver's value; the owner and property arguments are not used.
fun Invokable.runWithInvokable(thisRef: Any?, p: PropertyRef): Any? {
    return this.invoke()
}

/**
 * Same as runWithInvokable: thisRef and p are ignored, and only invoke() runs.
 */
fun SuspendInvokable.runWithSuspendInvokable(thisRef: Any?, p: PropertyRef): Any? {
    return this.invoke()
}
