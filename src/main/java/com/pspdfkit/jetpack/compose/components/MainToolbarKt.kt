/*
 * Builds a Compose top toolbar for a PDF document view, driven by the menu configuration that
 * DocumentState publishes as a flow. MainToolbar splits the configuration's default item ids into
 * toolbar actions and overflow entries with getActionMenu and getHiddenMenu, then shows them in a
 * TopAppBar and in a DropDownBox popup. Clicking an enabled item in either place passes its id to
 * documentState.toggleView. A one-time effect hooks the fragment's configuration-update requests
 * to documentState.updateConfiguration. TitleBar can show the title as a separate strip under the
 * bar.
 */
@file:SuppressLint("UsingMaterialAndMaterial3Libraries")

package com.pspdfkit.jetpack.compose.components

import android.annotation.SuppressLint
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.pspdfkit.compose.theme.UiColorScheme
import com.pspdfkit.compose.theme.UiTheme
import com.pspdfkit.compose.theme.getUiColors
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.internal.jetpack.compose.ComposePdfFragment
import com.pspdfkit.internal.ui.menu.MenuConfiguration
import com.pspdfkit.jetpack.compose.interactors.DocumentState
import com.pspdfkit.jetpack.compose.utilities.ExperimentalPSPDFKitApi
import kotlinx.coroutines.launch
import uitheme.WithUiTheme

@Composable
@ExperimentalPSPDFKitApi
fun MainToolbar(
    modifier: Modifier = Modifier,
    documentState: DocumentState,
    scheme: UiColorScheme = getUiColors(),
    customTitle: (@Composable ((String?) -> Unit))? = null,
    navigationIcon: @Composable (Color) -> Unit = {},
    actions: @Composable RowScope.(Color) -> Unit = {},
    onHeightChanged: ((Int) -> Unit)? = null
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val expanded = remember { mutableStateOf(false) }
    // Collecting as state makes every read of menuConfigurationModifiable.value below recompose
    // the toolbar whenever the flow emits a new configuration.
    val menuConfigurationModifiable = documentState.menuConfigurationState.collectAsState()

    // Keyed on documentState.title so a changed title rebuilds this state; a configured
    // activityTitle takes precedence over the document title, and the empty-string fallback means
    // the value is never null.
    val titleName = remember(documentState.title) {
        mutableStateOf(
            documentState.configuration.activityTitle ?: documentState.title ?: ""
        )
    }
    // Read once from a boolean resource and never updated; it decides whether the title goes
    // inside the TopAppBar or into the separate TitleBar strip.
    val titleInActionBar = remember {
        mutableStateOf(
            context.resources.getBoolean(com.pspdfkit.R.bool.pspdf__display_document_title_in_actionbar)
        )
    }

    // Keyed on Unit, so the callback is registered once when the toolbar enters composition; the
    // cast throws ClassCastException if the fragment is not a ComposePdfFragment.
    LaunchedEffect(Unit) {
        val fragment = documentState.fragment as ComposePdfFragment
        fragment.setOnRequestConfigurationUpdate {
            // The launch uses the composition's scope, so a pending update is cancelled if the
            // toolbar leaves composition.
            coroutineScope.launch {
                documentState.updateConfiguration()
            }
        }
    }

    // Holds the last reported height; starting at 0 means the first non-zero measurement is always
    // reported.
    val toolbarHeight = remember { mutableIntStateOf(0) }

    // Recomputed only when the configuration value changes, so the filtering below runs once per
    // emitted configuration and not on every recomposition.
    val actionIcons = remember(menuConfigurationModifiable.value) {
        mutableStateOf(
            getActionMenu(menuConfigurationModifiable.value)
        )
    }

    val overflowIcons = remember(menuConfigurationModifiable.value) {
        mutableStateOf(
            getHiddenMenu(menuConfigurationModifiable.value)
        )
    }


    // The positioning callback sits on the whole Column, so the reported height includes the
    // TitleBar strip; it fires only on a change, e.g. 168 px reported once and not again until the
    // height differs.
    WithUiTheme(scheme) {
        Column(
            modifier = Modifier.onGloballyPositioned { coordinates ->
                if (onHeightChanged != null && toolbarHeight.value != coordinates.size.height) {
                    toolbarHeight.value = coordinates.size.height
                    onHeightChanged(toolbarHeight.value)
                }
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The popup anchor is laid out before the app bar and aligned to the top end, the side
            // where the overflow button sits.
            Box(
                modifier = modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopEnd,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentSize(Alignment.TopEnd),
                    contentAlignment = Alignment.TopStart
                ) {

                    // Selecting an entry first closes the popup, then toggles the view for that
                    // item id.
                    DropDownBox(
                        expanded = expanded.value,
                        menuItems = overflowIcons.value,
                        onDismissRequest = { expanded.value = false },
                        configuration = menuConfigurationModifiable.value,
                        onClick = {
                            expanded.value = false
                            documentState.toggleView(it)
                        }
                    )
                }
            }
            // The raised zIndex draws the bar above its sibling in the Column.
            TopAppBar(
                title = {
                    if (customTitle != null) {
                        // A custom title is used even when the resource setting keeps the title
                        // out of the action bar.
                        customTitle.invoke(titleName.value)
                    } else if (titleInActionBar.value) {
                        Text(
                            text = titleName.value,
                            color = UiTheme.colors.mainToolbar.textColor
                        )
                    }
                },
                modifier = Modifier.zIndex(1f),
                navigationIcon = {
                    navigationIcon(Color(menuConfigurationModifiable.value.getIconTint()))
                },
                actions = {
                    actionIcons.value.forEach {
                        // Disabled items are still drawn, but their click is ignored.
                        IconButton(onClick = {
                            if (menuConfigurationModifiable.value.isItemEnabled(it)) {
                                documentState.toggleView(it)
                            }
                        }) {
                            // The item's tint colour is combined with the configuration's per-item
                            // alpha, which lets disabled items appear faded.
                            Icon(
                                painter = painterResource(menuConfigurationModifiable.value.getItemIconRes(it)),
                                contentDescription = menuConfigurationModifiable.value.getItemTitle(it),
                                tint = Color(
                                    menuConfigurationModifiable.value.getItemTint(
                                        it
                                    )
                                ).copy(
                                    alpha = menuConfigurationModifiable.value.getItemAlpha(it)
                                )
                            )
                        }
                    }
                    actions(Color(menuConfigurationModifiable.value.getIconTint()))
                    if (overflowIcons.value.isNotEmpty()) {
                        // The overflow button appears only when some item has a placement other
                        // than 2; it toggles the popup, and dismissing the popup sets it back to
                        // closed.
                        IconButton(
                            onClick = {
                                expanded.value = !expanded.value
                            },
                        ) {

                        }
                    }
                },
                backgroundColor = UiTheme.colors.mainToolbar.backgroundColor,
                elevation = 4.dp,
            )

            // Receives the same title and setting as the app bar, so only one of the two places
            // shows the title.
            TitleBar(
                titleInActionBar.value,
                titleName.value,
                documentState.configuration
            )


        }
    }
}


