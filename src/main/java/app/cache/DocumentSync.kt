/*
 * Compares the document versions recorded on disk with those reported by the vault, and labels
 * each one NEW, UPDATED or NONE. toVersionedDocs first reduces vault documents to VersionedDoc
 * values. mergeDocuments keeps the vault entries that have no matching disk record and groups them
 * by document id. For each id it compares the highest vault version with the highest disk version.
 * Every version comparison uses one ordering, highest major then highest minor, applied through
 * pickLatestSameId.
 */
package app.cache

import app.cache2.VaultDocument
import app.sync.local.DocumentVersionRecord
import app.sync.local.isSameVersion
import app.version.ChangeType
import app.version.VersionedDoc

object DocumentSync {
    /**
     * Null ids and versions become 0. Entries whose id ends up 0 are dropped, and equal entries
     * are kept only once.
     */
    fun toVersionedDocs(docs: List<VaultDocument>): List<VersionedDoc> {
        return docs.map { doc ->
            VersionedDoc(
                doc.vaultDocumentId ?: 0,
                doc.majorVersion ?: 0,
                doc.minorVersion ?: 0
            )
        }.filter { it.documentId != 0 }.distinct()
    }

    /**
     * Marks every vault entry as unchanged, in input order, without comparing against disk.
     */
    fun toNoneChanges(latestDocsListFromVault: List<VersionedDoc>): List<DocumentVersionRecord> {
        return latestDocsListFromVault.map { doc ->
            DocumentVersionRecord(
                doc.documentId,
                doc.major,
                doc.minor,
                ChangeType.NONE,
                null
            )
        }
    }

    /**
     * Example: disk holds id 5 at 1.0, and the vault holds id 5 at 1.0 and 2.0. If only 2.0 lacks
     * a disk match, the group for 5 yields 2.0 as UPDATED plus 1.0 as NONE. An id with no disk
     * record at all yields its top vault version as NEW.
     */
    fun mergeDocuments(oldDocsListOnDisk: List<DocumentVersionRecord>, latestDocsListFromVault: List<VersionedDoc>): List<DocumentVersionRecord> {

        val results = mutableListOf<DocumentVersionRecord>()
        // Groups hold only vault entries with no matching disk record, so an id whose vault
        // entries all match disk adds nothing to the result.
        groupById(oldDocsListOnDisk, latestDocsListFromVault).forEach { (_, docsWithSameId) ->
            if (docsWithSameId.isNotEmpty()) {
                // The latest version is taken from the full vault list, not only from the
                // unmatched entries in this group.
                val latest = latestWithSameId(latestDocsListFromVault, docsWithSameId)

                // No record is added when disk already holds an equal or newer version of this id.
                resolveChange(oldDocsListOnDisk, latest, docsWithSameId)?.let { results += it }
                // Every other vault version of the id is added as NONE, even when resolveChange
                // added nothing.
                results += otherVersionsAsNone(latestDocsListFromVault, latest)
            }
        }
        return results
    }

    private fun groupById(oldDocsListOnDisk: List<DocumentVersionRecord>, latestDocsListFromVault: List<VersionedDoc>): Map<Int, List<VersionedDoc>> {
        return newDocsFromVault(oldDocsListOnDisk, latestDocsListFromVault).groupBy { it.documentId }
    }

    private fun resolveChange(oldDocsListOnDisk: List<DocumentVersionRecord>, latest: VersionedDoc, docsWithSameId: List<VersionedDoc>): DocumentVersionRecord? {
        val oldSameId = filterBySameId(oldDocsListOnDisk, docsWithSameId)
        // No disk record with this id means the document counts as new.
        if (oldSameId.isEmpty()) return latest.toNew()
        if (isNewerThan(latest, latestOf(oldSameId))){
            return latest.toUpdated()
        }
        return null
    }

    private fun filterBySameId(oldDocsListOnDisk: List<DocumentVersionRecord>, docsWithSameId: List<VersionedDoc>): List<DocumentVersionRecord> {
        val id = docsWithSameId.first().documentId  // docsWithSameId guaranteed non-empty by caller
        return oldDocsListOnDisk.filter { it.documentId == id  }
    }

