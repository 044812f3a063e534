/*
 * Decodes a bitmap with ImageDecoder by reading the whole source into memory. The header callback
 * then requests a mutable output and, if needed, a target size that fits the maximum size while
 * keeping the aspect ratio.
 */
package com.lanronia.firemonkey.decode;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;

import okio.BufferedSource;

/** Used on Android API level 29 and higher. */
@RequiresApi(Build.VERSION_CODES.P)
final class ImageDecoderBitmapDecoder {
  @NonNull
  static Bitmap decode(@NonNull final BitmapDecodeRequest request, @NonNull final BufferedSource source)
      throws IOException {

    final byte[] bytes = source.readByteArray();
    final ImageDecoder.Source decoderSource;
    // From Android S a byte-array source is available; earlier levels wrap the same array in a
    // ByteBuffer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      decoderSource = ImageDecoder.createSource(bytes);
    } else {
      decoderSource = ImageDecoder.createSource(ByteBuffer.wrap(bytes));
    }
    try {
      return ImageDecoder.decodeBitmap(decoderSource, (decoder, info, imageSource) -> {
        // Set up the decoder to emit a bitmap that is mutable on return.
        decoder.setMutableRequired(true);

        // Scale the target size down to fit the maximum size.
        final Size size = info.getSize();
        final Size maximumSize = request.getParams().getMaximumSize();
        if (maximumSize != null && ((maximumSize.getWidth() < size.getWidth())
            || (maximumSize.getHeight() < size.getHeight()))) {
          // Example: 4000x3000 with a 1000x1000 limit gives scale min(0.25, 0.333) = 0.25 and a
          // target of 1000x750.
          final float scale = DownSampling.calculateScale(size.getWidth(), size.getHeight(),
              maximumSize.getWidth(), maximumSize.getHeight());
          decoder.setTargetSize(
              Math.round(size.getWidth() * scale),
              Math.round(size.getHeight() * scale));
        }
      });
    } catch (IOException e) {
      // Decoder failures become a BitmapDecodeException, while read errors from readByteArray
      // above propagate unwrapped.
      throw new BitmapDecodeException(e);
    }
  }

  private ImageDecoderBitmapDecoder() {}
}
