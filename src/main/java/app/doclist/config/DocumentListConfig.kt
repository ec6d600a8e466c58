package app.doclist.config

import app.search.SearchUIData

/**
 * What a DocumentList shows besides its documents: the search state (term and hit highlights).
 * The default is a list that is not searching.
 */
typealias DocumentListConfig = SearchUIData
