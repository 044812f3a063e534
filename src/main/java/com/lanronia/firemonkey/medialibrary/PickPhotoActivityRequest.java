package com.lanronia.firemonkey.medialibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

import java.util.Objects;

/**
 * Parameter object encapsulating the parameters of a pick photo activity request.
 */
final class PickPhotoActivityRequest extends PhotoActivityRequest {

    public static final Parcelable.Creator<PickPhotoActivityRequest> CREATOR =
            new Parcelable.Creator<PickPhotoActivityRequest>() {

                @Override
                public PickPhotoActivityRequest createFromParcel(Parcel source) {
                    return new PickPhotoActivityRequest(source);
                }

                @Override
                public PickPhotoActivityRequest[] newArray(int size) {
                    return new PickPhotoActivityRequest[size];
                };
            };

    private final PickerPresentation pickerPresentation;

    /**
     * Creates a PickPhotoActivityRequest instance from the specified parcel.
     * @param source Parcel with the PickPhotoActivityRequest state.
     */
    PickPhotoActivityRequest(Parcel source) {
        // The superclass state must be read first, mirroring the write order in writeToParcel.
        super(source);

        // The presentation is stored as an ordinal. Reordering or inserting PickerPresentation
        // constants changes how parcels written earlier are read back.
        pickerPresentation = PickerPresentation.values()[source.readInt()];
    }

    PickPhotoActivityRequest(Size maximumSize, PickerPresentation pickerPresentation) {
        super(maximumSize);

        Objects.requireNonNull(pickerPresentation, "pickerPresentation");
        this.pickerPresentation = pickerPresentation;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // Write order must match the Parcel constructor: superclass state first, then the
        // presentation ordinal.
        super.writeToParcel(destination, flags);

        destination.writeInt(pickerPresentation.ordinal());
    }

    /**
     * Returns the picker presentation used to pick the photo.
     * @return The PickerPresentation
     */
    PickerPresentation getPickerPresentation() {
        return pickerPresentation;
    }
}
