/*
 * Compose building blocks for a settings dialog: icon buttons, dividers, switch rows and a
 * two-item preset picker. Colors come from UiTheme's settingsColorScheme and from a
 * SettingsDialogStyle, either passed in or read from SettingsState. Each preset item stacks a
 * static drawable under a WebView that plays an animation. That WebView stays hidden unless its
 * preset is selected, and then SettingsWebViewClient shows it once the page has loaded. Native
 * views are wrapped with AndroidView, whose factory builds a view once and whose update re-applies
 * the current inputs after creation and on recomposition.
 */
package app.settings

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import com.pspdfkit.R
import com.pspdfkit.compose.theme.UiTheme
import com.pspdfkit.internal.utilities.B_2
import com.pspdfkit.internal.utilities.S_2

@Composable
internal fun SettingsIconButton(
    @DrawableRes iconResID: Int,
    isActive: Boolean,
    theme: SettingsDialogStyle,
    enabled: Boolean = true,
    click: () -> Unit,
) {
    val colors = UiTheme.colors.settingsColorScheme

    // When itemTint is null, all three colors end up white. When it is present, a state set with
    // no matching entry yields the white fallback rather than the default color.
    val defaultColor = theme.itemTint?.defaultColor ?: Color.White.toArgb()
    val enabledActiveColor = theme.itemTint?.getColorForState(
        intArrayOf(android.R.attr.state_enabled, android.R.attr.state_activated),
        Color.White.toArgb(),
    ) ?: defaultColor
    // A negative attribute means the state must be absent, so this picks the tint list's entry for
    // a disabled item.
    val disabledColor = theme.itemTint?.getColorForState(
        intArrayOf(-android.R.attr.state_enabled),
        Color.White.toArgb(),
    ) ?: defaultColor
    // The padding comes before background and size, so the rounded highlight covers the 48 dp
    // button while the 8 dp end gap stays outside it.
    IconButton(
        onClick = click,
        modifier = Modifier
            .padding(end = 8.dp)
            .background(
                color = if (isActive) colors.selectedColor else Color.Transparent,
                shape = RoundedCornerShape(14.dp),
            )
            .size(48.dp),
        enabled = enabled,
    ) {
        // With ignoreTint the icon keeps its own colors. Otherwise enabled is checked before
        // isActive, so enabled=false gives disabledColor even when the button is active.
        if (theme.ignoreTint) {
            Icon(painter = painterResource(id = iconResID), contentDescription = null, modifier = Modifier.padding(12.dp), tint = Color.Unspecified)
        } else {
            val color = if (enabled) {
                if (isActive) enabledActiveColor else defaultColor
            } else {
                disabledColor
            }
            Icon(
                painter = painterResource(id = iconResID),
                contentDescription = null,
                modifier = Modifier.padding(12.dp),
                tint = Color(color = color),
            )
        }
    }
}

@Composable
internal fun SettingsDivider() {
    val colors = UiTheme.colors.settingsColorScheme
    // The 1 dp line gets its color through the background modifier.
    Divider(
        modifier = Modifier
            .background(color = colors.dividerColor)
            .fillMaxWidth()
            .height(1.dp),
    )
}

@Composable
internal fun SettingsImageView(
    modifier: Modifier = Modifier,
    @DrawableRes iconResID: Int,
) {
    // The factory builds the ImageView once, and update runs after it and on recomposition, so a
    // new iconResID replaces the image without creating a new view.
    AndroidView(
        modifier = modifier,
        factory = { context -> createImageView(iconResID, context) },
        update = { imageView -> applyImageResource(iconResID, imageView) },
    )
}

@Composable
internal fun SettingsDrawableImageView(
    modifier: Modifier = Modifier,
    drawable: Drawable,
) {
    // Same factory/update split as SettingsImageView, but with a Drawable instead of a resource
    // id.
    AndroidView(
        modifier = modifier,
        factory = { context -> createDrawableImageView(drawable, context) },
        update = { imageView -> applyDrawable(drawable, imageView) },
    )
}

