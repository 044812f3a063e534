/*
 * Decodes a bitmap with BitmapFactory in two passes over one buffered source, reading the bounds
 * and the EXIF orientation from peeked copies so that the final pass still starts at the first
 * byte. The result is shrunk to fit the maximum size, tagged with the display density and turned
 * upright by applying the EXIF flip and rotation.
 */
package com.lanronia.firemonkey.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Size;

import androidx.annotation.NonNull;

import java.io.IOException;

import okio.BufferedSource;

/** For Android API levels below 29 */
final class BitmapFactoryBitmapDecoder {
  @NonNull
  static Bitmap decode(@NonNull final BitmapDecodeRequest request,
      @NonNull final BufferedSource source) throws IOException {
    // Get the bitmap size at the first pass.
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(source.peek().inputStream(), /*outPadding=*/null, options);

    // The bounds-only pass leaves non-positive sizes when the header cannot be read, so those
    // sizes mean the stream is not a decodable image.
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      throw new BitmapDecodeException("Could not decode the bounds of the bitmap.");
    }

    // Apply subsampling if needed.
    final BitmapDecodeRequestParams params = request.getParams();
    final ExifData exifData = new ExifData(source.peek().inputStream());
    final Size size;
    // At 90 or 270 degrees the stored width and height are exchanged, so the limit is checked
    // against the upright size.
    if (exifData.isSwapped()) {
      size = new Size(options.outHeight, options.outWidth);
    } else {
      size = new Size(options.outWidth, options.outHeight);
    }

    final Size maximumSize = params.getMaximumSize();
    if (maximumSize != null && ((maximumSize.getWidth() < size.getWidth())
        || (maximumSize.getHeight() < size.getHeight()))) {
      // Example: 3000x2000 with a 1000x1000 limit gives sample size 2 and a 1500x1000
      // intermediate, then scale 0.667, ending near 1000x667.
      final int sampleSize = DownSampling.calculateSampleSize(size.getWidth(), size.getHeight(),
          maximumSize.getWidth(), maximumSize.getHeight());
      final float scale = DownSampling.calculateScale(
          size.getWidth() / (float) sampleSize,
          size.getHeight() / (float) sampleSize,
          maximumSize.getWidth(),
          maximumSize.getHeight());

      options.inSampleSize = sampleSize;
      // The ratio of target to source density equals scale, so BitmapFactory resizes the sampled
      // pixels by that factor, and using the largest int keeps the rounding error small.
      options.inDensity = Integer.MAX_VALUE;
      options.inTargetDensity = Math.round(Integer.MAX_VALUE * scale);
    }

    // Decode the whole bitmap at the second pass.
    options.inJustDecodeBounds = false;
    final Bitmap bitmap = BitmapFactory.decodeStream(source.inputStream(), /*outPadding=*/null,
        options);
    if (bitmap == null) {
      throw new BitmapDecodeException("Could not decode the bitmap.");
    }

    // Tag the bitmap with the display density.
    final Context context = params.getContext();
    bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);

    return revertExifTransformations(bitmap, exifData);
  }

  @NonNull
  private static Bitmap revertExifTransformations(@NonNull Bitmap bitmap,
      @NonNull final ExifData exifData) {
    // The flip is applied before the rotation, because postScale and then postRotate compose in
    // that order.
    if (exifData.isFlippedHorizontally() || exifData.isRotated()) {
      final Matrix matrix = new Matrix();
      if (exifData.isFlippedHorizontally()) {
        matrix.postScale(-1F, 1F);
      }
      if (exifData.isRotated()) {
        matrix.postRotate(exifData.getRotationDegrees());
      }
      final Bitmap changedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
          bitmap.getHeight(), matrix, true);
      if (changedBitmap != bitmap) {
        bitmap.recycle();
      }
      bitmap = changedBitmap;
    }
    return bitmap;
  }

  private BitmapFactoryBitmapDecoder() {}
}
