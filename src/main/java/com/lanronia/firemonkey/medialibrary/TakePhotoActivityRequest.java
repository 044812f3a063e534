package com.lanronia.firemonkey.medialibrary;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

import java.util.Objects;

/**
 * Parameter object encapsulating the parameters of a take photo activity request.
 */
final class TakePhotoActivityRequest extends PhotoActivityRequest {

    public static final Parcelable.Creator<TakePhotoActivityRequest> CREATOR =
            new Parcelable.Creator<TakePhotoActivityRequest>() {

                @Override
                public TakePhotoActivityRequest createFromParcel(Parcel source) {
                    return new TakePhotoActivityRequest(source);
                }

                @Override
                public TakePhotoActivityRequest[] newArray(int size) {
                    return new TakePhotoActivityRequest[size];
                };
            };

    private final Uri uri;
    private final boolean persistent;

    /**
     * Creates a TakePhotoActivityRequest instance from the specified parcel.
     * @param source Parcel with the TakePhotoActivityRequest state.
     */
    TakePhotoActivityRequest(Parcel source) {
        // Fields are read in the exact order writeToParcel writes them: superclass state, Uri,
        // then persistent as an int.
        super(source);

        uri = source.readParcelable(Uri.class.getClassLoader());
        // The boolean travels as an int, with 1 for true and 0 for false.
        persistent = source.readInt() == 1;
    }

    /**
     * Creates an instance with the specified maximum size and destination Uri.
     * @param maximumSize Maximum size
     * @param uri Destination Uri
     * @param persistent Indicates whether the photo should be saved and persist
     */
    TakePhotoActivityRequest(Size maximumSize, Uri uri, boolean persistent) {
        super(maximumSize);

        // A destination Uri is required because the camera output is written to it.
        Objects.requireNonNull(uri, "uri");
        this.uri = uri;
        this.persistent = persistent;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        super.writeToParcel(destination, flags);

        // Flags of 0 are passed for the Uri, and the boolean is written as an int to match the
        // reader.
        destination.writeParcelable(uri, 0);
        destination.writeInt(persistent ? 1 : 0);
    }

    /**
     * Indicates whether the photo should be saved and persist.
     * @return <code>true</code> if it should be saved; <code>false</code> otherwise
     */
    boolean isPersistent() {
        return persistent;
    }

    /**
     * Returns the destination Uri.
     * @return Uri
     */
    Uri getUri() {
        return uri;
    }
}