/**
 * Renders each overflow id as an icon-and-title row; onClick reaches the caller only for items the
 * configuration reports as enabled.
 */
@Composable
private fun DropDownBox(
    expanded: Boolean,
    menuItems: List<Int>,
    onDismissRequest: () -> Unit,
    configuration: MenuConfiguration,
    onClick: (Int) -> Unit
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = Modifier.background(color = UiTheme.colors.mainToolbar.popup.backgroundColor)
    ) {
        menuItems.forEach {
            DropdownMenuItem(onClick = {
                if (configuration.isItemEnabled(it)) {
                    onClick(it)
                }
            }) {
                Image(
                    painter = painterResource(id = configuration.getItemIconRes(it)),
                    contentDescription = configuration.getItemTitle(it),
                    alpha = configuration.getItemAlpha(it),
                    colorFilter = ColorFilter.tint(Color(configuration.getItemTint((it))))
                )
                // Fixed gap between the icon and its label.
                Spacer(Modifier.width(8.dp))
                // A missing item title becomes an empty label instead of failing.
                Text(
                    text = configuration.getItemTitle(it) ?: "",
                    color = UiTheme.colors.mainToolbar.textColor
                )
            }
        }
    }
}

/**
 * Draws the title strip only when the title is non-null, the title is kept out of the action bar,
 * and the configuration enables the title overlay; for example, with the resource set to false and
 * the overlay on, "Report.pdf" appears here in bold, wrapped to at most two lines.
 */
@Composable
private fun TitleBar(
    titleInActionBar: Boolean,
    title: String?,
    configuration: PdfActivityConfiguration
) {
    if (title == null) return
    if (!titleInActionBar && configuration.isShowDocumentTitleOverlayEnabled) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = UiTheme.colors.mainToolbar.backgroundColor)
                .padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = UiTheme.colors.mainToolbar.titleTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2
            )
        }
    }
}

// Items with placement 2 are shown directly in the toolbar, all others go to the overflow menu.
private fun getActionMenu(menu: MenuConfiguration): List<Int> {
    return menu.getDefaultMenuItemIds().filter {
        menu.getItemPlacement(it) == 2
    }
}

/**
 * Exact complement of getActionMenu: each default id lands in exactly one of the two lists, in its
 * original order.
 */
private fun getHiddenMenu(menu: MenuConfiguration): List<Int> {
    return menu.getDefaultMenuItemIds().filter {
        menu.getItemPlacement(it) != 2
    }
}
