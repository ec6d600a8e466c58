/*
 * Shows a document's embedded files as a Compose list, each row giving the file name and a size
 * line, with a click callback per file. EmbeddedFilesComposable reads the files and theme from
 * EmbeddedFilesState and draws a padded box in the theme's background colour. A non-empty list is
 * handed to addFileItems, which builds one row per file through EmbeddedFileItem, with the size
 * text coming from formatFileSize. Without a theme configuration nothing is drawn at all.
 */
@file:SuppressLint("UsingMaterialAndMaterial3Libraries")

package com.pspdfkit.internal.views.outline.embed

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextStyle
import com.pspdfkit.R
import com.pspdfkit.document.files.EmbeddedFile

/**
 * Public entry point that hands the whole job to the private helper, so callers outside this file
 * get the same unknown-size handling as the list rows.
 */
fun formatFileSize(context: Context, fileSize: Long): String {
    return formatFileSizeOrUnknown(context, fileSize)
}

private fun formatFileSizeOrUnknown(context: Context, fileSize: Long): String {
    // An unavailable file size is reported as -1.
    if (fileSize.toInt() == -1) {
        // A missing size gets a localized string resource in place of a number, so the row still
        // shows a subtitle.
        return context.getString(R.string.pspdf__page_binding_unknown)
    }
    // Known sizes get the platform's short, locale-aware byte formatting, with units chosen from
    // the value.
    return Formatter.formatShortFileSize(context, fileSize)
}

@Composable
fun EmbeddedFilesComposable(
    state: EmbeddedFilesState,
    onFileClick: (EmbeddedFile) -> Unit,
    modifier: Modifier
) {
    val context = LocalContext.current
    val files = state.embeddedFiles
    // A null theme ends composition here, before the Box, so not even the empty-files message
    // appears.
    val themeConfiguration = state.themeConfiguration ?: return
    Box(
            modifier =
                    modifier
                            .padding(
                                    start = dimensionResource(R.dimen.pspdf__embedded_padding),
                                    end = dimensionResource(R.dimen.pspdf__embedded_padding)
                            )
                            .background(Color(themeConfiguration.backgroundColor))
    ) {
        // A null list and an empty list both lead to the centered empty-state text.
        if (files != null && files.isNotEmpty()) {
            LazyColumn { addFileItems(files, context, onFileClick, this) }
        } else {
            Text(
                    text = context.getString(R.string.pspdf__embedded_files_empty),
                    modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}

private fun addFileItems(
    files: List<EmbeddedFile>,
    context: Context,
    onFileClick: (EmbeddedFile) -> Unit,
    scope: LazyListScope
) {
    // Rows are built by index, and each row's click lambda captures that row's own file, so a tap
    // reports the file that was tapped.
    scope.items(files.size) { fileIndex ->
        val file = files[fileIndex]
        val title = file.fileName
        val subtitle =
            context.getString(R.string.pspdf__size) +
                ": " +
                formatFileSize(context, file.fileSize)
        EmbeddedFileItem(
            title,
            subtitle,
            Modifier
                .fillMaxWidth()
                .clickable { onFileClick(file) }
        )
        // Every row is followed by a divider, the last one included.
        Divider()
    }
}

/**
 * Both lines use fixed black text, with the size at 40% alpha, and ignore the theme configuration.
 */
@Composable
fun EmbeddedFileItem(name: String, size: String, modifier: Modifier) {
    Box(modifier = modifier) {
        Column(
                modifier =
                        Modifier.padding(
                                top = dimensionResource(R.dimen.pspdf__embedded_item_padding),
                                bottom = dimensionResource(R.dimen.pspdf__embedded_item_padding)
                        )
        ) {
            Text(
                    text = name,
                    style = TextStyle(color = Color.Black),
            )

            Text(
                    text = size,
                    style = TextStyle(color = Color.Black.copy(alpha = 0.4f)),
            )
        }
    }
}
