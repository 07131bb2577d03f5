/*
 * Opens the first camera whose facing matches the setting and shows its preview on the given
 * surface. Each preview frame goes to the barcode processor with a FrameMetadata of the preview
 * size. start does nothing while a camera is held. stop clears the callback, releases the camera
 * and nulls the field, so a later start opens it again. Set the processor before start, because
 * the callback calls it without a check.
 */
package com.lorlavel.qiuapp.utility;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.lorlavel.qiuapp.BarcodeScanningProcessor;

import java.io.IOException;

/**
 * Opens the camera that faces as set, shows its preview on a surface and hands each preview frame
 * to the frame processor.
 */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final GraphicOverlay graphicOverlay;
    /**
     * Read only in openCamera, so a change takes effect at the next start.
     */
    private int facing = CAMERA_FACING_BACK;
    private Camera camera;
    private BarcodeScanningProcessor frameProcessor;

    public CameraSource(Activity activity, GraphicOverlay overlay) {
        graphicOverlay = overlay;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setMachineLearningFrameProcessor(BarcodeScanningProcessor processor) {
        frameProcessor = processor;
    }

    /** Opens the camera and starts its preview on the holder; does nothing when already started. */
    public void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        camera = openCamera();
        camera.setPreviewDisplay(holder);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Built once per start, and every frame of that session shares it; for example, a 640x480
        // preview gives width 640 and height 480.
        FrameMetadata metadata = new FrameMetadata(size.width, size.height);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                frameProcessor.process(data, metadata, graphicOverlay);
            }
        });
        camera.startPreview();
    }

    public void stop() {
        if (camera != null) {
            // Cleared before stopPreview and release, so no frame reaches the processor after the
            // camera is gone.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
    }

    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the lowest id with the wanted facing. If none matches, start fails with
        // IOException and camera stays null.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return Camera.open(id);
            }
        }
        throw new IOException("No camera facing " + facing);
    }
}
