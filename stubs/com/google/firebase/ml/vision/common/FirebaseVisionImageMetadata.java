// Stand-in for Firebase ML Kit's image metadata: the size of an NV21 camera frame.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {

    private final int width;
    private final int height;

    private FirebaseVisionImageMetadata(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * There is no setFormat or setRotation here, so frames are read as unrotated NV21 luminance.
     */
    public static class Builder {

        private int width;
        private int height;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(width, height);
        }
    }
}
