// Stand-in for Firebase ML Kit's barcode detector, handing the decoding on to ZXing: it reads the
// image's luminance, the first width x height bytes of an NV21 frame, in the formats asked.
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class FirebaseVisionBarcodeDetector {

    private final MultiFormatReader reader = new MultiFormatReader();

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        // Only QR is mapped; other flags add nothing.
        if ((options.formats & FirebaseVisionBarcode.FORMAT_QR_CODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        try {
            int width = image.getMetadata().getWidth();
            int height = image.getMetadata().getHeight();
            PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(
                    image.getData(), width, height, 0, 0, width, height, false);
            // One code per frame at most; ML Kit returns all found.
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(luminance))).getText();
            barcodes.add(new FirebaseVisionBarcode(text));
        } catch (ReaderException e) {
            // No barcode of the formats asked in this frame.
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
        return new Task<>(barcodes, null);
    }
}
