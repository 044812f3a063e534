package com.lanronia.firemonkey.medialibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Base class for classes responsible for managing photos storage on Android.
 */
abstract class PhotoStorage {

    private final Context context;

    /**
     * Only the application context is kept, so a storage instance never holds on to an Activity.
     */
    PhotoStorage(Context context) {
        Objects.requireNonNull(context, "context");
        this.context = context.getApplicationContext();
    }

    /**
     * Method for retrieving an object responsible for managing photos storage.
     * @param context Context
     * @return PhotoStorage instance
     */
    static PhotoStorage create(Context context) {
        // From Android 10 (Q), the MediaStore implementation is used unless the app still runs
        // with legacy external storage. In that case, and on older versions, direct file access is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Environment.isExternalStorageLegacy()) {
                return new PhotoStorageApi8Impl(context);
            } else {
                return new PhotoStorageApi29Impl(context);
            }
        } else {
            return new PhotoStorageApi8Impl(context);
        }
    }

    /**
     * Creates a file and returns its Uri.
     * @return Uri for the created file
     * @throws IOException
     */
    final Uri createFile() throws IOException {
        // The name is generated here so every subclass gets the same naming scheme.
        String fileName = createFileName();
        return createFile(fileName);
    }

    /**
     * Creates a shareable version of the specified uri.
     * @param sourceUri Source Uri
     * @return The shareable Uri
     */
    Uri createShareableUri(Uri sourceUri) {
        // By default the source Uri is already shareable and is returned unchanged.
        Objects.requireNonNull(sourceUri, "uri");
        return sourceUri;
    }

    /**
     * Deletes the file specified by the uri parameter.
     * @param uri Uri of the file to delete
     */
    abstract void deleteFile(Uri uri);

    /**
     * Saves a jpeg file with the specified data.
     * @param data Data with the file content
     * @return Uri for the created file
     * @throws IOException
     */
    final Uri saveFile(byte[] data) throws IOException {
        Objects.requireNonNull(data, "data");

        String fileName = createFileName();
        return saveFile(fileName, data);
    }

    /**
     * Scans the file specified by the uri parameter for media.
     * @param uri Uri
     */
    void scanFile(Uri uri) {
        // No-op
    }

    /**
     * Derived classes must provide an implementation for creating the specified file.
     * @param fileName File name
     * @return Uri for the created file
     * @throws IOException
     */
    protected abstract Uri createFile(String fileName) throws IOException;

    /**
     * Returns the associated context.
     * @return Context
     */
    protected final Context getContext() {
        return context;
    }

    /**
     * Derived classes must provide an implementation for saving the specified file.
     * @param fileName File name
     * @param data Data associated with the file to be created
     * @return Uri for the created file
     * @throws IOException
     */
    protected abstract Uri saveFile(String fileName, byte[] data) throws IOException;

    /**
     * Returns a file name representing the current time.
     * @return File name
     */
    private static String createFileName() {
        // Locale.US keeps the date digits ASCII whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String dateString = dateFormat.format(new Date());
        // Uptime in milliseconds modulo 1000000 gives a suffix of at most six digits. For example,
        // an uptime of 12345678 ms yields 345678, so a name would be "IMG_20240101_345678.jpg".
        // Names can repeat when two calls fall in the same millisecond, or when uptime values
        // differ by a multiple of 1000000.
        long timestamp = SystemClock.uptimeMillis() % 1000000;
        return "IMG_" + dateString + "_" + timestamp + ".jpg";
    }
}
