package com.pspdfkit.internal.annotations.shapedetector;

import androidx.annotation.NonNull;

/**
 * A class to hold a match between a paint stroke and a {@link ShapeTemplate}.
 */
public final class ShapeMatch {

    /** The template matching the stroke. */
    @NonNull
    private final ShapeTemplate template;

    /** The error score for the match. */
    private final int score;

    /** Internal initializer to create a match from a template identifier. */
    ShapeMatch(@NonNull String templateIdentifier, int score) {
        // An unknown identifier resolves to NO_TEMPLATE instead of throwing, so a match always
        // holds a non-null template even when the identifier matches no template.
        this(ShapeTemplate.fromIdentifier(templateIdentifier), score);
    }

    /** Internal initializer to create a match from a registered template. */
    ShapeMatch(@NonNull ShapeTemplate template, int score) {
        this.template = template;
        // The score is stored as given, with no range check, so any int the caller supplies,
        // including negative values, is kept unchanged.
        this.score = score;
    }

    /** Returns the match score of the instance. */
    public int getScore() {
        return score;
    }

    /** Returns the template the instance is for. */
    @NonNull
    public ShapeTemplate getTemplate() {
        return template;
    }
}
