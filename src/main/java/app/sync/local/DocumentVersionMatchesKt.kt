package app.sync.local

import app.version.VersionedDoc

/**
 * Compares the (id, major, minor) triplet to see if it
 * references the same document.
 */
fun DocumentVersionRecord.isSameVersion(documentVersion: VersionedDoc): Boolean {
    // Update state and timestamp are ignored, so records that differ only in those still match.
    val areSameVersion = this.documentId == documentVersion.documentId &&
            this.major == documentVersion.major &&
            this.minor == documentVersion.minor
    return areSameVersion
}
