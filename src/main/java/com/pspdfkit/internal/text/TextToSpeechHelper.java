/*
 * Reads text aloud through the platform text-to-speech engine, keeping at most one active speaker
 * in a static field. speak first stops and releases any current speaker, then creates a
 * TtsSpeaker, which starts the engine with itself as the init listener. Once the engine reports
 * success, it speaks the normalized text inside a Completable that completes when the utterance
 * finishes or fails, and that completion releases the engine. stop can release the speaker early
 * from outside.
 */
package com.pspdfkit.internal.text;

import android.annotation.SuppressLint;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.R;
import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.internal.utilities.StringUtils;
import com.pspdfkit.internal.utilities.threading.RxUtilsKt;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;

public class TextToSpeechHelper {
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static TtsSpeaker currentSpeaker;

    /**
     * A null text only stops whatever is currently speaking.
     */
    public static void speak(@NonNull Context context, @Nullable String text) {
        stop();
        if (text != null) {
            currentSpeaker = new TtsSpeaker(context, text);
        }
    }

    public static void stop() {
        if (currentSpeaker != null) {
            TtsSpeaker.releaseSpeaker(currentSpeaker);
            currentSpeaker = null;
        }
    }

    /**
     * Single use: release shuts its engine down, so new text always needs a new instance.
     */
    static final class TtsSpeaker implements TextToSpeech.OnInitListener {

        @NonNull private final Context appContext;
        @NonNull private final TextToSpeech tts;
        @NonNull private final String text;

        /**
         * Holds the subscription for the utterance so release can dispose it.
         */
        @Nullable private Disposable pendingDisposable;

        static void releaseSpeaker(TtsSpeaker speaker) {
            speaker.release();
        }

        public TtsSpeaker(@NonNull Context context, @NonNull String text) {
            this.appContext = context.getApplicationContext();
            this.tts = new TextToSpeech(context, this);
            // The text is normalized once here and then spoken as is.
            this.text = StringUtils.normalize(text);
        }

        @Override
        public void onInit(int status) {
            // On failure a short toast tells the user speech is unavailable and nothing is spoken.
            if (status == TextToSpeech.ERROR) {
                Toast.makeText(appContext, R.string.pspdf__tts_not_available, Toast.LENGTH_SHORT).show();
            } else {
                // The Completable completes from the progress listener, and that completion calls
                // release to shut the engine down.
                pendingDisposable = Completable.create(this::speakAndNotify)
                        .D(LicenseManager.getSchedulers().getScheduler())
                        .subscribe(this::release);
            }
        }

        private class TtsProgressListener extends UtteranceProgressListener {

            private final CompletableEmitter completable;

            TtsProgressListener(CompletableEmitter completable) {
                this.completable = completable;
            }

            @Override
            public void onStart(String s) {
                // No-op
            }

            @Override
            public void onDone(String s) {
                // onDone and onError complete the Completable.
                completable.onComplete();
            }

            @Override
            public void onError(String s) {
                // A failed utterance completes rather than signalling an error, so release still
                // runs.
                completable.onComplete();
            }

        }


        private void speakAndNotify(CompletableEmitter completable) throws Throwable {
            tts.setOnUtteranceProgressListener(new TtsProgressListener(completable));
            // QUEUE_FLUSH drops anything already queued on this engine; the fixed utterance id is
            // what the progress callbacks receive.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts_speaker_utterance");
        }

        /**
         * Disposes the subscription, then stops and shuts down the engine, whether the utterance
         * ended on its own or stop was called.
         */
        private void release() {
            pendingDisposable = RxUtilsKt.disposeAndClear(pendingDisposable);
            tts.stop();
            tts.shutdown();
        }
    }
}
