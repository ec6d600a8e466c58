/*
 * Provides guards that throw when a condition fails. requireNonNull throws NullPointerException,
 * the argument and emptiness checks throw IllegalArgumentException, and checkState throws
 * IllegalStateException. Each check returns normally when its condition holds.
 */
package com.pspdfkit.internal.utilities

import android.text.TextUtils

internal fun ignoreException(exception: Throwable) {
  // Intentionally empty.
}

internal fun <T> requireNonNull(value: T?, message: String): T {
  return value ?: throw NullPointerException(message)
}

internal fun <T> requireArgumentNotNull(argument: T?, argumentName: String): T {
  return requireArgumentNotNull(argument, argumentName, null)
}

internal fun <T> requireArgumentNotNull(
  argument: T?,
  argumentName: String,
  additionalMessage: String?
): T {
  if (argument == null) {
    // For example, argumentName page with additionalMessage "Load first." gives "Argument 'page'
    // may not be null. Load first."
    val message = "Argument '$argumentName' may not be null."
    throw IllegalArgumentException(
      if (additionalMessage != null) "$message $additionalMessage" else message
    )
  }
  return argument
}

internal fun requireNotEmpty(argument: CharSequence?, exceptionMessage: String?) {
  // TextUtils.isEmpty treats null and a zero-length sequence alike, so both fail.
  requireArgument(!TextUtils.isEmpty(argument), exceptionMessage)
}

internal fun requireNotEmpty(argument: Collection<*>?, exceptionMessage: String?) {
  // Both a null collection and an empty one fail. A collection that holds only null elements
  // passes.
  requireArgument(!argument.isNullOrEmpty(), exceptionMessage)
}

internal fun requireNotEmpty(argument: Array<*>?, exceptionMessage: String?) {
  requireArgument(argument != null && argument.isNotEmpty(), exceptionMessage)
}

internal fun requireNoNullElements(argument: Collection<*>, exceptionMessage: String) {
  // Throws at the first null element. An empty collection passes.
  argument.forEach { item -> require(item != null) { exceptionMessage } }
}

internal fun checkState(stateAssertion: Boolean, exceptionMessage: String?) {
  checkStateAssertion(stateAssertion, exceptionMessage)
}

// Falls back to the default message of require() when no message is given.
private fun requireArgument(value: Boolean, exceptionMessage: String?) {
  if (exceptionMessage != null) {
    require(value) { exceptionMessage }
  } else {
    require(value)
  }
}

// Falls back to the default message of check() when no message is given.
private fun checkStateAssertion(stateAssertion: Boolean, exceptionMessage: String?) {
  if (exceptionMessage != null) {
    check(stateAssertion) { exceptionMessage }
  } else {
    check(stateAssertion)
  }
}
