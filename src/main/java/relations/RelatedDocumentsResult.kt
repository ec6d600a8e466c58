package relations

import app.response.VaultError

/**
 * records is null when nothing matched.
 */
class RelatedDocumentsResult(val records: Array<RelatedDocumentRecord>?, val error: VaultError?)
