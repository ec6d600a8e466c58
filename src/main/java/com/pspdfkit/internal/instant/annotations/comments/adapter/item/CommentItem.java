/*
 * Adapts one server comment into a read-only note editor entry tied to the annotation it belongs
 * to. Text, author and ID come from the comment, while type, colour and icon come from the root
 * annotation, so every comment in a thread shares the root's look. Every editing, selection and
 * draft flag answers false, and the setters for content and editability do nothing; only the
 * contextual menu set can change after construction.
 */
package com.pspdfkit.internal.instant.annotations.comments.adapter.item;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;
import com.pspdfkit.internal.annotations.note.mvp.item.NoteEditorItem;
import com.pspdfkit.internal.instant.annotations.comments.InstantComment;
import com.pspdfkit.internal.utilities.Preconditions;

import java.text.DateFormat;
import java.util.EnumSet;
import java.util.Set;

/**
 * A MVP item for displaying an Instant comment.
 */
public class CommentItem implements NoteEditorItem {

    @NonNull private final InstantComment  comment;
    @NonNull private final Annotation      rootAnnotation;
    /**
     * Starts empty and is only filled through setContextualMenuItems; it stays the same EnumSet
     * instance for the item's whole life.
     */
    @NonNull private final Set<com.pspdfkit.internal.annotations.note.mvp.NoteEditorContract.ContextualMenuItem> contextualMenuItems =
            EnumSet.noneOf(com.pspdfkit.internal.annotations.note.mvp.NoteEditorContract.ContextualMenuItem.class);
    @NonNull private final String      formattedDate;

    public CommentItem(@NonNull final InstantComment comment,
                       @NonNull final Annotation rootAnnotation) {
        Preconditions.checkArgumentNotNull(comment, "comment");
        Preconditions.checkArgumentNotNull(rootAnnotation, "rootAnnotation");
        this.comment = comment;
        this.rootAnnotation = rootAnnotation;
        // Formatted once here with the default locale at construction time, using medium date and
        // short time, so getFormattedDate returns the same string on every call.
        this.formattedDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(comment.getCreatedAt());
    }

    @Override
    public boolean isContentEditable() {
        return false;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public boolean canSave() {
        return false;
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
        return comment.getContent();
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
        // Derives a numeric ID from the server string ID as its int hash widened to long, so equal
        // IDs always give equal values; for example the ID "a" yields 97.
        return comment.getId().hashCode();
    }

    @Override
    public boolean isDraft() {
        return false;
    }

    @Nullable
    @Override
    public String getIconName() {
        // Only note annotations carry an icon name; any other root annotation type yields null.
        return (rootAnnotation instanceof NoteAnnotation) ? ((NoteAnnotation) rootAnnotation).getIconName() : null;
    }

    @Nullable @Override
    public String getAuthorName() {
        return comment.getAuthorName();
    }

    @Override
    public boolean isPlaceholder() {
        return false;
    }

    @Override
    @NonNull
    public String getFormattedDate() {
        return formattedDate;
    }

    @Nullable @Override
    public AnnotationReviewSummary getReviewSummary() {
        return null;
    }

    @Override
    public void setContent(@Nullable String subtitle) {
        // Setting the content is not supported for comments.
    }

    @Override
    public void setEditable(boolean editable) {
        // Not supported for comments.
    }

    @Override
    public void setContextualMenuItems(@NonNull Set<com.pspdfkit.internal.annotations.note.mvp.NoteEditorContract.ContextualMenuItem> contextualMenuItems) {
        Preconditions.checkArgumentNotNull((Object) contextualMenuItems, "contextualMenuItems");
        // Clearing before adding replaces the whole selection instead of merging with the previous
        // one, and the elements are copied, so later changes to the caller's set don't leak in.
        this.contextualMenuItems.clear();
        this.contextualMenuItems.addAll(contextualMenuItems);
    }

    @NonNull
    @Override
    public Set<com.pspdfkit.internal.annotations.note.mvp.NoteEditorContract.ContextualMenuItem> getContextualMenuItems() {
        // Returns a copy so callers can't alter the stored set; because the field is always an
        // EnumSet, copying works even when it is empty.
        return EnumSet.copyOf(contextualMenuItems);
    }

    /**
     * @return The Instant comment associated with this item.
     */
    @NonNull
    public InstantComment getComment() {
        return comment;
    }
}
