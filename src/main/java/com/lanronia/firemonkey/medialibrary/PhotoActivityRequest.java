/*
 * Holds the maximum decode size shared by pending photo requests and writes it to a Parcel, so
 * that the requests survive saved instance state.
 */
package com.lanronia.firemonkey.medialibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

import androidx.annotation.NonNull;

import java.util.Objects;

/** Base class for {@link PhotoActivityClient} requests. */
abstract class PhotoActivityRequest implements Parcelable {
  @NonNull
  private final Size maximumSize;

  PhotoActivityRequest(@NonNull final Size maximumSize) {
    Objects.requireNonNull(maximumSize, "maximumSize");
    this.maximumSize = maximumSize;
  }

  /**
   * Must read the fields in the same order that writeToParcel writes them; the size comes first.
   */
  PhotoActivityRequest(@NonNull final Parcel in) {
    this.maximumSize = in.readSize();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(@NonNull final Parcel out, final int flags) {
    out.writeSize(maximumSize);
  }

  @NonNull
  Size getMaximumSize() {
    return this.maximumSize;
  }
}
