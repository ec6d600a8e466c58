package com.pspdfkit.internal.instant.annotations.comments;

import androidx.annotation.NonNull;

import com.pspdfkit.instant.internal.jni.NativeComment;
import com.pspdfkit.internal.utilities.Preconditions;

import java.util.Date;

/**
 * Represents a PSPDFKit Instant server comment.
 */
public class InstantComment {

    @NonNull private final String      id;
    @NonNull private final String      authorName;
    @NonNull private final String      content;
    @NonNull private final Date        createdAt;
    @NonNull private final Date        updatedAt;

    /**
     * Copies each value from the native comment once; every getter returns the stored value
     * without querying the native object again.
     */
    public InstantComment(@NonNull NativeComment nativeComment) {
        Preconditions.checkArgumentNotNull(nativeComment, "nativeComment");
        // CommentItem hashes this server ID to build its list item ID.
        this.id = nativeComment.getId();
        this.authorName = nativeComment.getAuthorName();
        this.content = nativeComment.getContent();
        this.createdAt = nativeComment.getCreatedAt();
        this.updatedAt = nativeComment.getUpdatedAt();
    }

    /**
     * @return The name of the comment author.
     */
    @NonNull
    public String getAuthorName() {
        return authorName;
    }

    /**
     * @return The PSPDFKit server comment ID.
     */
    @NonNull
    public String getId() {
        return id;
    }
    /**
     * @return The date this comment was created on.
     */
    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * @return The content of this comment in plain text.
     */
    @NonNull
    public String getContent() {
        return content;
    }
}