@Composable
internal fun SettingsPresetItem(
    preset: PresetData,
    settingsState: SettingsState,
    onClick: (PresetData) -> Unit,
) {
    val context = LocalContext.current
    // Without a theme the item renders nothing at all.
    val theme = settingsState.theme ?: return
    val colors = UiTheme.colors.settingsColorScheme
    val viewerSettings = settingsState.options
    // Any preset other than HORIZONTAL uses the vertical drawable. It may be null, and then only
    // the WebView fills the box.
    val drawableResId: Drawable? =
        if (preset == PresetData.HORIZONTAL) theme.horizontalDrawable else theme.verticalDrawable

    val textResId: Int =
        if (preset == PresetData.HORIZONTAL) R.string.pspdf__settings_menu_horizontal else R.string.pspdf__settings_menu_vertical

    // Selection is recomputed from the current options on every recomposition, so the three
    // animations below retarget whenever the options change.
    val isSelected = preset.matches(viewerSettings)

    // Each of the three animations runs 700 ms toward the selected or unselected value, so text
    // color, border color and border width change together.
    val txtColor = animateColorAsState(
        targetValue = if (isSelected) colors.selectedColor else colors.unselectedTextColor,
        animationSpec = tween(700),
        label = "",
    )

    val selectedColor = animateColorAsState(
        targetValue = if (isSelected) colors.selectedColor else colors.unselectedColor,
        animationSpec = tween(700),
        label = "",
    )

    // The width is an animated float taken from the theme; it is turned into the border width
    // together with the current density.
    val selectedBorderSize = animateFloatAsState(
        targetValue = if (isSelected) theme.selectedBorderWidth else theme.unselectedBorderWidth,
        animationSpec = tween(700),
        label = "",
    )

    val density = LocalDensity.current
    Column(
        modifier = Modifier.clickable { onClick(preset) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Box draws later children on top, so the WebView sits over the drawable, and the clip
        // keeps both inside the 12 dp corners.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(
                    width = S_2.b(selectedBorderSize.value, density),
                    color = selectedColor.value,
                    shape = RoundedCornerShape(12.dp),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            drawableResId?.let { s ->
                SettingsDrawableImageView(
                    drawable = s,
                )
            }
            SettingsPresetWebView(preset = preset, isSelected = isSelected, theme = theme)
        }
        Text(
            text = B_2.a(context, textResId),
            modifier = Modifier.padding(top = 8.dp),
            color = txtColor.value,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )

        // The radio button and the whole column pass the same preset to onClick, so tapping either
        // has the same effect.
        RadioButton(
            selected = isSelected,
            onClick = { onClick(preset) },
            modifier = Modifier.size(32.dp),
            colors = RadioButtonDefaults.colors(
                selectedColor = colors.selectedColor,
                unselectedColor = colors.unselectedTextColor,
            ),
        )
    }
}

@Composable
internal fun SettingsPresetWebView(
    preset: PresetData,
    isSelected: Boolean,
    theme: SettingsDialogStyle,
) {
    // Only VERTICAL picks the vertical animation, and every other preset gets the horizontal one.
    // This mirrors the check in SettingsPresetItem, which tests HORIZONTAL instead.
    val path = if (preset == PresetData.VERTICAL) theme.verticalAnimationUrl else theme.horizontalAnimationUrl
    // Unlike the image views, update here calls setupAssetWebView, which installs a new client and
    // loads the URL each time it runs.
    AndroidView(
        factory = { context ->
            createWebView(path, isSelected, context)
        },
        update = { webView ->
            setupAssetWebView(path, isSelected, webView)
        },
    )
}

