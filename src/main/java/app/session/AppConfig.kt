/*
 * Holds an application id, a verbose-logging flag and five timeout values; the constructor is
 * private, so instances come from the nested Builder.
 */
package app.session

class AppConfig private constructor(
    val applicationId: String,
    val verboseLogging: Boolean,
    val connectTimeout: Long,
    val readTimeout: Long,
    val writeTimeout: Long,
    val sessionTimeout: Long,
    val idleTimeout: Long
) {
    data class Builder(
        var applicationId: String = "com.example.android.ims.core"
    ) {
        // defaults:
        private var verboseLogging = false
        private var connectTimeout = 10_000L
        private var readTimeout = 60_000L
        private var writeTimeout = 60_000L
        /**
         * 5 * 60_000L evaluates to 300_000, five times the read and write defaults.
         */
        private var sessionTimeout = 5 * 60_000L
        private var idleTimeout = 5 * 60_000L

        /**
         * Passes the builder's current values to the private constructor in its declared parameter
         * order.
         */
        fun build(): AppConfig {
            return AppConfig(
                applicationId,
                verboseLogging,
                connectTimeout,
                readTimeout,
                writeTimeout,
                sessionTimeout,
                idleTimeout
            )
        }
    }
}
