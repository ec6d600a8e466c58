package com.pspdfkit.internal.annotations.shapedetector;

import androidx.annotation.NonNull;

/** An enum to represent shape annotation templates. */
public enum ShapeTemplate {

    /** A rectangle. */
    RECTANGLE("PSPDFShapeTemplateIdentifierRectangle"),

    /** A circle or oval. */
    CIRCLE("PSPDFShapeTemplateIdentifierCircle"),

    /** A straight line. */
    LINE("PSPDFShapeTemplateIdentifierLine"),

    /** A straight line with an arrow on the start. */
    LINE_ARROW_START("PSPDFShapeTemplateIdentifierLineArrowStart"),

    /** A straight line with an arrow on the end. */
    LINE_ARROW_END("PSPDFShapeTemplateIdentifierLineArrowEnd"),

    /** A curved line. */
    CURVE("PSPDFShapeTemplateIdentifierCurve"),

    /**
     * A template representing no match. This can either mean that there was no action detected for some sequence of
     * points, or that there is no template to be matched or drawn.
     */
    NO_TEMPLATE("");

    /** The identifier for the template. */
    @NonNull
    private final String identifier;

    /** Initializes an instance of ShapeTemplate for the provided identifier. */
    ShapeTemplate(@NonNull String identifier) {
        this.identifier = identifier;
    }

    /**
     * Initialize an instance of ShapeTemplate for the provided template identifier.
     *
     * @param templateIdentifier The identifier of the template.
     * @return The matching {@link ShapeTemplate}, or {@link #NO_TEMPLATE} if no template has this identifier.
     */
    @NonNull
    public static ShapeTemplate fromIdentifier(@NonNull String templateIdentifier) {
        // Check with all known standard identifiers.
        for (final ShapeTemplate shapeTemplate : values()) {
            // Identifiers are compared case-sensitively, in declaration order, so they must stay
            // unique; if two constants shared one, the first declared would always win.
            if (shapeTemplate.identifier.equals(templateIdentifier)) {
                return shapeTemplate;
            }
        }

        // Unrecognized identifiers never throw; callers get NO_TEMPLATE and must treat it as no
        // match rather than as a missing value.
        return NO_TEMPLATE;
    }
}
