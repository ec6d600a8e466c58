package app.navigation

import app.attrs.EventAttributes
import app.cache2.VaultDocument
import norberex.VaultURIInfo

/**
 * Information necessary for navigation to the document viewer
 */
data class ViewerNavigationInformation(
    /**
     * The object to show in the viewer
     */
    val vaultObject: VaultDocument,

    /**
     * The URI info from which the viewer activity is started from.
     */
    val vaultUriInfo: VaultURIInfo,

    /**
     * The start time of the video if available, in seconds as a string.
     */
    val timestampStrInSec: String,

    /**
     * The start page of the document if available, as a string.
     */
    val pageNum: String,

    /**
     * Whether to open the viewer in a new task with a back button.
     */
    val newTaskWithBackButton: Boolean,

    /**
     * Keeps track of where the user started the navigation
     */
    val navFrom: EventAttributes
)
