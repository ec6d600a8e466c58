/*
 * Bridges a native PDF processor to an RxJava FlowableEmitter by turning its callbacks into
 * progress events, completion, errors and cancellation checks. Also builds native security options
 * for a save, but only when the save options change the document's password, PDF version or
 * permissions, and only if the license allows document editing.
 */
package com.pspdfkit.internal.document.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.document.DocumentSaveOptions;
import com.pspdfkit.document.processor.PdfProcessor;
import com.pspdfkit.document.processor.PdfProcessorException;
import com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException;
import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.internal.core.AnnotationConverter;
import com.pspdfkit.internal.jni.NativeDocumentSecurityOptions;
import com.pspdfkit.internal.jni.NativeLicenseFeatures;
import com.pspdfkit.internal.jni.NativePDFVersion;
import com.pspdfkit.internal.jni.NativeProcessorDelegate;
import com.pspdfkit.internal.jni.NativeProcessorErrorType;
import com.pspdfkit.internal.model.DocumentModel;
import com.pspdfkit.internal.utilities.StringUtils;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.core.FlowableEmitter;

public class ProcessorHelper {
    /**
     * Helper method for creating a delegate for our processor library using the given emitter.
     *
     * @param emitter emitter to be used in the delegate.
     * @return new delegate using the provided emitter.
     */
    @NonNull
    public static NativeProcessorDelegate createProcessorDelegate(@NonNull final FlowableEmitter<PdfProcessor.ProcessorProgress> emitter) {
        // Each callback forwards straight to the captured emitter, so the emitter's state is the
        // only state the delegate shares with its subscriber.
        return new NativeProcessorDelegate() {
            @Override
            public void progress(int currentPage, int totalPages) {
                // Each native page report becomes one ProcessorProgress item with the same current
                // and total page counts.
                emitter.onNext(new PdfProcessor.ProcessorProgress(currentPage, totalPages));
            }

            @Override
            public boolean isCanceled() {
                // Native code can poll this to stop early, because it turns true once the
                // downstream subscription has been cancelled.
                return emitter.isCancelled();
            }

            // The success flag and message are not used, so any call here completes the stream.
            @Override
            public void completion(boolean success, @Nullable String message) {
                // Completion indicates regular function end. The completion of the stream is
                // indicated by onComplete.
                emitter.onComplete();
            }

            @Override
            @NonNull
            public void error(@NonNull NativeProcessorErrorType type, @NonNull String message) {
                // After cancellation the subscriber is gone, so the error is dropped instead of
                // being emitted.
                if (emitter.isCancelled()) {
                    return;
                }
                PdfLog.w("PSPDFKit.Processor", "Error while processing document [" + type.toString() + "] " +
                        message);
                // Only the message reaches the exception, while the error type appears only in the
                // log line.
                emitter.onError(new PdfProcessorException(message));
            }
        };
    }

    @Nullable
    public static NativeDocumentSecurityOptions createSecurityOptions(@Nullable DocumentModel documentModel,
                                                                      @NonNull DocumentSaveOptions options) {
        // Without a document model there is nothing to compare against, so no options are built
        // and no license check runs.
        if (documentModel == null) {
            return null;
        }
        // Only create security options if the password, PDF version or permissions change.
        if (!(StringUtils.areEqual(documentModel.getPassword(), options.getPassword()) &&
                options.getPdfVersion().getMajorVersion() == documentModel.getPdfVersion().getMajorVersion() &&
                options.getPdfVersion().getMinorVersion() == documentModel.getPdfVersion().getMinorVersion() &&
                options.getPermissions().equals(documentModel.getPermissions()))) {
            // Checking the license as we are changing password, permissions or PDF version.
            if (!LicenseManager.getInstance().isFeatureEnabled(NativeLicenseFeatures.DOCUMENT_EDITING)) {
                // The license is checked only when something differs; for example, the same
                // password, version 1.7 on both sides and equal permissions skip this and return
                // null.
                throw new InvalidPSPDFKitLicenseException(
                        "Changing document password, permissions or PDF version requires document editor feature in your license!");
            }
            // The same save password is passed as the first two arguments, and the key length
            // comes from the chosen PDF version.
            return new NativeDocumentSecurityOptions(
                    options.getPassword(),
                    options.getPassword(),
                    options.getPdfVersion().getMaxEncryptionKeyLength(),
                    AnnotationConverter.toNativePermissions(options.getPermissions()),
                    new NativePDFVersion((byte) options.getPdfVersion().getMajorVersion(),
                            (byte) options.getPdfVersion().getMinorVersion()),
                    null);
        }
        // Null means the save keeps the document's existing security settings.
        return null;
    }
}
