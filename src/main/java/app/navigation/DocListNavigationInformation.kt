package app.navigation

import app.cache.LinkType

/**
 * Information necessary for navigation to the document list
 * @param errorMessage optional error message to show
 * @param showDocumentList indicates whether the document list is shown
 * @param selections param value for the document list screen
 */
data class DocListNavigationInformation(
    val errorMessage: String?,
    val errorMessageTitle: String?,
    val showDocumentList: Boolean,
    val selections: List<String>?,
    val linkType: LinkType?)
