/*
 * Stores JPEG photos through MediaStore in the DCIM/Camera folder of the primary external volume,
 * without touching file paths. The empty-file and save-with-data entry points both go through the
 * private createFile, which inserts a MediaStore row and, only when bytes are given, writes them
 * while the row is marked pending. deleteFile removes a row only after a query confirms that it
 * exists.
 */
package com.lanronia.firemonkey.medialibrary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * API 29 and higher implementation of the PhotoStorage class.
 */
final class PhotoStorageApi29Impl extends PhotoStorage {

    PhotoStorageApi29Impl(Context context) {
        super(context);
    }

    /**
     * Creates a file and returns its Uri.
     * @param fileName File name.
     * @return Uri for the created file
     * @throws IOException
     */
    @Override
    protected Uri createFile(String fileName) throws IOException {
        // Passing null data inserts an empty entry with no pending flag, so the returned Uri
        // points at a file the caller fills later.
        return createFile(fileName, null);
    }

    /**
     * Saves a jpeg file with the specified data.
     * @param fileName File name
     * @param data Data with the file content
     * @return Uri for the created file
     * @throws IOException
     */
    @Override
    protected Uri saveFile(String fileName, byte[] data) throws IOException {
        return createFile(fileName, data);
    }

    @Override
    void deleteFile(Uri sourceUri) {
        Objects.requireNonNull(sourceUri, "uri");

        ContentResolver resolver = getContext().getContentResolver();

        // Querying only the _ID column works as an existence check; a null cursor is allowed
        // because try-with-resources skips closing a null resource.
        try (Cursor cursor = resolver.query(sourceUri, new String[] { MediaStore.Images.Media._ID }, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                resolver.delete(sourceUri, null, null);
            }
        }
    }

    private Uri createFile(String fileName, byte[] data) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // Pending entries stay hidden from other apps until the flag is cleared, so a half-written
        // photo is not visible; the flag is reset to 0 after the write succeeds.
        if (data != null) {
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        ContentResolver resolver = getContext().getContentResolver();
        Uri destinationUri = resolver.insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

        if (destinationUri == null) {
            throw new FileNotCreatedException(fileName);
        }

        if (data != null) {
            try (OutputStream outputStream = resolver.openOutputStream(destinationUri)) {
                if (outputStream == null) {
                    throw new FileNotFoundException(destinationUri.toString());
                }

                outputStream.write(data);
            } catch (IOException exception) {
                // On a failed write the inserted row is removed so no empty or partial entry is
                // left behind, and the original exception still reaches the caller.
                resolver.delete(destinationUri, null, null);
                throw exception;
            }

            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);

            resolver.update(destinationUri, values, null, null);
        }

        return destinationUri;
    }
}
