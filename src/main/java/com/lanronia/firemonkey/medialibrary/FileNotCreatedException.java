package com.lanronia.firemonkey.medialibrary;

import androidx.annotation.NonNull;

import java.io.IOException;

/** An exception that is thrown if a file cannot be created. */
public final class FileNotCreatedException extends IOException {
  /**
   * Constructs a {@code FileNotCreatedException} with the specified detail message.
   *
   * @param message the detail message
   */
  public FileNotCreatedException(@NonNull final String message) {
    super(message);
  }

  /**
   * Constructs a {@code FileNotCreatedException} with the specified detail message and the specified
   * cause.
   *
   * @param message the detail message
   * @param cause the cause
   */
  public FileNotCreatedException(@NonNull final String message, @NonNull final Throwable cause) {
    // Keeps both a readable message and the underlying cause.
    super(message, cause);
  }
}
