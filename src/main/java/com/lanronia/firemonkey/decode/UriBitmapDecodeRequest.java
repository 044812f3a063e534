/*
 * Opens the image for a decode request through the content resolver of the request's application
 * context.
 */
package com.lanronia.firemonkey.decode;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** A {@link BitmapDecodeRequest} that uses an {@link android.net.Uri} to create an input stream. */
final class UriBitmapDecodeRequest extends BitmapDecodeRequest {
  @NonNull
  private final Uri uri;

  UriBitmapDecodeRequest(@NonNull final Uri uri,
      @NonNull final BitmapDecodeRequestParams params) {
    super(params);
    this.uri = uri;
  }

  @Override
  @NonNull
  InputStream createInputStream() throws IOException {
    final BitmapDecodeRequestParams params = getParams();
    final Context context = params.getContext();
    final InputStream stream = context.getContentResolver().openInputStream(this.uri);
    // openInputStream can return null instead of throwing, so that case is reported as a
    // FileNotFoundException carrying the URI, keeping the non-null contract.
    if (stream == null) {
      throw new FileNotFoundException(this.uri.toString());
    }

    // BitmapDecoder closes it through the buffered source.
    return stream;
  }
}
