package app.cache

/**
 * The kind of vaultstationmanager:// link: one document or a document listing. Parcelled by name.
 */
enum class LinkType {
    Document,
    DocumentListing
}
