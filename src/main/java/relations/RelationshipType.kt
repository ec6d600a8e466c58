package relations

/**
 * Relationship types of the relationships query; apiName is the value of relationship_type__v.
 */
enum class RelationshipType(val apiName: String) {
    SupportingDocuments("supporting_documents__vs"),
    SupportingDocumentsCustom("supporting_documents__c")
}
