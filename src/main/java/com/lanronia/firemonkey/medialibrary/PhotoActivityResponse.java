package com.lanronia.firemonkey.medialibrary;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Hold the outcome of an {@link PhotoActivityClient#takePhoto(TakePhotoActivityRequestParams)} or
 * {@link PhotoActivityClient#pickPhoto(PickPhotoActivityRequestParams)} operation. It can be either
 * a failure, cancellation, or a successfully retrieved {@link Bitmap}.
 *
 * @see PhotoActivityClient
 */
@SuppressWarnings("unused")
public final class PhotoActivityResponse {
  @NonNull
  private final PhotoActivityRequestKind requestKind;
  @Nullable
  private final Bitmap result;
  @Nullable
  private final Exception exception;

  /**
   * The state is fixed by the factory used. A cancellation has neither a bitmap nor an exception,
   * a failure has only an exception, and a success has only a bitmap.
   */
  private PhotoActivityResponse(@NonNull final PhotoActivityRequestKind requestKind,
      @Nullable final Bitmap result, @Nullable final Exception exception) {
    this.requestKind = requestKind;
    this.result = result;
    this.exception = exception;
  }

  /**
   * Constructs a response for a cancelled operation.
   *
   * @param requestKind the type of the original request
   * @return the newly constructed response
   */
  public static PhotoActivityResponse forCancellation(
      @NonNull final PhotoActivityRequestKind requestKind) {
    Objects.requireNonNull(requestKind, "requestKind");
    return new PhotoActivityResponse(requestKind, null, null);
  }

  /**
   * Constructs a response for a failed operation.
   *
   * @param requestKind the operation type the request was executed with
   * @param exception the exception that was thrown
   * @return the newly constructed response
   */
  public static PhotoActivityResponse forFailure(
      @NonNull final PhotoActivityRequestKind requestKind, @NonNull final Exception exception) {
    Objects.requireNonNull(requestKind, "requestKind");
    Objects.requireNonNull(exception, "exception");
    return new PhotoActivityResponse(requestKind, null, exception);
  }

  /**
   * Constructs a response for a successful operation.
   *
   * @param requestKind the operation type the request was executed with
   * @param result the resulting bitmap
   * @return the newly constructed response
   */
  public static PhotoActivityResponse forSuccess(
      @NonNull final PhotoActivityRequestKind requestKind, @NonNull final Bitmap result) {
    Objects.requireNonNull(requestKind, "requestKind");
    Objects.requireNonNull(result, "result");
    return new PhotoActivityResponse(requestKind, result, null);
  }

  /**
   * Gets the {@link Exception} that has been thrown upon failure.
   *
   * @return the exception that has been thrown
   */
  @Nullable
  public Exception getException() {
    return exception;
  }

  /**
   * Gets the kind of the operation that this response represents.
   *
   * @return the request kind
   */
  @NonNull
  public PhotoActivityRequestKind getRequestKind() {
    return requestKind;
  }

  /**
   * Gets the resulting {@link Bitmap} of the operation.
   *
   * @return the resulting bitmap
   */
  @Nullable
  public Bitmap getResult() {
    // Non-null exactly when isSuccessful() is true.
    return result;
  }

  /**
   * Tests if the request has been cancelled.
   *
   * @return {@code true} if the request has been cancelled.
   */
  public boolean isCancelled() {
    // Holds only for forCancellation responses, because the other factories reject a null bitmap
    // and a null exception.
    return result == null && exception == null;
  }

  /**
   * Tests if the request has been completed successfully.
   *
   * @return {@code true} if the request has been completed successfully.
   */
  public boolean isSuccessful() {
    // A failure is the remaining case: neither successful nor cancelled, and getException()
    // returns a non-null value.
    return result != null && exception == null;
  }
}
