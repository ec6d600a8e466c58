/*
 * Turns a NavigationInformation into navigation. route picks a handler by destination, and each
 * handler reads its fields from the matching nested information object. It then logs an action
 * event and hands off to NavHistory with the NavController. Doclist sets a station graph,
 * PDFViewer opens a document at a page, and VideoViewer opens a video at a start time. Any other
 * destination does nothing.
 */
package app.cache

import androidx.navigation.NavController
import app.cache2.VaultDocument
import app.navigation.DocListNavigationInformation
import app.navigation.NavigationDestination
import app.navigation.NavigationInformation
import app.support2.documentViewProperties
import com.velmeria.vault.station_manager.NavHistory
import com.velmeria.vault.station_manager.objects.Station
import galnotro.GalnoTro

object NavigationRouter {
    private fun openDocListing(navigationInformation: NavigationInformation, navHostController: NavController) {
        // Throws NullPointerException when no station is set. The list details may all be null,
        // and a missing showDocumentList is passed as false.
        val station: Station = navigationInformation.station!!
        val docListNavigationInformation: DocListNavigationInformation? = navigationInformation.docListNavigationInformation
        val errorMessage: String? = docListNavigationInformation?.errorMessage
        val errorMessageTitle: String? = docListNavigationInformation?.errorMessageTitle
        val showDocumentListIfNeeded: Boolean? = docListNavigationInformation?.showDocumentList
        val recordIdList: List<String>? = docListNavigationInformation?.selections
        val linkType: LinkType? = docListNavigationInformation?.linkType
        // Only DocumentListing links are logged, but the station graph is set for every link type.
        if (linkType == LinkType.DocumentListing) GalnoTro.logAction("quality:stationmanager - Doc Listing Custom URL Opened", "StationManager.DocListingCustomURLOpened", navigationInformation.documentViewProperties())
        NavHistory.setStationGraph(navHostController, navigationInformation.context, navigationInformation.vault, station, errorMessage, errorMessageTitle, showDocumentListIfNeeded ?: false, recordIdList, linkType)
    }

    private fun openDocumentUrl(navigationInformation: NavigationInformation, navHostController: NavController) {
        val documentNavigationInformation = navigationInformation.viewerNavigationInformation
        // A missing viewer information object or vault object throws NullPointerException here.
        // After this line, documentNavigationInformation is smart-cast to non-null.
        val document: VaultDocument = documentNavigationInformation?.vaultObject!!
        val pageNumActive: String? = documentNavigationInformation.pageNum
        val newTaskWithBackButton: Boolean = documentNavigationInformation.newTaskWithBackButton
        val navFrom = documentNavigationInformation.navFrom
        GalnoTro.logAction("quality:stationmanager - Document Custom URL Opened", "StationManager.DocCustomURLOpened", navigationInformation.documentViewProperties())
        // Without a page number, the document opens at page "0".
        NavHistory.navigateToVaultObject(navHostController, navigationInformation.vault, document, navigationInformation.context, pageNumActive ?: "0", newTaskWithBackButton, navFrom)
    }

    private fun openVideoUrl(navigationInformation: NavigationInformation, navHostController: NavController) {
        val documentNavigationInformation = navigationInformation.viewerNavigationInformation
        val video: VaultDocument = documentNavigationInformation?.vaultObject!!
        val videoStartTimeInSec: String? = documentNavigationInformation.timestampStrInSec
        val newTaskWithBackButton: Boolean = documentNavigationInformation.newTaskWithBackButton
        val navFrom = documentNavigationInformation.navFrom
        // Videos log the same event names as the document path.
        GalnoTro.logAction("quality:stationmanager - Document Custom URL Opened", "StationManager.DocCustomURLOpened", navigationInformation.documentViewProperties())
        // Without a timestamp, the video starts at "0" seconds.
        NavHistory.navigateToVaultObjectWithTimestamp(navHostController, navigationInformation.vault, video, navigationInformation.context, videoStartTimeInSec ?: "0", newTaskWithBackButton, navFrom)
    }

    fun route(navigationInformation: NavigationInformation, navController: NavController) {
        when (navigationInformation.navigationDestination) {
            NavigationDestination.Doclist -> {
                openDocListing(navigationInformation, navController)
            }

            NavigationDestination.PDFViewer -> {
                openDocumentUrl(navigationInformation, navController)
            }

            NavigationDestination.VideoViewer -> {
                openVideoUrl(navigationInformation, navController)
            }

            else -> {
            }
        }
    }
}
