package app.cache

/**
 * A queryable vault property: its name and its label (which may be missing).
 */
typealias VaultField = Pair<String, String?>
