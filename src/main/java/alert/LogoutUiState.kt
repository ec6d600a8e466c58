package alert

/** An alert's texts: title, message and the label of its one button. */
data class ErrorInfo(val title: String, val message: String, val confirmText: String)

/** The logout screen's state: the error alert shown over the spinner, if any. */
data class LogoutUiState(val error: ErrorInfo? = null) {
    fun withError(error: ErrorInfo?): LogoutUiState = copy(error = error)
}
