/*
 * Keeps an app-wide viewer history in parallel with the NavController and routes the app's
 * screens. navigateWithStack pushes an entry for each viewer visit and first removes earlier
 * entries for the same document, so revisits do not pile up. navigateBack replays the previous
 * entry with its stored bundle. Every NavOptions from buildNavOptions pops the controller back to
 * the vault view, so the controller's own stack stays shallow while backStack holds the visible
 * path. Most screen-level routes clear the history first, and error text travels under the
 * argument keys that BaseNavFragment reads.
 */
package com.velmeria.vault.station_manager

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import app.attrs.EventAttributes
import app.attrs.NavEntry
import app.attrs.ScreenRoute
import app.cache.LinkType
import app.cache.toArrayList
import app.cache2.VaultDocument
import app.documents3.ExtraKeys
import app.cybelor.CybeLorHolder
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.launcherScene.MainActivity
import com.velmeria.vault.station_manager.objects.AppGlobals
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.LinkedList

abstract class NavHistory {
    companion object {
        /**
         * Shared by every caller in the process; the last element is the screen on top, and
         * putStackArgument, removeStackArgument and navigateBack all act on it.
         */
        val backStack: LinkedList<NavEntry> = LinkedList<NavEntry>()

        val BACK_FROM_HISTORY_KEY = "BACK_FROM_HISTORY"

        /**
         * Every route built here pops the controller back to currentVaultView while keeping it, so
         * back-navigation relies on backStack rather than on the controller. Backward slides in
         * from the left and forward from the right, and both use the same exit animation.
         */
        private fun buildNavOptions(backward: Boolean) =
            NavOptions.Builder()
                .apply {
                    this.setPopUpTo(R.id.currentVaultView, false)
                    if (backward) {
                        this.setEnterAnim(R.anim.slide_in_left_notrns)
                        this.setExitAnim(R.anim.slide_out_left_notrns)
                    } else {
                        this.setEnterAnim(R.anim.slide_in_right_notrns)
                        this.setExitAnim(R.anim.slide_out_left_notrns)
                    }
                }
                .build()

        /**
         * Pushes a viewer visit onto backStack after navigating. A popHome visit discards all
         * history first. Otherwise, matching older entries are removed by their zero-based
         * position.
         */
        private fun navigateWithStack(
            navController: NavController,
            context: Context,
            destinationId: Int,
            vaultObjectId: String,
            vaultObjectStr: String,
            bundle: Bundle,
            popHome: Boolean,
            isElemental: Boolean,
        ) {
            // Replaced on each forward visit before navigating; navigateBack replays do not pass
            // through here and leave it unchanged.
            AppGlobals.stationContainer.documentContainer =
                CybeLorHolder.create(MutableStateFlow(vaultObjectStr))

            // Both branches navigate the same way; popHome changes only how backStack is updated
            // below.
            if (popHome) {
                val navBundle =
                    bundleOf(
                        MainActivity.COMING_FROM_SPLASH_KEY to true,
                    )

                val currentVault = VaultStorage.loadVault(context)
                val currentStation = StationStorage.loadStation(context)
                if (currentVault != null && currentStation != null) {
                    navBundle.putString(ExtraKeys.vaultKey(), currentVault.toString())
                    navBundle.putParcelable(ExtraKeys.stationKey(), currentStation)
                }

                navController.navigate(
                    destinationId,
                    bundle,
                    buildNavOptions(backward = false),
                )
            } else {
                navController.navigate(
                    destinationId,
                    bundle,
                    buildNavOptions(backward = false),
                )
            }
            // The same bundle object is stored as the entry's payload, so a later replay by
            // navigateBack carries UNSPECIFIED instead of the original source.
            if (bundle.containsKey("NAV_FROM")) {
                bundle.putString("NAV_FROM", EventAttributes.UNSPECIFIED.name)
            }
            when {
                popHome -> backStack.clear()
                else -> {
                    // i is bumped before the checks, so i - 1 is the zero-based index. For history
                    // [viewer/doc1, viewer/doc2, viewer/doc1] and a new viewer/doc1 visit, indices
                    // [0, 2] reverse to [2, 0], and after the push the stack is [viewer/doc2,
                    // viewer/doc1].
                    var i = 0
                    val removeIdx =
                        backStack
                            .mapNotNull { entry ->
                                i++
                                when {
                                    entry.routeId == destinationId &&
                                        entry.entityId ==
                                        vaultObjectId -> {
                                        // Marks the payload stored below, so a later replay of
                                        // this entry makes BaseNavFragment's isNewNavigation
                                        // false.
                                        bundle.putBoolean(BACK_FROM_HISTORY_KEY, true)
                                        i - 1
                                    }

                                    // A non-elemental visit also drops elemental entries for the
                                    // same document, whatever their route.
                                    !isElemental &&
                                        entry.isElemental &&
                                        entry.entityId == vaultObjectId -> i - 1

                                    else -> null
                                }
                            }.asReversed()

                    // Remove from the highest index down so earlier indices stay valid
                    for (idx in removeIdx) {
                        backStack.removeAt(idx)
                    }
                }
            }

            backStack.add(
                NavEntry(
                    routeId = destinationId,
                    entityId = vaultObjectId,
                    payload = bundle,
                    isElemental = isElemental,
                ),
            )
        }

        /**
         * The top entry is the current screen, so it is dropped and the new top is navigated to
         * again with its saved payload. That entry stays in place as the new top. For example, [A,
         * B] becomes [A] and shows A. If nothing remains, it goes home; with an empty history from
         * the start, the controller handles the back.
         */
        fun navigateBack(
            navController: NavController,
            context: Context,
        ) {
            if (backStack.isNotEmpty()) {
                backStack.removeLast()
                if (backStack.isNotEmpty()) {
                    backStack
                        .last()
                        .run {
                            navController.navigate(
                                routeId,
                                payload,
                                buildNavOptions(backward = true),
                            )
                        }
                } else {
                    popToHome(navController, context)
                }
            } else {
                navController.popBackStack()
            }
        }

        fun putStackArgument(
            key: String,
            value: String,
        ) {
            // An empty key or an empty history is silently ignored; the value rides in the payload
            // that navigateBack replays.
            if (backStack.isNotEmpty() && key.length > 0) {
                backStack.last().payload.putString(key, value)
            }
        }

        fun removeStackArgument(key: String) {
            if (backStack.isNotEmpty()) {
                backStack.last().payload.remove(key)
            }
        }

        /**
         * Clears all history, then pops the controller to currentVaultView, which stays on the
         * stack.
         */
        fun popToHome(
            navController: NavController,
            context: Context,
        ) {
            backStack.clear()
            val currentVault = VaultStorage.loadVault(context)
            val currentStation = StationStorage.loadStation(context)

            val navOptions =
                bundleOf().apply {
                    if (currentVault != null && currentStation != null) {
                        putString(ExtraKeys.vaultKey(), currentVault.toString())
                        putParcelable(ExtraKeys.stationKey(), currentStation)
                    }
                }
            navController.popBackStack(
                R.id.currentVaultView,
                false,
            )
        }

        /**
         * Clears history and sends the screen data under the same error keys BaseNavFragment
         * reads. A null linkType is stored as the text "null", because toString is called on a
         * nullable value.
         */
        fun setStationGraph(
            navController: NavController,
            context: Context,
            vault: Vault,
            station: Station,
            errorMessage: String? = null,
            errorTitle: String? = null,
            isLoading: Boolean = false,
            objectList: List<String>? = null,
            linkType: LinkType? = null,
        ) {
            backStack.clear()

            // copy the list into an ArrayList for the bundle
            val serialized = objectList?.toArrayList()

            val stationGraphBundle =
                bundleOf(
                    ExtraKeys.vaultKey() to vault.toString(),
                    ExtraKeys.stationKey() to station,
                    "ERROR_MESSAGE_KEY" to errorMessage,
                    "ERROR_MESSAGE_TITLE_KEY" to errorTitle,
                    ExtraKeys.flagKey() to isLoading,
                    ExtraKeys.listKey() to serialized,
                    ExtraKeys.linkTypeKey() to linkType.toString(),
                )

            // The controller already holds this graph, and setGraph leaves an equal graph's back
            // stack as it is, so the graph is restarted at its start destination instead.
            navController.navigate(
                navController.graph.startDestinationId,
                stationGraphBundle,
                NavOptions.Builder().setPopUpTo(R.id.station_nav_graph, true).build(),
            )
        }

        fun navigateToStart(
            navController: NavController,
            context: Context,
        ) {
            // Start screens begin with no viewer history.
            backStack.clear()
            navController.navigate(R.id.fragment_start)
        }

        fun navigateWithError(
            navController: NavController,
            title: String? = null,
            message: String? = null,
        ) {
            // The message and title use the keys that BaseNavFragment reads in onViewCreated and
            // shows in onResume.
            backStack.clear()
            navController.navigate(
                R.id.fragment_start,
                bundleOf(
                    "ERROR_MESSAGE_KEY" to message,
                    "ERROR_MESSAGE_TITLE_KEY" to title,
                ),
            )
        }

        fun navigateToErrorIfNotCurrent(
            navController: NavController,
            title: String? = null,
            message: String? = null,
        ) {
            val navArgs =
                bundleOf(
                    "ERROR_MESSAGE_KEY" to message,
                    "ERROR_MESSAGE_TITLE_KEY" to title,
                )

            // The check avoids stacking a second error popup when one is already showing; while
            // one is, the new text is dropped.
            if (navController.currentDestination?.id != R.id.errorPopUpView) {
                navController.navigate(
                    R.id.action_global_error,
                    navArgs,
                )
            }
        }

        /**
         * Opens the viewer at a page; pageNum is sent as text and defaults to "0". The
         * splash-or-vault flag becomes popHome, which resets history before the entry is pushed.
         */
        fun navigateToVaultObject(
            navController: NavController,
            vault: Vault,
            vaultObject: VaultDocument,
            context: Context,
            pageNum: String = "0",
            comingFromSplashOrJustVaultRequest: Boolean = false,
            navFrom: EventAttributes = EventAttributes.UNSPECIFIED,
        ) {
            val vaultObjectStr = vaultObject.json.toString()
            val navBundle =
                bundleOf(
                    "VAULT_OBJECT_KEY" to vaultObjectStr,
                    "VAULT_STR_KEY" to vault.toString(),
                    "PAGE_START_KEY" to pageNum,
                    "NAV_FROM" to navFrom.name,
                )

            navigateWithStack(
                navController = navController,
                context = context,
                destinationId = R.id.viewerView,
                vaultObjectId = vaultObject.documentId,
                vaultObjectStr = vaultObjectStr,
                bundle = navBundle,
                popHome = comingFromSplashOrJustVaultRequest,
                isElemental = false,
            )
        }

        /**
         * Leaves backStack as it is.
         */
        fun navigateToMainScreen(navController: NavController) {
            navController.navigate(
                R.id.action_navigate_to_vaultview,
                null,
                buildNavOptions(false),
            )
        }

        fun navigateToSettingsFrom(navController: NavController) {
            // Opening the station list from settings discards the viewer history.
            backStack.clear()
            navController.navigate(
                R.id.fragment_settings,
                bundleOf("PREV_SCREEN" to ScreenRoute.SETTINGS.route),
            )
        }

        fun navigateToStationList(
            navController: NavController,
            vault: Vault,
            station: Station,
            context: Context,
        ) {
            // The vault, station and context parameters are not used in this method.
            backStack.clear()
            navController.navigate(
                R.id.fragment_stationlist,
            )
        }

        fun navigateToVaultWithError(
            navController: NavController,
            vault: Vault,
            errorMsg: String?,
            errorTitle: String?,
        ) {
            backStack.clear()
            navController.navigate(
                R.id.fragment_vaultselection,
                bundleOf(
                    "CURRENT_VAULT_STR" to vault.toString(),
                    "ERROR_MESSAGE_KEY" to errorMsg,
                    "ERROR_MESSAGE_TITLE_KEY" to errorTitle,
                ),
            )
        }

        /**
         * Differs from navigateToVaultObject only in sending a start time in seconds under
         * TIME_START_KEY instead of a page number.
         */
        fun navigateToVaultObjectWithTimestamp(
            navController: NavController,
            vault: Vault,
            vaultObject: VaultDocument,
            context: Context,
            timestampStrInSec: String = "0",
            comingFromSplashOrJustVaultRequest: Boolean = false,
            navFrom: EventAttributes = EventAttributes.UNSPECIFIED,
        ) {
            val vaultObjStr = vaultObject.json.toString()
            val navBundle =
                Bundle().apply {
                    putString("VAULT_OBJECT_KEY", vaultObjStr)
                    putString("VAULT_STR_KEY", vault.toString())
                    putString("TIME_START_KEY", timestampStrInSec)
                    putString("NAV_FROM", navFrom.name)
                }

            navigateWithStack(
                navController = navController,
                context = context,
                destinationId = R.id.viewerView,
                vaultObjectId = vaultObject.documentId,
                vaultObjectStr = vaultObjStr,
                bundle = navBundle,
                popHome = comingFromSplashOrJustVaultRequest,
                isElemental = false,
            )
        }
    }
}
