/*
 * Reads the outline view's colors and drawable resource IDs from the context's theme once, in the
 * constructor, and keeps them as read-only fields grouped into bookmarks, annotations, navigation
 * tab and document info sections. Every field is filled from one TypedArray, and each read passes
 * a fallback that is used when the theme leaves that attribute unset. Values are copied out at
 * construction, so a later theme change is only picked up by a new instance. Fields marked
 * @JvmField appear to Java as plain public fields, the others go through generated getters, and
 * the private ones are readable only inside this class.
 */
package com.pspdfkit.internal.configuration.theming

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.pspdfkit.R

/**
 * Needs a themed Context, because attribute lookups go through context.theme and resource
 * fallbacks through the same context.
 */
class OutlineViewStyle(context: Context) {

    /**
     * Packed ARGB color, not a resource ID; it is white when the theme sets none.
     */
    @JvmField
    @ColorInt
    val backgroundColor: Int

    /**
     * Resource ID of the list item selector, or 0 when the theme sets none, so callers must treat
     * 0 as "no selector" rather than pass it to a resource lookup.
     */
    @JvmField
    @DrawableRes
    val listItemSelectorRes: Int

    @JvmField
    @ColorInt
    val defaultTextColor: Int

    // region Bookmarks View
    @JvmField
    @ColorInt
    val bookmarksBarBackgroundColor: Int

    @JvmField
    @ColorInt
    val bookmarksBarIconColor: Int

    /**
     * Defaults to pspdf__color, the same fallback used for the selected navigation tab icon and
     * the document info FAB background.
     */
    @JvmField
    @ColorInt
    val bookmarksCurrentPageColor: Int

    @JvmField
    @DrawableRes
    val bookmarksAddIcon: Int

    @JvmField
    @DrawableRes
    val bookmarksEditIcon: Int

    @JvmField
    @DrawableRes
    val bookmarksDoneIcon: Int

    @JvmField
    @ColorInt
    val bookmarksGroupIndicatorIconColor: Int

    @JvmField
    @DrawableRes
    val bookmarksDeleteIcon: Int

    @JvmField
    @ColorInt
    val bookmarksDeleteIconColor: Int

    @JvmField
    @ColorInt
    val bookmarksDeleteBackgroundColor: Int

    @JvmField
    @DrawableRes
    val bookmarksDragHandleIcon: Int

    @JvmField
    @ColorInt
    val bookmarksDragHandleIconColor: Int
    // endregion

    // region Annotations View
    @ColorInt
    val annotationsBarBackgroundColor: Int

    @ColorInt
    val annotationsBarIconColor: Int

    @DrawableRes
    val annotationsEditIcon: Int

    @DrawableRes
    val annotationsDoneIcon: Int

    @DrawableRes
    val annotationsDeleteIcon: Int

    /**
     * Private, so it is read only inside this class; its default is black, unlike the white
     * default of bookmarksDeleteIconColor.
     */
    @ColorInt
    private val annotationsDeleteIconColor: Int

    @DrawableRes
    val annotationsDragHandleIcon: Int

    @ColorInt
    val annotationsDragHandleIconColor: Int
    // endregion

    // region Navigation Tab
    @JvmField
    @DrawableRes
    val navigationTabOutlineIcon: Int

    @JvmField
    @DrawableRes
    val navigationTabBookmarksIcon: Int

    @JvmField
    @DrawableRes
    val navigationTabAnnotationsIcon: Int

    @JvmField
    @DrawableRes
    val navigationTabEmbeddedFilesIcon: Int

    @JvmField
    @DrawableRes
    val navigationTabDocumentInfoIcon: Int

    /**
     * Unselected tab icons default to gray, while selected ones default to pspdf__color, so an
     * un-themed view still shows which tab is active.
     */
    @JvmField
    @ColorInt
    val navigationTabIconsColor: Int

    @JvmField
    @ColorInt
    val navigationTabIconsColorSelected: Int

    @JvmField
    @ColorInt
    val navigationTabBackgroundColor: Int
    // endregion

    // region Document Info View
    @ColorInt
    private val documentInfoGroupTitleTextColor: Int

    @ColorInt
    private val documentInfoItemTitleTextColor: Int

    @ColorInt
    private val documentInfoItemValueTextColor: Int

