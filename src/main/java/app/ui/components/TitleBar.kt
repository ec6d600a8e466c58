/*
 * Draws a flat, full-width top bar with a one-line title, a navigation button and a row of icon
 * actions. Back clicks go to onBackClick, and each action click reports that action's position in
 * actionList to onActionClick. Test tags are set on the navigation button and on each action.
 */
package app.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velmeria.vault.station_manager.R
import app.theme.AppTheme
import app.ui.support.withTestTag

/**
 * Callers map the index passed to onActionClick back to actionList themselves. When navigationIcon
 * is null, the ic_back drawable is used.
 */
@Composable
fun TitleBar(
    title: String,
    onBackClick: () -> Unit,
    actionList: List<TitleBarAction>,
    onActionClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    @DrawableRes navigationIcon: Int? = null
) {
    // The elevation is zero and the bar uses the theme background, so it shows no shadow. A long
    // title is cut to one line with an ellipsis.
    TopAppBar(
        modifier = modifier.fillMaxWidth().background(AppTheme.colors.background),
        title = {
            Text(
                text = title,
                modifier = Modifier.wrapContentSize(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        },
        navigationIcon = {
            IconButton(
                onClick = onBackClick,
                modifier = Modifier.wrapContentSize().withTestTag("TitleBarNavigationIcon")
            ) {
                // The default back icon takes the theme tint; a custom icon keeps its own colors
                val navIcon = navigationIcon ?: R.drawable.ic_back
                val navColor = if (navigationIcon == null) {
                    AppTheme.colors.content
                } else {
                    // Unspecified tells Icon to apply no tint.
                    Color.Unspecified
                }
                Icon(ImageVector.vectorResource(navIcon), null, tint = navColor)
            }
        },
        actions = {
            actionList.forEachIndexed { index, item ->
                val click = remember(onActionClick, index) { { onActionClick(index) } }
                // The click lambda is remembered per onActionClick and index, so recompositions
                // with the same callback reuse it. The tag includes item.description, so two
                // actions with equal descriptions get the same tag.
                IconButton(
                    onClick = click,
                    modifier = Modifier.wrapContentSize().padding(horizontal = 5.dp)
                        .withTestTag("TitleBarActionIcon-${item.description}")
                ) {
                    // The content description is null, and the tint is always the theme content
                    // color, even for the action icons.
                    Icon(
                        ImageVector.vectorResource(item.iconResId),
                        null,
                        modifier = Modifier.wrapContentSize(),
                        tint = AppTheme.colors.content
                    )
                }
            }
        },
        backgroundColor = AppTheme.colors.background,
        elevation = 0.dp
    )
}
