package com.lanronia.firemonkey.decode;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import okio.BufferedSource;
import okio.Okio;

/**
 * Decodes and loads a bitmap from an {@link java.io.InputStream} into a {@link Bitmap}, together
 * with necessary manipulation needed to pre-scale it.
 *
 * @hide
 */
@SuppressWarnings("WeakerAccess")
public final class BitmapDecoder {
  /**
   * Decodes a bitmap from the {@link java.io.InputStream} provided in the {@code request} and
   * returns it.
   *
   * @param request the request describes where the bitmap originates from
   * @return the decoded bitmap
   * @throws BitmapDecodeException if the bitmap cannot be decoded
   * @throws IOException if the bitmap cannot be loaded from the source
   */
  @NonNull
  @WorkerThread
  public static Bitmap decode(@NonNull final BitmapDecodeRequest request) throws IOException {
    Objects.requireNonNull(request, "request");

    final InputStream stream = request.createInputStream();
    // Wraps the stream so that an IOException thrown while reading is recorded, even when the
    // platform decoder does not let it propagate.
    final ExceptionCatchingSource forwardingSource =
        new ExceptionCatchingSource(Okio.source(stream));

    // Closing the buffered source also closes the wrapped stream, both on success and when an
    // exception leaves this block.
    try (final BufferedSource source = Okio.buffer(forwardingSource)) {
      final Bitmap bitmap;
      // API 29 and higher use ImageDecoder, which scales in a single step. Lower levels use
      // BitmapFactory with power-of-two subsampling.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        bitmap = ImageDecoderBitmapDecoder.decode(request, source);
      } else {
        bitmap = BitmapFactoryBitmapDecoder.decode(request, source);
      }

      // This will throw an exception previously caught by the ExceptionCatchingSource.
      final IOException caughtException = forwardingSource.getCaughtException();
      // A recorded read error takes priority over the returned bitmap, so a decode from truncated
      // input is reported as a failure.
      if (caughtException != null) {
        throw new BitmapDecodeException(caughtException);
      }

      return bitmap;
    }
  }

  private BitmapDecoder() {}
}
