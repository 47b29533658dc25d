// Stand-in for ZXing core's Result under its obfuscated name: hands on to com.google.zxing.Result.
package com.a.a;

import com.google.zxing.Result;

public final class n {

    private final Result result;

    public n(Result result) {
        this.result = result;
    }

    /** Result.getText(). */
    public String a() {
        return result.getText();
    }
}
