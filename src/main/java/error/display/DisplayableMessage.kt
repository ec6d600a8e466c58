package error.display

/**  Value class representing a simple string title and message */
data class DisplayableMessage(val title: String = "", val message: String = "")
