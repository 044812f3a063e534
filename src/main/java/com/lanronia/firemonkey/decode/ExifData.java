/*
 * Reads the EXIF orientation of an image stream once, keeping whether the image is mirrored and
 * its rotation in degrees.
 */
package com.lanronia.firemonkey.decode;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/* Reads the EXIF orientation data of the image inside the stream. */
final class ExifData {
  private final boolean isFlippedHorizontally;
  private final int rotationDegrees;

  ExifData(@NonNull final InputStream stream) throws IOException {
    final ExifInterface exifInterface = new ExifInterface(stream);
    this.isFlippedHorizontally = exifInterface.isFlipped();
    this.rotationDegrees = exifInterface.getRotationDegrees();
  }

  int getRotationDegrees() {
    return this.rotationDegrees;
  }

  boolean isFlippedHorizontally() {
    return this.isFlippedHorizontally;
  }

  /**
   * Zero means no rotation; the mirroring is tracked separately.
   */
  boolean isRotated() {
    return this.rotationDegrees > 0;
  }

  /**
   * Quarter turns exchange width and height, so callers use this to compare sizes in upright
   * orientation.
   */
  boolean isSwapped() {
    return this.rotationDegrees == 90 || this.rotationDegrees == 270;
  }
}
