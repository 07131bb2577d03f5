// Stand-in for Firebase ML Kit's detected barcode: its format flags and the text it encodes.
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {

    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