    @ColorInt
    private val documentInfoItemValueHintTextColor: Int

    @ColorInt
    private val documentInfoGroupIconColor: Int

    @DrawableRes
    val documentInfoContentIcon: Int

    @DrawableRes
    val documentInfoChangesIcon: Int

    @DrawableRes
    val documentInfoSizeIcon: Int

    @ColorInt
    private val documentInfoFabBackgroundColor: Int

    @ColorInt
    private val documentInfoFabIconColor: Int

    @DrawableRes
    val documentInfoFabEditIcon: Int

    @DrawableRes
    val documentInfoFabDoneIcon: Int
    // endregion

    init {
        // With a null AttributeSet, no XML attributes apply. Values come from the style named by
        // the theme's pspdf__outlineViewStyle attribute, and PSPDFKit_OutlineView is used only
        // when the theme doesn't define that attribute. Attributes that neither source sets leave
        // their index empty, and that is when the per-call fallbacks below take effect.
        val outlineViewAttributes = context.theme.obtainStyledAttributes(
            null,
            R.styleable.pspdf__OutlineView,
            R.attr.pspdf__outlineViewStyle,
            R.style.PSPDFKit_OutlineView
        )
        // The fallback color is resolved through ContextCompat on every call, even when the theme
        // supplies the attribute, so each referenced color resource must exist or construction
        // throws.
        backgroundColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__backgroundColor,
            ContextCompat.getColor(context, R.color.pspdf__color_white)
        )
        // getResourceId returns the ID of the referenced resource, not a loaded drawable, so the
        // theme must point this attribute at a selector resource.
        listItemSelectorRes = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__listItemSelector, 0)
        defaultTextColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__defaultTextColor,
            ContextCompat.getColor(context, R.color.pspdf__color_black)
        )
        // region Bookmarks View
        bookmarksBarBackgroundColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__bookmarksBarBackgroundColor,
            ContextCompat.getColor(context, R.color.pspdf__color_white)
        )
        bookmarksBarIconColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__bookmarksBarIconColor,
            ContextCompat.getColor(context, R.color.pspdf__color_black)
        )
        bookmarksCurrentPageColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__bookmarksCurrentPageColor,
            ContextCompat.getColor(context, R.color.pspdf__color)
        )
        // Icon reads fall back to built-in drawables instead of 0. The edit, done, delete and drag
        // handle defaults are shared with the annotations section, so un-themed bookmarks and
        // annotations lists show the same icons.
        bookmarksAddIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__bookmarksAddIcon, R.drawable.pspdf__ic_add)
        bookmarksEditIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__bookmarksEditIcon, R.drawable.pspdf__ic_edit)
        bookmarksDoneIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__bookmarksDoneIcon, R.drawable.pspdf__ic_done)
        bookmarksGroupIndicatorIconColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__bookmarksGroupIndicatorIconColor,
            ContextCompat.getColor(context, R.color.pspdf__color_black)
        )
        bookmarksDeleteIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__bookmarksDeleteIcon, R.drawable.pspdf__ic_delete)
        // Framework color constants rather than resources, so these two defaults don't vary with
        // resource qualifiers. With no theme override, the bookmarks delete icon is white on red.
        bookmarksDeleteIconColor = outlineViewAttributes.getColor(R.styleable.pspdf__OutlineView_pspdf__bookmarksDeleteIconColor, Color.WHITE)
        bookmarksDeleteBackgroundColor = outlineViewAttributes.getColor(R.styleable.pspdf__OutlineView_pspdf__bookmarksDeleteBackgroundColor, Color.RED)
        bookmarksDragHandleIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__bookmarksDragHandleIcon, R.drawable.pspdf__ic_drag_handle)
        bookmarksDragHandleIconColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__bookmarksDragHandleIconColor,
            ContextCompat.getColor(context, R.color.pspdf__color_black)
        )
        // endregion

        // region Annotations View
        annotationsBarBackgroundColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__annotationsBarBackgroundColor,
            ContextCompat.getColor(context, R.color.pspdf__color_white)
        )
        annotationsBarIconColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__annotationsBarIconColor,
            ContextCompat.getColor(context, R.color.pspdf__color_black)
        )
        annotationsEditIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__annotationsEditIcon, R.drawable.pspdf__ic_edit)
        annotationsDoneIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__annotationsDoneIcon, R.drawable.pspdf__ic_done)
        annotationsDeleteIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__annotationsDeleteIcon, R.drawable.pspdf__ic_delete)
        // Black default, whereas the bookmarks delete icon defaults to white.
        annotationsDeleteIconColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__annotationsDeleteIconColor,
            ContextCompat.getColor(context, R.color.pspdf__color_black)
        )
        annotationsDragHandleIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__annotationsDragHandleIcon, R.drawable.pspdf__ic_drag_handle)
        annotationsDragHandleIconColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__annotationsDragHandleIconColor,
            ContextCompat.getColor(context, R.color.pspdf__color_black)
        )
        // endregion

        // region Navigation Tab
        navigationTabOutlineIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__navigationTabOutlineIcon, R.drawable.pspdf__ic_outline_view_outline)
        navigationTabBookmarksIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__navigationTabBookmarksIcon, R.drawable.pspdf__ic_outline_view_bookmarks)
        navigationTabAnnotationsIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__navigationTabAnnotationsIcon, R.drawable.pspdf__ic_outline_view_annotations)
        // The embedded files tab falls back to pspdf__file_icon_paperclip rather than one of the
        // pspdf__ic_outline_view_* drawables used by the other tabs.
        navigationTabEmbeddedFilesIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__navigationTabEmbeddedFilesIcon, R.drawable.pspdf__file_icon_paperclip)
        navigationTabDocumentInfoIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__navigationTabDocumentInfoIcon, R.drawable.pspdf__ic_outline_view_information)
        navigationTabIconsColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__navigationTabIconsColor,
            ContextCompat.getColor(context, R.color.pspdf__color_gray)
        )
        navigationTabIconsColorSelected = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__navigationTabIconsColorSelected,
            ContextCompat.getColor(context, R.color.pspdf__color)
        )
        navigationTabBackgroundColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__navigationTabBackgroundColor,
            ContextCompat.getColor(context, R.color.pspdf__color_white)
        )
        // endregion

        documentInfoGroupTitleTextColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__documentInfoGroupTitleTextColor,
            ContextCompat.getColor(context, R.color.pspdf__document_info_group_title_text_color)
        )
        documentInfoItemTitleTextColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__documentInfoItemTitleTextColor,
            ContextCompat.getColor(context, R.color.pspdf__document_info_item_title_text_color)
        )
        documentInfoItemValueTextColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__documentInfoItemValueTextColor,
            ContextCompat.getColor(context, R.color.pspdf__document_info_item_value_text_color)
        )
        documentInfoItemValueHintTextColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__documentInfoItemValueHintTextColor,
            ContextCompat.getColor(context, R.color.pspdf__document_info_item_value_hint_text_color)
        )
        documentInfoGroupIconColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__documentInfoGroupIconColor,
            ContextCompat.getColor(context, R.color.pspdf__color_gray)
        )
        // Falls back to pspdf__ic_outline, not the navigation tab's
        // pspdf__ic_outline_view_outline.
        documentInfoContentIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__documentInfoContentIcon, R.drawable.pspdf__ic_outline)
        documentInfoChangesIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__documentInfoChangesIcon, R.drawable.pspdf__ic_info)
        documentInfoSizeIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__documentInfoSizeIcon, R.drawable.pspdf__ic_size)
        documentInfoFabBackgroundColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__documentInfoFabBackgroundColor,
            ContextCompat.getColor(context, R.color.pspdf__color)
        )
        documentInfoFabIconColor = outlineViewAttributes.getColor(
            R.styleable.pspdf__OutlineView_pspdf__documentInfoFabIconColor,
            ContextCompat.getColor(context, R.color.pspdf__color_white)
        )
        documentInfoFabEditIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__documentInfoFabEditIcon, R.drawable.pspdf__ic_edit)
        documentInfoFabDoneIcon = outlineViewAttributes.getResourceId(R.styleable.pspdf__OutlineView_pspdf__documentInfoFabDoneIcon, R.drawable.pspdf__ic_done)

        // Returns the TypedArray to the system for reuse. It must stay after the last read,
        // because reading from a recycled TypedArray throws.
        outlineViewAttributes.recycle()
    }
}
