/*
 * Stand-in for Mobile Vision's Frame (not served by any registry): holds the bitmap to look at.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        /**
         * Builds even when no bitmap was set, whereas Mobile Vision's builder throws for missing
         * image data.
         */
        public Frame build() {
            return frame;
        }
    }
}
