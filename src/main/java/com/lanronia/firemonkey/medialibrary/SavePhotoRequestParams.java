/*
 * Immutable parameters for a save-photo request, built through Builder, which requires a bitmap
 * before build and leaves the recycle flag false unless it is set.
 */
package com.lanronia.firemonkey.medialibrary;

import android.graphics.Bitmap;

import java.util.Objects;

/**
 * Encapsulates a save photo request.
 */
public final class SavePhotoRequestParams {

    private final Bitmap bitmap;
    private final boolean recycle;

    private SavePhotoRequestParams(Builder builder) {
        bitmap = builder.bitmap;
        recycle = builder.recycle;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The bitmap to be saved.
     * @return Bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Carries only the caller's recycle choice; this class never acts on it and never touches the
     * bitmap.
     */
    public boolean shouldRecycle() {
        return recycle;
    }


    public static final class Builder {

        private Bitmap bitmap;
        private boolean recycle;

        public Builder setBitmap(Bitmap bitmap) {
            Objects.requireNonNull(bitmap, "bitmap");
            this.bitmap = bitmap;
            return this;
        }

        public SavePhotoRequestParams build() {
            // build fails with NullPointerException when setBitmap was never called, because the
            // bitmap field starts out null.
            Objects.requireNonNull(bitmap, "Please provide a valid bitmap");
            return new SavePhotoRequestParams(this);
        }

        public Builder setRecycle(boolean recycle) {
            this.recycle = recycle;
            return this;
        }
    }
}
