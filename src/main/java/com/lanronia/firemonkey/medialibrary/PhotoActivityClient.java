package com.lanronia.firemonkey.medialibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;

import com.lanronia.firemonkey.decode.BitmapDecodeRequest;
import com.lanronia.firemonkey.decode.BitmapDecodeRequestParams;
import com.lanronia.firemonkey.decode.BitmapDecoder;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A client that augments an {@link Activity} with actions which allow picking a photo from the
 * photo intent provided by the platform and creating a new one.
 *
 * <pre class="prettyprint">
 * public class MainActivity extends Activity {
 *
 *   private PhotoActivityClient photoActivityClient;
 *
 *   {@code @Override}
 *   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 *     if (PhotoActivityClient.isReservedRequestCode(requestCode)) {
 *       photoActivityClient.handleResult(requestCode, resultCode, data);
 *     } else {
 *       super.onActivityResult(requestCode, resultCode, data);
 *     }
 *   }
 *
 *   {@code @Override}
 *   protected void onCreate(Bundle savedInstanceState) {
 *     super.onCreate(savedInstanceState);
 *
 *     this.photoActivityClient = new PhotoActivityClient(this);
 *     if (savedInstanceState != null) {
 *       this.photoActivityClient.restoreState(savedInstanceState);
 *     }
 *     this.photoActivityClient.setResponseListener(response -> {
 *       if (response.isSuccessful()) {
 *         // Use the bitmap
 *       } else if (response.isCancelled()) {
 *         // Request cancelled
 *       } else {
 *         // Request failed
 *       }
 *     });
 *   }
 *
 *   {@code @Override}
 *   protected void onSaveInstanceState(Bundle outState) {
 *     super.onSaveInstanceState(outState);
 *     this.photoActivityClient.saveState(outState);
 *   }
 * }
 * </pre>
 *
 * @apiNote
 *   The client stores a log of pending requests to be answered by later calls to {@link
 *   PhotoActivityClient#handleResult(int, int, Intent)}. It is important to integrate the client
 *   into the activity's lifecycle by calling {@link PhotoActivityClient#restoreState(Bundle)} from
 *   {@link Activity#onCreate(Bundle)} and {@link PhotoActivityClient#saveState(Bundle)} from
 *   {@link Activity#onSaveInstanceState(Bundle)}, so that pending requests survive a
 *   configuration change.
 */
@SuppressWarnings("unused")
@UiThread
public final class PhotoActivityClient {
  /** Key used to store/restore incomplete requests from and to an instance state. */
  private static final String KEY_PHOTO_REQUESTS =
      "com.lanronia.firemonkey.medialibrary.photo_requests";

  /**
   * The magic request codes are here to integrate this library with the minimum impact to the
   * client using it.
   */
  private static final int REQUEST_CODE_PICK_PHOTO = Integer.MAX_VALUE;
  /**
   * Both codes sit at the top of the int range, away from an app's usual small codes.
   * isReservedRequestCode accepts exactly these two.
   */
  private static final int REQUEST_CODE_TAKE_PHOTO = Integer.MAX_VALUE - 1;

  /**
   * Volatile because postResponse reads it from the background thread, while it is set on the main
   * thread.
   */
  @Nullable
  private volatile PhotoActivityResponseListener responseListener;
  @NonNull
  private final Activity activity;
  @NonNull
  private final PhotoStorage photoStorage;
  @NonNull
  private final Executor mainExecutor;
  @NonNull
  private final ExecutorService backgroundExecutor;
  @NonNull
  private final Deque<PhotoActivityRequest> photoRequests;
  @NonNull
  private final PhotoIntentResolver intentResolver;

  /**
   * Creates and returns a new instance of {@link PhotoActivityClient} that will be used to invoke
   * the platform actions from the provided {@link Activity}.
   *
   * <p>To support state handling, the constructor may be called before the {@link
   * Activity#onStart()} lifecycle callback, preferably from within {@link Activity#onCreate(Bundle)}.
   *
   * @param activity the activity to request the action from
   */
  @MainThread
  public PhotoActivityClient(@NonNull final Activity activity) {
    Objects.requireNonNull(activity, "activity");
    this.activity = activity;
    this.photoStorage = PhotoStorage.create(activity);
    this.mainExecutor = ContextCompat.getMainExecutor(activity);
    // At most one worker and no idle core thread. Tasks run one at a time in submission order, and
    // the thread ends after 30 seconds of idleness.
    this.backgroundExecutor = new ThreadPoolExecutor(0, 1, 30,
        TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    // Pending requests, newest first. The deque is not thread-safe, so it is touched only on the
    // main thread.
    this.photoRequests = new ArrayDeque<>();
    this.intentResolver = new PhotoIntentResolver();
  }

  /**
   * Returns {@code true} if the {@code requestCode} is reserved for the Photo Activity Client's use.
   * Use this to avoid conflicting use of integer codes.
   */
  public static boolean isReservedRequestCode(final int requestCode) {
    return requestCode == REQUEST_CODE_PICK_PHOTO || requestCode == REQUEST_CODE_TAKE_PHOTO;
  }

  private void handlePickPhotoResult(@NonNull final PickPhotoActivityRequest photoRequest,
      final int resultCode, @Nullable final Intent data) {
    // A null URI means the picker returned no image, and it is reported as a cancellation.
    @Nullable
    final Uri uri = this.intentResolver.parseResult(resultCode, data,
        photoRequest.getPickerPresentation());

    if (uri != null) {
      // Decoding reads and may scale the image, so it runs on the worker thread, and postResponse
      // moves the result back to the main thread.
      this.backgroundExecutor.execute(() -> {
        final BitmapDecodeRequestParams params =  BitmapDecodeRequestParams.newBuilder(this.activity)
                .setMaximumSize(photoRequest.getMaximumSize())
                .build();
        final BitmapDecodeRequest decodeRequest = BitmapDecodeRequest.create(uri, params);

        try {
          final Bitmap bitmap = BitmapDecoder.decode(decodeRequest);
          postResponse(PhotoActivityResponse.forSuccess(PhotoActivityRequestKind.PICK, bitmap));
        } catch (IOException e) {
          postResponse(PhotoActivityResponse.forFailure(PhotoActivityRequestKind.PICK, e));
        }
      });
    } else {
      postResponse(PhotoActivityResponse.forCancellation(PhotoActivityRequestKind.PICK));
    }
  }

  /**
   * Handles the result of an activity started by this client. This method should be called from
   * {@link Activity#onActivityResult(int, int, Intent)} for reserved request codes only.
   *
   * @param requestCode the request code the activity was started with
   * @param resultCode the result code returned by the activity
   * @param data the data returned by the activity
   */
  @MainThread
  public void handleResult(final int requestCode, final int resultCode,
      @Nullable final Intent data) {
    // Takes the newest pending request. When nothing is pending, for example after state was not
    // restored, the result is dropped and no response is sent.
    final PhotoActivityRequest request = this.photoRequests.pollFirst();
    if (request == null) {
      return;
    }

    // The request code decides the cast, so the request at the head must be of the matching kind.
    // An unknown code discards the polled request.
    switch (requestCode) {
      case REQUEST_CODE_TAKE_PHOTO:
        handleTakePhotoResult((TakePhotoActivityRequest) request, resultCode);
        break;
      case REQUEST_CODE_PICK_PHOTO:
        handlePickPhotoResult((PickPhotoActivityRequest) request, resultCode, data);
        break;
      default:
        break;
    }
  }

  private void handleTakePhotoResult(@NonNull final TakePhotoActivityRequest request,
      final int resultCode) {
    // Decoding, scanning and deleting all touch storage, so the whole result handling runs on the
    // worker thread.
    this.backgroundExecutor.execute(() -> {
      final Uri uri = request.getUri();
        if (resultCode == Activity.RESULT_OK) {
          final BitmapDecodeRequestParams params = BitmapDecodeRequestParams.newBuilder(this.activity)
                  .setMaximumSize(request.getMaximumSize())
                  .build();
          final BitmapDecodeRequest decodeRequest = BitmapDecodeRequest.create(uri, params);

          try {
            final Bitmap bitmap = BitmapDecoder.decode(decodeRequest);
            // The response is posted before the file is scanned or deleted, so the listener does
            // not wait for either step.
            postResponse(PhotoActivityResponse.forSuccess(PhotoActivityRequestKind.TAKE, bitmap));
            if (request.isPersistent()) {
              this.photoStorage.scanFile(uri);
            } else {
              // A non-persistent file existed only to receive the camera output, and it is removed
              // once the bitmap is decoded.
              this.photoStorage.deleteFile(uri);
            }
          } catch (IOException e) {
            postResponse(PhotoActivityResponse.forFailure(PhotoActivityRequestKind.TAKE, e));
            // A non-persistent file is removed when its photo cannot be decoded too.
            if (!request.isPersistent()) {
              this.photoStorage.deleteFile(uri);
            }
          }
        } else {
          // On cancellation, the file created for the photo is no longer needed.
          postResponse(PhotoActivityResponse.forCancellation(PhotoActivityRequestKind.TAKE));
          this.photoStorage.deleteFile(uri);
        }
      }
    );
  }

  private boolean isMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /**
   * Opens the photo picker supplying it with parameters from {@code requestParams}.
   *
   * @param requestParams the picker request param set
   */
  @MainThread
  public void pickPhoto(@NonNull final PickPhotoActivityRequestParams requestParams) {
    Objects.requireNonNull(requestParams, "requestParams");
    final PickerPresentation pickerPresentation = requestParams.getPickerPresentation();
    final Intent intent = this.intentResolver.createIntent(this.activity, pickerPresentation);
    // Recorded before the picker starts, so the request is pending when the result arrives, and
    // saveState includes it in the meantime.
    this.photoRequests.offerFirst(new PickPhotoActivityRequest(requestParams.getMaximumSize(),
        pickerPresentation));
    this.activity.startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
  }

  @SuppressWarnings("ConstantConditions")
  private void postResponse(@NonNull final PhotoActivityResponse response) {
    // Read once into a local, so a concurrent setResponseListener cannot change the listener
    // between the null check and the call.
    final PhotoActivityResponseListener responseListener = this.responseListener;
    if (responseListener != null) {
      // Both branches run the listener on the main thread. Calls already on it are made directly,
      // without an extra posting.
      if (isMainThread()) {
        responseListener.onResponse(response);
      } else {
        this.mainExecutor.execute(() -> responseListener.onResponse(response));
      }
    }
  }

  /**
   * Restores the pending requests saved by {@link PhotoActivityClient#saveState(Bundle)}. This
   * method should be called from within {@link Activity#onCreate(Bundle)}.
   *
   * @param in the bundle used by {@link Activity#onCreate(Bundle)} to pass
   *     the previously supplied state to the instance created as a consequence of the configuration
   *     change
   */
  @MainThread
  public void restoreState(@NonNull final Bundle in) {
    Objects.requireNonNull(in, "in");
    // Nothing saved means nothing was pending, because saveState writes the key only when the
    // deque is not empty.
    final Parcelable[] stateParcelables = in.getParcelableArray(KEY_PHOTO_REQUESTS);
    if (stateParcelables == null) {
      return;
    }

    for (final Parcelable parcelable : stateParcelables) {
      // Appending in saved order keeps the newest-first order that toArray produced in saveState.
      this.photoRequests.offerLast((PhotoActivityRequest) parcelable);
    }
  }

  /**
   * Stores state information regarding the operation invoked. This method should be called from
   * {@link Activity#onSaveInstanceState(Bundle)}.
   *
   * @param out the bundle used by {@link Activity#onSaveInstanceState(Bundle)} to persist
   *     {@link PhotoActivityClient}'s state
   */
  @MainThread
  public void saveState(@NonNull final Bundle out) {
    Objects.requireNonNull(out, "out");
    if (!this.photoRequests.isEmpty()) {
      // toArray walks from first (newest) to last, which matches the order in which restoreState
      // appends.
      out.putParcelableArray(KEY_PHOTO_REQUESTS, this.photoRequests.toArray(new Parcelable[0]));
    }
  }

  /**
   * Sets the listener that will be notified of the operation's success, cancellation or failure.
   *
   * @param listener the listener to attach
   */
  @MainThread
  public void setResponseListener(@Nullable final PhotoActivityResponseListener listener) {
    // With a null listener, later responses are dropped rather than queued.
    this.responseListener = listener;
  }

  /**
   * Opens the Camera app to capture a photo. The photo will be added to the device's Gallery if
   * {@link TakePhotoActivityRequestParams#isPersistent()} is set, otherwise the file is deleted
   * after the photo has been decoded.
   *
   * @param requestParams the request parameters
   */
  @MainThread
  public void takePhoto(@NonNull final TakePhotoActivityRequestParams requestParams) {
    Objects.requireNonNull(requestParams, "requestParams");
    // The file is created in the background; the camera is started on the main thread.
    this.backgroundExecutor.execute(() -> {
      try {
        final Uri uri = this.photoStorage.createFile();
        this.mainExecutor.execute(() -> {
          final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
              .putExtra(MediaStore.EXTRA_OUTPUT, this.photoStorage.createShareableUri(uri));
          // Pushed on the main thread right before the camera starts, so it is at the head of the
          // deque when handleResult polls.
          this.photoRequests.offerFirst(new TakePhotoActivityRequest(requestParams.getMaximumSize(),
              uri, requestParams.isPersistent()));
          this.activity.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        });
      } catch (IOException e) {
        // When the file cannot be created, the camera is never started and the failure goes
        // directly to the listener.
        postResponse(PhotoActivityResponse.forFailure(PhotoActivityRequestKind.TAKE, e));
      }
    });
  }
}
