/*
 * Turns a DocumentModel's metadata, page binding, page count and source size into three
 * DocumentInfoGroup sections, returned in the order content, changes, size. Missing text metadata
 * becomes an empty string, dates are rendered by formatDate in the first locale of the resources'
 * configuration, and keywords are joined into one string. The groups are built anew on each call
 * and hold display strings, so later changes to the model show up only when this runs again.
 */
package com.pspdfkit.internal.documentinfo

import android.content.Context
import android.text.format.Formatter
import androidx.core.os.ConfigurationCompat
import com.pspdfkit.R
import com.pspdfkit.internal.model.DocumentModel
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoGroup
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoItem
import com.pspdfkit.internal.ui.documentinfo.PageBindingItem
import com.pspdfkit.internal.utilities.DocumentSourceUtils
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Creates Document Info sections for a given [DocumentModel].
 */
internal fun createDocumentInfoSections(
    context: Context,
    pdfDocument: DocumentModel
): List<DocumentInfoGroup> {
    // The content group's text items are built with the final flag set to true, whereas every item
    // in the changes and size groups passes false; a null title, author or subject becomes an
    // empty string.
    val contentSectionItems: List<DocumentInfoItem> = buildList {
        add(
            DocumentInfoItem(
                DocumentInfoItem.ItemType.TITLE,
                context.getString(R.string.pspdf__document_info_title),
                pdfDocument.pdfMetadata.title ?: "",
                true
            )
        )
        add(
            DocumentInfoItem(
                DocumentInfoItem.ItemType.AUTHOR,
                context.getString(R.string.pspdf__document_info_author),
                pdfDocument.pdfMetadata.author ?: "",
                true
            )
        )
        add(
            DocumentInfoItem(
                DocumentInfoItem.ItemType.SUBJECT,
                context.getString(R.string.pspdf__document_info_subject),
                pdfDocument.pdfMetadata.subject ?: "",
                true
            )
        )
        // The page binding item is built from the model's page binding rather than from a stored
        // string; hasNoItemValues compares its label against the unknown-binding text.
        add(PageBindingItem(context, pdfDocument.pageBinding))

        run {
            val keywordsBuilder = StringBuilder()
            val keywords = pdfDocument.pdfMetadata.keywords ?: emptyList()
            // Separators go only between entries: keywords a, b, c give "a, b, c", a single
            // keyword gives just itself, and a null or empty list gives an empty string, which
            // hasNoItemValues treats as no value.
            for (i in keywords.indices) {
                keywordsBuilder.append(keywords[i])
                if (i < keywords.size - 1) {
                    keywordsBuilder.append(", ")
                }
            }
            val keywordsString = keywordsBuilder.toString()
            add(
                DocumentInfoItem(
                    DocumentInfoItem.ItemType.KEYWORDS,
                    context.getString(R.string.pspdf__document_info_keywords),
                    keywordsString,
                    true
                )
            )
        }
    }
    val contentSection = DocumentInfoGroup(
        DocumentInfoGroup.GroupType.CONTENT,
        context.getString(R.string.pspdf__document_info_content),
        R.drawable.pspdf__ic_outline,
        contentSectionItems
    )

    // Both dates go through formatDate, so a missing date shows as an empty string.
    val changesSectionItems: List<DocumentInfoItem> = buildList {
        add(
            DocumentInfoItem(
                DocumentInfoItem.ItemType.CREATION_DATE,
                context.getString(R.string.pspdf__document_info_creation_date),
                formatDate(context, pdfDocument.pdfMetadata.creationDate),
                false
            )
        )
        add(
            DocumentInfoItem(
                DocumentInfoItem.ItemType.MODIFICATION_DATE,
                context.getString(R.string.pspdf__document_info_mod_date),
                formatDate(context, pdfDocument.pdfMetadata.modificationDate),
                false
            )
        )
        add(
            DocumentInfoItem(
                DocumentInfoItem.ItemType.CREATOR,
                context.getString(R.string.pspdf__document_info_content_creator),
                pdfDocument.pdfMetadata.creator ?: "",
                false
            )
        )
        add(
            DocumentInfoItem(
                DocumentInfoItem.ItemType.PRODUCER,
                context.getString(R.string.pspdf__document_info_producer),
                pdfDocument.pdfMetadata.producer ?: "",
                false
            )
        )
    }

    val changesSection = DocumentInfoGroup(
        DocumentInfoGroup.GroupType.CHANGES,
        context.getString(R.string.pspdf__document_info_changes),
        R.drawable.pspdf__ic_info,
        changesSectionItems
    )

    val sizeSectionItems: List<DocumentInfoItem> = buildList {
        add(
            DocumentInfoItem(
                DocumentInfoItem.ItemType.NUMBER_OF_PAGES,
                context.getString(R.string.pspdf__document_info_number_pf_pages),
                pdfDocument.pageCount.toString(),
                false
            )
        )

        // The byte count is passed to Formatter.formatFileSize, which turns it into a short
        // human-readable size string for the context's locale.
        val fileSizeInBytes = DocumentSourceUtils.getFileSize(pdfDocument.documentSource)

        add(
            DocumentInfoItem(
                DocumentInfoItem.ItemType.FILE_SIZE,
                context.getString(R.string.pspdf__document_info_file_size),
                Formatter.formatFileSize(context, fileSizeInBytes) ?: "",
                false
            )
        )
    }

    val sizeSection = DocumentInfoGroup(
        DocumentInfoGroup.GroupType.SIZE,
        context.getString(R.string.pspdf__size),
        R.drawable.pspdf__ic_size,
        sizeSectionItems
    )

    // Callers receive the groups in this fixed order.
    return buildList {
        add(contentSection)
        add(changesSection)
        add(sizeSection)
    }
}

/**
 * Returns an empty string when the date is null or the configuration has no locale; otherwise
 * formats with the first configured locale.
 */
private fun formatDate(context: Context, date: Date?): String {
    var dateString = ""
    if (date != null) {
        val configurationLocale = ConfigurationCompat.getLocales(context.resources.configuration).get(0)
        if (configurationLocale != null) {
            val dateFormat = getDateTimeFormat(configurationLocale)
            if (dateFormat != null) {
                dateString = dateFormat.format(date) ?: ""
            }
        }
    }
    return dateString
}

/**
 * Uses a long date style with a short time style, so the date is written out in full while the
 * time shows only hours and minutes, formatted for the given locale.
 */
private fun getDateTimeFormat(locale: Locale): DateFormat {
    return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale)
}
