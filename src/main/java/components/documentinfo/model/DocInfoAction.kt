package components.documentinfo.model

/** What the doc info screen and modal send to their view model. */
sealed class DocInfoAction {
    /** Closes the doc info modal. */
    data object Close : DocInfoAction()
    data object Back : DocInfoAction()
    /** Opens the supporting document whose documentId is given. */
    data class OpenDocument(val documentId: String) : DocInfoAction()
    data object ShowSupportingDocs : DocInfoAction()
    data object ShowErrorDialog : DocInfoAction()
    data object ClearWarningMode : DocInfoAction()
    data object DismissDialog : DocInfoAction()
}
