package com.pspdfkit.internal.utilities;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.rendering.PageRenderConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.exceptions.PSPDFKitException;
import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.internal.configuration.theming.FormSelectionThemeConfiguration;
import com.pspdfkit.internal.configuration.theming.ThemeConfiguration;
import com.pspdfkit.internal.jni.NativeLicenseFeatures;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Collection of utility functions for commonly used configurations that consider current PSPDFKit
 * configuration and license capabilities.
 */
public class ThemeConfigurationUtils {

    /**
     * Both stay null until initThemeConfigurations runs, and their getters throw PSPDFKitException
     * before that. Another init call replaces both.
     */
    @Nullable
    private static ThemeConfiguration annotationThemeConfiguration;
    @Nullable
    private static FormSelectionThemeConfiguration formSelectionThemeConfiguration;

    /** This method MUST be invoked before others in this class to achieve meaningful results. */
    public static void initThemeConfigurations(@NonNull Context context) {
        annotationThemeConfiguration = new ThemeConfiguration(context);
        formSelectionThemeConfiguration = new FormSelectionThemeConfiguration(context);
    }

    /**
     * @return {@code 0} if currently active license doesn't have {@link NativeLicenseFeatures#ACRO_FORMS},
     *         {@code null} if the themed color is transparent. The color otherwise.
     */
    public static @ColorInt @Nullable Integer getFormItemHighlightColor() {
        // Without ACRO_FORMS this returns 0 rather than null, so callers set an explicit
        // transparent highlight. The license check runs first, so that path needs no initialized
        // theme.
        if (!LicenseManager.getInstance().hasFeature(NativeLicenseFeatures.ACRO_FORMS)) {
            return Color.TRANSPARENT;
        }
        FormSelectionThemeConfiguration config = ThemeConfigurationUtils.getFormSelectionThemeConfiguration();
        if (config.formItemHighlightColor == Color.TRANSPARENT) {
            // Null tells callers to keep their own default instead of forcing transparent.
            return null;
        }
        return config.formItemHighlightColor;
    }

    public static @NonNull FormSelectionThemeConfiguration getFormSelectionThemeConfiguration() {
        if (formSelectionThemeConfiguration == null) {
            throw new PSPDFKitException(
                    "Make sure to call ConfigurationUtils#parseThemeConfigurations() before calling getFormSelectionThemeConfiguration()");
        }
        return formSelectionThemeConfiguration;
    }

    public static @NonNull ThemeConfiguration getAnnotationThemeConfiguration() {
        if (annotationThemeConfiguration == null) {
            throw new PSPDFKitException(
                    "Make sure to call ConfigurationUtils#parseThemeConfigurations() before calling getAnnotationThemeConfiguration()");
        }
        return annotationThemeConfiguration;
    }

    /**
     * @param configuration The PSPDFKit configuration
     * @param document The PdfDocument that is shown, or null there is no document yet.
     * @return The {@link PageRenderConfiguration} for this configuration.
     */
    public static @NonNull PageRenderConfiguration createPageRenderConfiguration(@NonNull PdfConfiguration configuration, @Nullable PdfDocument document) {
        // Each getter returns 0 when forms are not enabled for this configuration and document.
        // Otherwise it needs initThemeConfigurations to have run, or it throws.
        @ColorInt
        int formHighlightColor = getFormHighlightColor(configuration, document);
        @ColorInt
        int formRequiredFieldBorderColor = getFormRequiredFieldBorderColor(configuration, document);
        @ColorInt
        int formSignHereOverlayBackgroundColor = getSignHereOverlayBackgroundColor(configuration, document);

        PageRenderConfiguration.Builder builder = new PageRenderConfiguration.Builder()
                                                          .paperColor(configuration.getBackgroundColor())
                                                          .formHighlightColor(formHighlightColor)
                                                          .formRequiredFieldBorderColor(formRequiredFieldBorderColor)
                                                          .signHereOverlayBackgroundColor(formSignHereOverlayBackgroundColor)
                                                          .toGrayscale(configuration.isToGrayscale())
                                                          .invertColors(configuration.isInvertColors())
                                                          .showSignHereOverlay(configuration.showSignHereOverlay());

        // Set only when non-null, so a transparent theme color leaves the builder's default in
        // place.
        final Integer formItemHighlightColor = ThemeConfigurationUtils.getFormItemHighlightColor();
        if (formItemHighlightColor != null) {
            builder.formItemHighlightColor(formItemHighlightColor);
        }

        return builder.build();
    }

    /**
     * Retrieves a set of annotation types, considering depending on currently active license the REDACT annotation type.
     */
    public static @NonNull EnumSet<AnnotationType> getEffectiveExcludedAnnotationTypes(@NonNull PdfConfiguration configuration) {
        // Copied into a new list because REDACT may be appended. Adding REDACT twice is harmless,
        // since the EnumSet drops duplicates.
        List<AnnotationType> requestedExcludedAnnotationTypes = new ArrayList<>(configuration.getExcludedAnnotationTypes());
        if (!LicenseManager.getInstance().hasFeature(NativeLicenseFeatures.REDACTION)) {
            requestedExcludedAnnotationTypes.add(AnnotationType.REDACT);
        }

        // EnumSet.copyOf throws IllegalArgumentException on an empty plain collection because it
        // cannot infer the enum type. The empty case is therefore handled here.
        if (requestedExcludedAnnotationTypes.isEmpty()) {
            return EnumSet.noneOf(AnnotationType.class);
        }
        return EnumSet.copyOf(requestedExcludedAnnotationTypes);
    }

    /**
     * @return {@code 0} if forms are not enabled for the given {@link PdfConfiguration} and document, the color otherwise.
     */
    public static @ColorInt int getFormRequiredFieldBorderColor(@NonNull PdfConfiguration configuration, @Nullable PdfDocument document) {
        // The forms check comes first. When forms are disabled, 0 is returned without touching the
        // theme configuration, so this cannot throw.
        boolean isAcroFormEnabled = LicenseManager.getInstance().areFormsEnabled(configuration, document);
        if (!isAcroFormEnabled) {
            return Color.TRANSPARENT;
        }
        return getFormSelectionThemeConfiguration().formRequiredFieldBorderColor;
    }

    /**
     * @return <code>0</code> if forms are not enabled for the given {@link PdfConfiguration} and document, the color otherwise.
     */
    public static @ColorInt int getFormHighlightColor(@NonNull PdfConfiguration configuration, @Nullable PdfDocument document) {
        // Same order as getFormRequiredFieldBorderColor: no theme access when forms are disabled.
        boolean isAcroFormEnabled = LicenseManager.getInstance().areFormsEnabled(configuration, document);
        if (!isAcroFormEnabled) {
            return Color.TRANSPARENT;
        }
        return getFormSelectionThemeConfiguration().formHighlightColor;
    }

    /**
     * @return <code>0</code> if forms are not enabled for the given {@link PdfConfiguration} and document, the color otherwise.
     */
    public static @ColorInt int getSignHereOverlayBackgroundColor(@NonNull PdfConfiguration configuration, @Nullable PdfDocument document) {
        // Same order as getFormRequiredFieldBorderColor: no theme access when forms are disabled.
        boolean isAcroFormEnabled = LicenseManager.getInstance().areFormsEnabled(configuration, document);
        if (!isAcroFormEnabled) {
            return Color.TRANSPARENT;
        }
        return getFormSelectionThemeConfiguration().signHereOverlayBackgroundColor;
    }
}
