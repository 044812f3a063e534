package com.lanronia.firemonkey.medialibrary;

import androidx.annotation.NonNull;

/**
 * A listener that is notified of the resulting bitmap or an exception that has occurred.
 *
 * @see PhotoActivityClient#setResponseListener(PhotoActivityResponseListener)
 */
@SuppressWarnings("unused")
public interface PhotoActivityResponseListener {
  /**
   * Called to notify of the outcome of a {@link PhotoActivityClient#pickPhoto(PickPhotoActivityRequestParams)}
   * or a {@link PhotoActivityClient#takePhoto(TakePhotoActivityRequestParams)} operation.
   *
   * @param response the resulting bitmap or an exception that has been thrown
   */
  void onResponse(@NonNull final PhotoActivityResponse response);
}
