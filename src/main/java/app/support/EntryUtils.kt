/*
 * Reads the cache manager's value as a MetadataEntry, falling back to MetadataEntry.DEFAULT when
 * the value is null or of another type.
 */
package app.support

import app.metadata.FileCacheManager
import app.metadata.MetadataEntry

fun FileCacheManager.asEntryOrDefault(): MetadataEntry {
    return value as? MetadataEntry ?: MetadataEntry.DEFAULT
}
