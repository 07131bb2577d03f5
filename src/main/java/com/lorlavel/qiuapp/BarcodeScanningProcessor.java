/*
 * Builds a detector image from each raw camera frame, sized from the frame metadata, runs the
 * barcode detector on it and passes the outcome to one registered listener. CameraSource calls
 * process once per preview frame. The metadata and overlay pass unchanged to the listener's
 * onSuccess. Set the listener through setBarcodeResultListener before the first frame, because
 * both callbacks call it without a check.
 */
package com.lorlavel.qiuapp;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.lorlavel.qiuapp.utility.FrameMetadata;
import com.lorlavel.qiuapp.utility.GraphicOverlay;

import java.util.List;

/**
 * Runs the barcode detector on each camera frame and hands the barcodes found, or the failure, to
 * the listener.
 */
public class BarcodeScanningProcessor {

    /**
     * Receives each frame's outcome. process always passes null for the image, so an
     * implementation here cannot rely on the bitmap.
     */
    public interface BarcodeResultListener {
        void onSuccess(@Nullable Bitmap originalCameraImage, @NonNull List<FirebaseVisionBarcode> barcodes,
                       @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay);

        void onFailure(@NonNull Exception e);
    }

    private final FirebaseVisionBarcodeDetector detector;
    /**
     * Each setter call replaces this, so only the latest listener hears results.
     */
    private BarcodeResultListener barcodeResultListener;

    public BarcodeScanningProcessor(FirebaseVisionBarcodeDetector detector) {
        this.detector = detector;
    }

    public void setBarcodeResultListener(BarcodeResultListener listener) {
        barcodeResultListener = listener;
    }

    /** Searches one NV21 frame for barcodes. */
    public void process(byte[] data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        // Only width and height are set, taken from the preview size that CameraSource read when
        // it started.
        FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                .setWidth(frameMetadata.getWidth())
                .setHeight(frameMetadata.getHeight())
                .build();
        // With the Task class shown, each listener runs as soon as it is added, so the result
        // reaches the listener before process returns.
        detector.detectInImage(FirebaseVisionImage.fromByteArray(data, metadata))
                .addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionBarcode>>() {
                    @Override
                    public void onSuccess(List<FirebaseVisionBarcode> barcodes) {
                        barcodeResultListener.onSuccess(null, barcodes, frameMetadata, graphicOverlay);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        barcodeResultListener.onFailure(e);
                    }
                });
    }
}
