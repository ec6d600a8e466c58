/*
 * Pairs a list of document relationships with an optional error.
 */
package app.cache

import error.display.StationManagerError

data class SupportingDocumentRelationshipResult(val supportingDocumentRelationship: List<SupportingDocumentRelationship>, val error : StationManagerError?)
