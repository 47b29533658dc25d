// Stand-in for iFlytek MSC's SpeechError: why a listening ended without a result.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public SpeechError(String message) {
        super(message);
    }
}
