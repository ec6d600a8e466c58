package com.pspdfkit.internal.instant.client;

import androidx.annotation.NonNull;

import com.pspdfkit.instant.document.InstantPdfDocument;
import com.pspdfkit.instant.exceptions.InstantException;
import com.pspdfkit.instant.internal.jni.NativeInstantJWT;
import com.pspdfkit.instant.listeners.InstantDocumentListener;
import com.pspdfkit.instant.listeners.SimpleInstantDocumentListener;
import com.pspdfkit.internal.utilities.Preconditions;

/**
 * A class that encapsulates authentication process for document models.
 */
public class InstantAuthenticator {
    @NonNull private final InstantClient client;

    public InstantAuthenticator(@NonNull final InstantClient client) {
        this.client = client;
    }

    /**
     * Used to start the authentication process.
     *
     * @param jwt - an authentication token required to access an Instant document.
     * @return a stream that completes upon successful authentication, or fails with the authentication error.
     */
    public io.reactivex.rxjava3.core.b_2 authenticate(@NonNull final String jwt) {
        Preconditions.requireArgumentNotNull(jwt, "JWT");

        try {
            // Parsing checks the token against this client's document and layer. A parse failure
            // surfaces as an error stream rather than a thrown exception.
            final AuthenticationToken authToken = AuthenticationToken.parse(jwt,
                    client.getDocumentId(), client.getLayerName());

            final NativeInstantJWT currentJwt = client.getNativeLayer().getJWT();
            // The token is parsed even on this path, so an already-active token that does not
            // match still fails.
            if (currentJwt != null && jwt.equals(currentJwt.rawValue())) {
                // Natively we are authenticated with the same jwt, complete immediately.
                return io.reactivex.rxjava3.core.b_2.g();
            } else {
                return io.reactivex.rxjava3.core.b_2.h(emitter -> performAuthentication(jwt, authToken, emitter));
            }
        } catch (InstantException exception) {
            return io.reactivex.rxjava3.core.b_2.r(exception);
        }
    }

    private void performAuthentication(final String jwt, final AuthenticationToken authToken,
                                       final io.reactivex.rxjava3.core.c_2 emitter) {
        // The listener is registered before the token update, so a callback fired during the
        // update is not missed.
        final InstantDocumentListener listener = createAuthListener(jwt, emitter);
        client.getEventNotifier().addDocumentListener(listener);
        client.getNativeLayer().updateAuthenticationToken(authToken.getNativeToken());
    }

    @NonNull
    private InstantDocumentListener createAuthListener(@NonNull final String jwt,
                                                       @NonNull final io.reactivex.rxjava3.core.c_2 emitter) {
        return new SimpleInstantDocumentListener() {
            // Every outcome for this authentication detaches first, so each listener handles at
            // most one authentication result.
            private void detachListener() {
                client.getEventNotifier().removeDocumentListener(this);
            }

            @Override
            public void onAuthenticationFailed(@NonNull final InstantPdfDocument document,
                                               @NonNull final InstantException exception) {
                detachListener();
                // A disposed emitter is never signalled.
                if (!emitter.isDisposed()) {
                    emitter.onError(exception);
                }
            }

            @Override
            public void onAuthenticationFinished(@NonNull final InstantPdfDocument document,
                                                 @NonNull final String token) {
                // A finish for a different token leaves the listener attached, so the result of
                // this authentication is still delivered.
                if (!jwt.equals(token) && !emitter.isDisposed()) {
                    return;
                }
                detachListener();
                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                }
            }
        };
    }
}
