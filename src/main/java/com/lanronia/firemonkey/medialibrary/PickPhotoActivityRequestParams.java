package com.lanronia.firemonkey.medialibrary;

import android.util.Size;

import java.util.Objects;

/**
 * Encapsulates a photo picking request.
 */
public final class PickPhotoActivityRequestParams {

    private final PickerPresentation pickerPresentation;
    private final Size maximumSize;

    /**
     * build() has already checked both fields for null, so instances never hold null values.
     */
    private PickPhotoActivityRequestParams(Builder builder) {
        pickerPresentation = builder.pickerPresentation;
        maximumSize = builder.maximumSize;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns the maximum size for the selected image. Images larger than this size will be
     * resized to match it. Aspect ratio is preserved.
     * @return Size
     */
    public Size getMaximumSize() {
        return maximumSize;
    }

    /**
     * Specifies how the picker should be presented to the user.
     * @return The PickerPresentation.
     */
    public PickerPresentation getPickerPresentation() {
        return pickerPresentation;
    }

    /**
     * Builder class for creating PickPhotoActivityRequestParams instances.
     */
    public static final class Builder {

        private PickerPresentation pickerPresentation;
        private Size maximumSize;

        /**
         * maximumSize is required; build() throws if it was never set.
         */
        public Builder setMaximumSize(Size maximumSize) {
            Objects.requireNonNull(maximumSize, "maximumSize");
            this.maximumSize = maximumSize;
            return this;
        }

        /**
         * There is no default presentation. It must be set explicitly or build() throws.
         */
        public Builder setPickerPresentation(PickerPresentation pickerPresentation) {
            Objects.requireNonNull(pickerPresentation, "pickerPresentation");
            this.pickerPresentation = pickerPresentation;
            return this;
        }

        public PickPhotoActivityRequestParams build() {
            // These messages name the missing setter value, so a caller can see which one was
            // skipped.
            Objects.requireNonNull(maximumSize, "Please provide a valid maximum size");
            Objects.requireNonNull(pickerPresentation, "Please provide a valid picker presentation");
            return new PickPhotoActivityRequestParams(this);
        }
    }
}
