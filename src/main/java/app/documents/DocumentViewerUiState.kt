/*
 * Screen state whose video flag is derived from the argument type, not stored.
 */
package app.documents

data class DocumentViewerUiState(
    val arguments: DocumentScreenArgs? = null
){
    val hasVideoArguments: Boolean
        get() = arguments is DocumentVideoArguments

    fun getHasVideoArgumentsFlag() = hasVideoArguments
}
