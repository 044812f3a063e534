package com.lanronia.firemonkey.decode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

/**
 * A reading data source that remembers the last {@link IOException} thrown while reading and
 * re-throws it, so that the exception can later be reported as the cause of a failed decoding.
 *
 * @hide
 */
final class ExceptionCatchingSource extends ForwardingSource {
  private IOException caughtException;

  ExceptionCatchingSource(@NonNull final Source delegate) {
    super(delegate);
  }

  @Override
  public long read(@NonNull final Buffer sink, final long byteCount) throws IOException {
    try {
      return super.read(sink, byteCount);
    } catch (IOException e) {
      // Keeps only the latest exception. Rethrowing leaves the reader's behaviour unchanged, while
      // BitmapDecoder can still report the exception after decoding.
      this.caughtException = e;
      throw e;
    }
  }

  @Nullable
  IOException getCaughtException() {
    return this.caughtException;
  }
}