    fun latestOf(listOfDocsWithSameID: List<DocumentVersionRecord>): VersionedDoc {
        return pickLatestSameId(listOfDocsWithSameID.map { VersionedDoc(documentId = it.documentId, major = it.major, minor = it.minor) })
    }

    private fun latestWithSameId(latestDocsListFromVault: List<VersionedDoc>, docsWithSameId: List<VersionedDoc>): VersionedDoc {
        val id = docsWithSameId.first().documentId  // docsWithSameId guaranteed non-empty by caller
        // This filtered list is never empty, because the group id came from this same vault list.
        return pickLatestSameId(latestDocsListFromVault.filter { it.documentId == id })
    }

    private fun otherVersionsAsNone(docs: List<VersionedDoc>, latest: VersionedDoc): List<DocumentVersionRecord> {
        return docs.filter { it.documentId == latest.documentId && it != latest }.map { it.toNone() }
    }

    private fun isNewerThan(incoming: VersionedDoc, currentLatest: VersionedDoc): Boolean {
        if (incoming == currentLatest) return false
        // If major and minor are the same but the objects are not equal, the stable sort keeps
        // incoming first, so it counts as newer.
        return pickLatestSameId(listOf(incoming, currentLatest)) == incoming
    }

    /**
     * Throws NoSuchElementException on an empty list. Example: versions 2.0, 1.9 and 2.3 sort to
     * 2.3, 2.0, 1.9, so 2.3 is returned.
     */
    fun pickLatestSameId(listOfDocsWithSameID: List<VersionedDoc>): VersionedDoc {
        return listOfDocsWithSameID.sortedDescending().first()
    }

    // Highest major version first, ties broken by highest minor version
    private fun List<VersionedDoc>.sortedDescending(): List<VersionedDoc> {
        return sortedWith(Comparator<VersionedDoc> { a, b ->
            b.major.compareTo(a.major)
        }.thenComparator { a, b ->
            b.minor.compareTo(a.minor)
        })
    }

    fun newDocsFromVault(oldDocsListOnDisk: List<DocumentVersionRecord>, latestDocsListFromVault: List<VersionedDoc>): List<VersionedDoc> {
        // Keeps, in vault order, the vault entries for which isSameVersion finds no disk record.
        return latestDocsListFromVault.filterNot { it.ownedByAny(oldDocsListOnDisk) }
    }

    fun removedDocs(oldDocsListOnDisk: List<DocumentVersionRecord>, latestDocsListFromVault: List<VersionedDoc>): List<DocumentVersionRecord> {
        val changes = mutableListOf<DocumentVersionRecord>()
        // Returns, in disk order, the disk records that match no vault entry.
        oldDocsListOnDisk.filterNot { it.inVaultList(latestDocsListFromVault) }.forEach { doc ->
            changes += doc
        }
        return changes
    }

    private fun VersionedDoc.ownedByAny(others: List<DocumentVersionRecord>): Boolean {
        return others.any { it.isSameVersion(this) }
    }

    private fun DocumentVersionRecord.inVaultList(others: List<VersionedDoc>): Boolean {
        return others.any { this.isSameVersion(it) }
    }

    /**
     * The three converters differ only in ChangeType, and each passes null as the last field.
     */
    private fun VersionedDoc.toNone(): DocumentVersionRecord {
        return DocumentVersionRecord(
            documentId,
            major,
            minor,
            ChangeType.NONE,
            null
        )
    }

    private fun VersionedDoc.toUpdated(): DocumentVersionRecord {
        return DocumentVersionRecord(
            documentId,
            major,
            minor,
            ChangeType.UPDATED,
            null
        )
    }

    private fun VersionedDoc.toNew(): DocumentVersionRecord {
        return DocumentVersionRecord(
            documentId,
            major,
            minor,
            ChangeType.NEW,
            null
        )
    }

}
