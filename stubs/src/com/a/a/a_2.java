// Stand-in for ZXing core's BarcodeFormat under its obfuscated name: carries a com.google.zxing.BarcodeFormat.
package com.a.a;

import com.google.zxing.BarcodeFormat;

public final class a_2 {

    public final BarcodeFormat format;

    public a_2(BarcodeFormat format) {
        this.format = format;
    }
}