@Composable
internal fun SettingsPresetSection(
    settingsState: SettingsState,
    click: (PresetData) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Vertical is shown first. The spacer after index 0 puts one 32 dp gap between the two
        // items and none after the last.
        listOf(PresetData.VERTICAL, PresetData.HORIZONTAL)
            .forEachIndexed { index, preset ->
                SettingsPresetItem(
                    preset = preset,
                    settingsState = settingsState,
                    onClick = { click(it) },
                )
                if (index == 0) Spacer(modifier = Modifier.width(32.dp))
            }
    }
}

@Composable
internal fun SettingsFieldWithSwitch(
    checked: Boolean,
    @StringRes titleRes: Int,
    padding: Dp,
    enabled: Boolean = true,
    onClick: (Boolean) -> Unit,
) {
    val colors = UiTheme.colors.settingsColorScheme
    // The medium device sans-serif face is looked up by name and built anew on each recomposition.
    val robotoMedium = FontFamily(
        Font(DeviceFontFamilyName("sans-serif-medium"), weight = FontWeight.Medium),
    )
    Row(
        modifier = Modifier.padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) lets the title take all the width left over, which pushes the switch to the
        // end of the row.
        Text(
            text = B_2.a(LocalContext.current, titleRes),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = padding),
            color = colors.titleTextColor,
            fontSize = 16.sp,
            fontFamily = robotoMedium,
        )
        // Only the checked thumb color is overridden; the other switch colors keep their defaults.
        Switch(
            checked = checked,
            onCheckedChange = { onClick(it) },
            modifier = Modifier.height(28.dp),
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.selectedColor,
            ),
        )
    }
}

@SuppressLint("SetJavaScriptEnabled")
private fun setupAssetWebView(animationUrl: String, isSelected: Boolean, webView: WebView) {
    // Requests whose path starts with /assets/ are answered from the app's bundled assets once
    // SettingsWebViewClient passes them to this loader.
    val assetLoader = WebViewAssetLoader.Builder().addPathHandler(
        "/assets/",
        WebViewAssetLoader.AssetsPathHandler(webView.context),
    ).build()
    // JavaScript runs only for the selected preset. With isSelected=false the view is hidden here
    // and the client never shows it, so only the drawable underneath stays visible.
    webView.settings.javaScriptEnabled = isSelected
    // The view is hidden before loading so a page still in progress is not shown.
    // SettingsWebViewClient.onPageFinished makes it visible again only when the preset is
    // selected.
    webView.visibility = View.INVISIBLE
    webView.webViewClient = SettingsWebViewClient(isSelected, webView, assetLoader)
    webView.loadUrl(animationUrl)
}

@SuppressLint("SetJavaScriptEnabled")
private fun createWebView(
    animationUrl: String,
    isSelected: Boolean,
    context: Context,
): WebView = WebView(context).apply {
    // Filling the parent makes the WebView cover the whole 64 dp preset box.
    layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
    )
    settings.javaScriptEnabled = isSelected
    // Disable file and content access.
    settings.allowFileAccessFromFileURLs = false
    settings.allowUniversalAccessFromFileURLs = false
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    // No client is installed here. setupAssetWebView runs as update right after factory, so it
    // sets visibility and the asset-loading client and loads the URL again.
    loadUrl(animationUrl)
}

/**
 * The factory/update pair for SettingsImageView sets the same resource in both steps, so creation
 * and recomposition show the same image.
 */
private fun createImageView(@DrawableRes resId: Int, context: Context): ImageView = ImageView(context).apply {
    setImageResource(resId)
}

private fun applyImageResource(@DrawableRes resId: Int, imageView: ImageView) {
    imageView.setImageResource(resId)
}

/**
 * The factory/update pair for SettingsDrawableImageView sets the same Drawable in both steps.
 */
private fun createDrawableImageView(drawable: Drawable, context: Context): ImageView = ImageView(context).apply {
    setImageDrawable(drawable)
}

private fun applyDrawable(drawable: Drawable, imageView: ImageView) {
    imageView.setImageDrawable(drawable)
}
