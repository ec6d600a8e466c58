/*
 * Subclass that makes the protected Logger constructor usable, named LogToFile with no resource
 * bundle.
 */
package app.logging

import java.util.logging.Logger

class LogToFileLogger : Logger("LogToFile", null)
