package com.lanronia.firemonkey.decode;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * A description of the decode operation to perform with
 * {@link com.lanronia.firemonkey.decode.BitmapDecoder}.
 *
 * @hide
 */
public abstract class BitmapDecodeRequest {
  @NonNull
  private final BitmapDecodeRequestParams params;

  /**
   * Package-private, so requests come only from create(). The params are stored as given and are
   * read by the decoders through getParams().
   */
  BitmapDecodeRequest(@NonNull final BitmapDecodeRequestParams params) {
    this.params = params;
  }

  /**
   * Creates a {@code BitmapDecodeRequest} that instantiates an {@link java.io.InputStream} from
   * the provided {@link android.net.Uri}.
   *
   * @param uri the URI of the bitmap to decode
   * @param params the parameters for decoding the bitmap
   * @return the newly instantiated bitmap decode request
   */
  @NonNull
  public static BitmapDecodeRequest create(@NonNull final Uri uri,
      @NonNull final BitmapDecodeRequestParams params) {
    Objects.requireNonNull(uri, "uri");
    Objects.requireNonNull(params, "params");
    return new UriBitmapDecodeRequest(uri, params);
  }

  /**
   * BitmapDecoder wraps the returned stream in a buffered source and closes it through that
   * source. The caller must not close it.
   */
  @NonNull
  abstract InputStream createInputStream() throws IOException;

  @NonNull
  BitmapDecodeRequestParams getParams() {
    return this.params;
  }
}
