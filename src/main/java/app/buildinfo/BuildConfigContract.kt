package app.buildinfo

/** The app's version as shown on the login and settings screens. */
interface BuildConfigContract {
    val versionName: String

    fun getBuildVersion(): String = versionName
}
