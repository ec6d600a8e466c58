/*
 * Carries an error's title and message together as one value.
 */
package app.cache

data class ErrorMessage(val title: String, val message: String)
