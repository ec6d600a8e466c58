package com.pspdfkit.internal.utilities.logging;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public class LogFormatter {

    /**
     * Formats the given string and arguments with {@code String.format()} and returns the result.
     * Uses the current default locale.
     *
     * @param format the string to be formatted
     */
    @NonNull
    public static String format(@NonNull String format, @NonNull Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    /**
     * Formats the message, if any, and appends the stack trace of the given throwable, if any.
     */
    @NonNull
    public static String formatWithStack(
        @Nullable Throwable thr,
        @Nullable String format,
        @NonNull Object[] args) {
        String formatted;
        if (format != null) {
            // With no arguments the format string is used as is, so a literal '%' in it is never
            // treated as a conversion.
            if (args.length > 0) {
                formatted = format(format, args);
            } else {
                formatted = format;
            }

            if (thr != null) {
                formatted += '\n' + Log.getStackTraceString(thr);
            }
        } else {
            // Without a message the result is only the stack trace of thr.
            formatted = Log.getStackTraceString(thr);
        }

        return formatted;
    }

}
