package com.telmelio.imageutil;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Settings of one capture: the folder under the shared pictures dir, the file name without
 * extension, the background colour, the width the image is scaled to and the header bitmap.
 */
public class CaptureConfig {

    private String folder;
    private String fileName;
    private int backgroundColor;
    private int scaleWidth;
    private Bitmap header;

    private CaptureConfig(Builder builder) {
        this.folder = builder.folder;
        this.fileName = builder.fileName;
        this.backgroundColor = builder.backgroundColor;
        this.scaleWidth = builder.scaleWidth;
        this.header = builder.header;
    }

    public String getFolder() {
        return folder;
    }

    public String getFileName() {
        return fileName;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * 0 means the image keeps the list's width.
     */
    public int getScaleWidth() {
        return scaleWidth;
    }

    public Bitmap getHeader() {
        return header;
    }

    public static class Builder {
        private String folder;
        private String fileName;
        private int backgroundColor = Color.WHITE;
        private int scaleWidth = 0;
        private Bitmap header;

        public Builder(String folder, String fileName) {
            this.folder = folder;
            this.fileName = fileName;
        }

        /**
         * colour is parsed with Color.parseColor, e.g. "#5d9bd1".
         */
        public Builder setBackgroundColor(String colour) {
            this.backgroundColor = Color.parseColor(colour);
            return this;
        }

        public Builder setScaleWidth(int scaleWidth) {
            this.scaleWidth = scaleWidth;
            return this;
        }

        public Builder setHeader(Bitmap header) {
            this.header = header;
            return this;
        }

        public CaptureConfig build() {
            return new CaptureConfig(this);
        }
    }
}
