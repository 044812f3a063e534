package com.lanronia.firemonkey.decode;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * An exception that is thrown by
 * {@link com.lanronia.firemonkey.decode.BitmapDecoder#decode(BitmapDecodeRequest)} if the
 * library cannot decode the requested bitmap.
 *
 * @apiNote The exception carries either a meaningful message or a cause which is another
 * {@code IOException} that occurred while reading the image.
 */
@SuppressWarnings("WeakerAccess")
public final class BitmapDecodeException extends IOException {
  /**
   * Constructs a {@code BitmapDecodeException} with the specified detail message.
   *
   * @param message the detail message
   */
  public BitmapDecodeException(@NonNull final String message) {
    super(message);
  }

  /**
   * Constructs a {@code BitmapDecodeException} with the specified cause. The detail message is
   * derived by calling {@link Throwable#toString()} of the cause.
   *
   * @param cause the cause
   */
  public BitmapDecodeException(@NonNull final Throwable cause) {
    // The detail message comes from the cause's toString(), so the IOException that was caught
    // while reading still shows up when the decode is reported as failed.
    super(cause);
  }
}
