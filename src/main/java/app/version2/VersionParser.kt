package app.version2

object VersionParser {

    fun parseVaultVersion(vaultVersionString: String): Version? {
        // Needs at least three numeric dot-separated parts, so "1.2" or "1.x.3" gives null. Parts
        // after the third are ignored.
        val versionParts = vaultVersionString.split(".")
            .map { portion -> portion.toIntOrNull() }
        val major = versionParts.getOrNull(0)
        val minor = versionParts.getOrNull(1)
        val patch = versionParts.getOrNull(2)
        return if (major != null && minor != null && patch != null) {
            Version(major, minor, patch)
        } else null
    }

    /**
     * Converts YYS.N (two-digit year and slow train, then the rest) to YY.S.N
     */
    fun normalizeAppVersion(appVersionString: String): String {
        // Example: "243.7" becomes "24.3.7". A first part that isn't exactly three characters, or
        // a missing second part, gives "". Parts after the second are dropped.
        val parts = appVersionString.split(".")
        val yearString = parts.getOrNull(0)
        val majorString = parts.getOrNull(1)
        return if (yearString == null || yearString.length != 3 || majorString == null) {
            ""
        } else "${getYear(yearString)}.${getSlowTrain(yearString)}.$majorString"
    }

    /**
     * Returns the first two characters (the year)
     */
    fun getYear(yearAndSlowTrainString: String): String {
        return yearAndSlowTrainString.take(2)
    }

    /**
     * Returns the last character (the slow train)
     */
    fun getSlowTrain(yearAndSlowTrainString: String): String {
        return yearAndSlowTrainString.takeLast(1)
    }

    /**
     * Positive if A is newer
     * 0 if equal
     * negative if A is older
     * The magnitude is the number of releases between them.
     */
    fun compareVersions(versionA: Version, versionB: Version): Int {
        // Counts three minor releases per major and ignores patch: 24.3 (75) to 25.1 (76) is one
        // release.
        return versionA.major * 3 + versionA.minor - (versionB.major * 3 + versionB.minor)
    }
}
