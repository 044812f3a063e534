/*
 * Immutable parameters for a take-photo request, built through Builder; a maximum size is required
 * and persistence defaults to false.
 */
package com.lanronia.firemonkey.medialibrary;

import android.util.Size;

import java.util.Objects;

/**
 * Encapsulates a take photo request.
 */
public final class TakePhotoActivityRequestParams {

    private final Size maximumSize;
    private final boolean persistent;

    private TakePhotoActivityRequestParams(Builder builder) {
        maximumSize = builder.maximumSize;
        persistent = builder.persistent;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns the maximum size for the taken photo.
     * @return Size
     */
    public Size getMaximumSize() {
        return maximumSize;
    }

    /**
     * False unless setPersistent(true) was called on the builder, because the builder field starts
     * out false.
     */
    public boolean isPersistent() {
        return persistent;
    }


    public static final class Builder {

        private Size maximumSize;
        private boolean persistent;

        public Builder setMaximumSize(Size maximumSize) {
            Objects.requireNonNull(maximumSize, "maximumSize");
            this.maximumSize = maximumSize;
            return this;
        }

        public TakePhotoActivityRequestParams build() {
            // build rejects a missing size with NullPointerException; setMaximumSize already
            // rejects null, so this check only fires when setMaximumSize was never called.
            Objects.requireNonNull(maximumSize, "Please provide a valid maximum size");
            return new TakePhotoActivityRequestParams(this);
        }

        /**
         * Optional; it may be called in any order before build, and the last call wins.
         */
        public Builder setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }
    }
}
