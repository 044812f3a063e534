package com.lanronia.firemonkey.medialibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The client that compresses a bitmap to JPEG and saves it through {@link PhotoStorage}.
 *
 * @apiNote The work is done on a background thread. The callback will be invoked on the main
 *     thread.
 */
@UiThread
public final class PhotoClient {
  /**
   * JPEG quality on the 0 to 100 scale used by Bitmap.compress.
   */
  private static final int BITMAP_COMPRESSION_QUALITY = 75;

  @NonNull
  private final PhotoStorage photoStorage;
  @NonNull
  private final Executor mainExecutor;
  @NonNull
  private final ExecutorService backgroundExecutor;

  /**
   * Constructs the client and binds it to the provided {@link Context}.
   *
   * @param context the context to bind to the client
   */
  @MainThread
  public PhotoClient(@NonNull final Context context) {
    this.photoStorage = PhotoStorage.create(context);
    this.mainExecutor = ContextCompat.getMainExecutor(context);
    // One worker and no core thread. Saves run one after another in call order, and the thread
    // ends after 30 seconds of idleness.
    this.backgroundExecutor = new ThreadPoolExecutor(0, 1, 30,
        TimeUnit.SECONDS, new LinkedBlockingQueue<>());
  }

  @NonNull
  @WorkerThread
  private static byte[] compressBitmap(@NonNull final Bitmap bitmap) throws IOException {
    Objects.requireNonNull(bitmap, "bitmap");
    // The whole JPEG is held in memory before it is handed to the storage.
    try (final ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, BITMAP_COMPRESSION_QUALITY, stream)) {
        throw new IOException("Unable to compress the bitmap");
      }
      return stream.toByteArray();
    }
  }

  private void postResponse(@Nullable final PhotoResponseListener photoResponseListener,
      @NonNull final PhotoResponse photoResponse) {
    if (photoResponseListener != null) {
      // Always posted, never called inline, so the listener runs on the main thread.
      this.mainExecutor.execute(() -> photoResponseListener.onResponse(photoResponse));
    }
  }

  /**
   * Saves the {@code bitmap}.
   *
   * @param requestParams the request parameters
   * @param listener the response listener
   */
  @MainThread
  public void savePhoto(@NonNull final SavePhotoRequestParams requestParams,
      @Nullable final PhotoResponseListener listener) {
    Objects.requireNonNull(requestParams, "requestParams");
    this.backgroundExecutor.execute(() -> {
      final Bitmap bitmap = requestParams.getBitmap();
      try {
        final byte[] bytes = compressBitmap(bitmap);
        // Recycled only after compression, once the bytes exist. The caller must not use the
        // bitmap afterwards when shouldRecycle is set.
        if (requestParams.shouldRecycle()) {
          bitmap.recycle();
        }
        final Uri uri = this.photoStorage.saveFile(bytes);
        // Success is posted before the media scan, so the scan does not delay the response.
        postResponse(listener, PhotoResponse.forSuccess());
        this.photoStorage.scanFile(uri);
      } catch (IOException e) {
        postResponse(listener, PhotoResponse.forFailure(e));
      }
    });
  }
}
