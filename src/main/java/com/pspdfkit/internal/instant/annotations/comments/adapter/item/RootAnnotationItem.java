/*
 * Models the editable entry for the root annotation of a comment thread in the note editor. The
 * icon, author and numeric ID are fixed at construction, while the text starts null and lives only
 * in this item, written by setContent and read back by getContent. It reports itself as an
 * editable, saveable draft, and its type and colour are read from the root annotation on each
 * call.
 */
package com.pspdfkit.internal.instant.annotations.comments.adapter.item;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;
import com.pspdfkit.internal.annotations.note.mvp.item.NoteEditorItem;
import com.pspdfkit.internal.utilities.Preconditions;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public class RootAnnotationItem implements NoteEditorItem {

    @NonNull private final String   iconName;
    @NonNull private final String   authorName;
    /**
     * Caller-chosen identifier, expected to be at least 1, returned unchanged by getId.
     */
    private final long id;
    /**
     * Null until setContent is called; apart from the menu set, this is the only state that
     * changes after construction.
     */
    @Nullable private String      subtitle;
    @NonNull private final Set<com.pspdfkit.internal.annotations.note.mvp.NoteEditorContract.ContextualMenuItem> contextualMenuItems;
    @NonNull private final Annotation rootAnnotation;

    public RootAnnotationItem(@NonNull String iconName,
                              @NonNull Annotation rootAnnotation,
                              @NonNull String authorName,
                              @IntRange(from = 1L) long id) {
        Preconditions.checkArgumentNotNull((Object) iconName, "iconName");
        Preconditions.checkArgumentNotNull(rootAnnotation, "rootAnnotation");
        Preconditions.checkArgumentNotNull((Object) authorName, "authorName");
        this.iconName = iconName;
        this.rootAnnotation = rootAnnotation;
        this.authorName = authorName;
        this.id = id;
        this.contextualMenuItems = EnumSet.noneOf(com.pspdfkit.internal.annotations.note.mvp.NoteEditorContract.ContextualMenuItem.class);
    }

    @Override
    public boolean isContentEditable() {
        return true;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public boolean canSave() {
        return true;
    }

    @NonNull @Override
    public AnnotationType getAnnotationType() {
        return rootAnnotation.getType();
    }

    @Override
    public boolean isHighlighted() {
        return false;
    }

    @Nullable @Override
    public String getContent() {
        // Reads the locally held text rather than anything from the root annotation, so it returns
        // null until setContent has been called.
        return subtitle;
    }

    @Nullable @Override
    public Annotation getAnnotation() {
        return rootAnnotation;
    }

    @Override
    public int getColor() {
        return rootAnnotation.getColor();
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isDraft() {
        // Always a draft, which sets this item apart from CommentItem, whose isDraft returns
        // false.
        return true;
    }

    @NonNull @Override
    public String getIconName() {
        return iconName;
    }

    @NonNull @Override
    public String getAuthorName() {
        return authorName;
    }

    @Override
    public boolean isPlaceholder() {
        return false;
    }

    @Nullable @Override
    public String getFormattedDate() {
        // Shows the current time.
        Date date = new Date();
        // A fresh date is formatted on every call with medium date and short time, so two calls a
        // minute apart return different strings.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    @Nullable @Override
    public AnnotationReviewSummary getReviewSummary() {
        return null;
    }

    @Override
    public void setContent(@Nullable String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void setEditable(boolean editable) {
        // Not supported for this item.
    }

    @Override
    public void setContextualMenuItems(@NonNull Set<com.pspdfkit.internal.annotations.note.mvp.NoteEditorContract.ContextualMenuItem> contextualMenuItems) {
        // Clearing first makes this a replace rather than a merge; the given set's elements are
        // copied, so later changes to it don't affect this item.
        this.contextualMenuItems.clear();
        this.contextualMenuItems.addAll(contextualMenuItems);
    }

    @Override
    @NonNull
    public Set<com.pspdfkit.internal.annotations.note.mvp.NoteEditorContract.ContextualMenuItem> getContextualMenuItems() {
        // Hands out a copy so the stored set only changes through the setter.
        return EnumSet.copyOf(contextualMenuItems);
    }
}
