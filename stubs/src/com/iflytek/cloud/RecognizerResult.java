// Stand-in for iFlytek MSC's RecognizerResult: recognized text as JSON; the stand-in recognizer hears nothing, so makes none.
package com.iflytek.cloud;

public abstract class RecognizerResult {
    public abstract String getResultString();
}
