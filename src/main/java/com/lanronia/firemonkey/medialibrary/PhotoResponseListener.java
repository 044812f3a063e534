package com.lanronia.firemonkey.medialibrary;

/**
 * Listener interface for receiving photo responses.
 */
public interface PhotoResponseListener {

    /**
     * Called when a given photo response is available.
     * @param response Response.
     */
    void onResponse(PhotoResponse response);
}
