/*
 * Holds a three-part version, formats it as text, and compares releases through VersionParser by
 * major*3+minor, so patch never affects ordering.
 */
package app.version2

class Version(
    val major: Int,
    val minor: Int,
    private val patch: Int,
) {
    val versionString = "$major.$minor.$patch"
    val displayVersion: String
        get() {
            // Minor 3 rolls over: 5.3.x displays as 6.1.0, while 5.2.x displays as 5.3.0.
            val displayMajor = if (minor + 1 != 4) major else major + 1
            val displayMinor = if (minor + 1 != 4) minor + 1 else 1
            return "$displayMajor.$displayMinor.0"
        }

    fun isNewerThan(otherVersion: Version): Boolean {
        return VersionParser.compareVersions(otherVersion, this) == 1
    }

    fun isAtLeastTwoNewerThan(otherVersion: Version): Boolean {
        return VersionParser.compareVersions(otherVersion, this) >= 2
    }
}
