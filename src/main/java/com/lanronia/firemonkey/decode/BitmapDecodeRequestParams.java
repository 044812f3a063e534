package com.lanronia.firemonkey.decode;

import android.content.Context;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * The bitmap decode request parameters describe the context needed to decode a bitmap from an
 * {@link java.io.InputStream} into a {@link android.graphics.Bitmap} as well as the decoding options.
 *
 * @hide
 */
public final class BitmapDecodeRequestParams {
  @NonNull
  private final Context context;
  /**
   * Null means there is no limit, and both decoders then return the bitmap at its full decoded
   * size.
   */
  @Nullable
  private final Size maximumSize;

  /**
   * Copies the builder's values, so setter calls made on the builder after build() do not change
   * params that already exist.
   */
  private BitmapDecodeRequestParams(@NonNull final Builder builder) {
    this.context = builder.context;
    this.maximumSize = builder.maximumSize;
  }

  /**
   * Creates and returns {@link BitmapDecodeRequestParams.Builder} for the purpose of creating
   * {@link BitmapDecodeRequestParams}.
   *
   * @param context the context to bind to the decode operation
   * @return the builder to build {@link BitmapDecodeRequestParams}.
   */
  @NonNull
  public static Builder newBuilder(@NonNull final Context context) {
    return new Builder(context);
  }

  @NonNull
  Context getContext() {
    return this.context;
  }

  @Nullable
  Size getMaximumSize() {
    return this.maximumSize;
  }

  /**
   * Builds the decode options using provided parameters.
   *
   * @see BitmapDecodeRequestParams#newBuilder(Context)
   */
  @SuppressWarnings("unused")
  public static final class Builder {
    @NonNull
    private final Context context;
    @Nullable
    private Size maximumSize;

    public Builder(@NonNull final Context context) {
      Objects.requireNonNull(context, "context");
      // Keeps the application context rather than the one passed in, so a decode that runs later
      // on a background thread does not hold on to an Activity.
      this.context = context.getApplicationContext();
    }

    @NonNull
    public BitmapDecodeRequestParams build() {
      return new BitmapDecodeRequestParams(this);
    }

    @NonNull
    public Builder setMaximumSize(@Nullable final Size maximumSize) {
      this.maximumSize = maximumSize;
      return this;
    }
  }
}
