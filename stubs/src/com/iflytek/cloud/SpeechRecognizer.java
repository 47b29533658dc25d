// Stand-in for iFlytek MSC's SpeechRecognizer: there is no microphone here, so each listening ends in onError.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Tells the init listener, on the main thread, that the recognizer is ready (code 0). */
    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        recognizer.handler.post(() -> listener.onInit(0));
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    /** Accepts the request (0) and ends it on the main thread with onError. */
    public int startListening(final RecognizerListener listener) {
        handler.post(() -> listener.onError(new SpeechError("no microphone")));
        return 0;
    }

    /** The listening has already ended with its error. */
    public void stopListening() {
    }

    public void cancel() {
    }

    public boolean destroy() {
        return true;
    }
}
