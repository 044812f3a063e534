package com.lanronia.firemonkey.medialibrary;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * API 8 and higher implementation of the PhotoStorage class.
 */
final class PhotoStorageApi8Impl extends PhotoStorage {

    PhotoStorageApi8Impl(Context context) {
        super(context);
    }

    @Override
    Uri createShareableUri(Uri sourceUri) {
        // Below Android N the file Uri is returned unchanged; from N on it is wrapped by
        // FileProvider under the authority packageName + ".fileprovider", which the app must
        // declare.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return super.createShareableUri(sourceUri);
        }

        Objects.requireNonNull(sourceUri, "uri");

        File file = getFileForUri(sourceUri);
        Context context = getContext();
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Creates a file and returns its Uri.
     * @param fileName File name
     * @return Uri for the created file
     * @throws IOException
     */
    @Override
    protected Uri createFile(String fileName) throws IOException {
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

        File file = getFileForUri(sourceUri);

        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    void scanFile(Uri sourceUri) {
        Objects.requireNonNull(sourceUri, "uri");

        String path = sourceUri.getPath();

        if (path == null) {
            throw new IllegalArgumentException("The " + sourceUri + " uri does not contain a path");
        }

        // The path is indexed as image/jpeg with no completion listener, so this call returns
        // before the scan finishes.
        MediaScannerConnection.scanFile(
                getContext(),
                new String[] { path },
                new String[] { "image/jpeg" },
                /* onScanCompletedListener */ null);
    }

    private Uri createFile(String fileName, byte[] data) throws IOException {
        File file = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                fileName);

        boolean fileCreated;

        try {
            // createNewFile returns false when a file with this name already exists, and that case
            // is reported as FileNotCreatedException instead of overwriting the file.
            fileCreated = file.createNewFile();
        } catch (IOException exception) {
            throw new FileNotCreatedException(fileName, exception);
        }

        if (!fileCreated) {
            throw new FileNotCreatedException(fileName);
        }

        if (data != null) {
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(data);
            } catch (IOException exception) {
                // A failed write removes the partly written file before rethrowing, so no
                // truncated photo remains in DCIM.
                file.delete();
                throw exception;
            }
        }

        return Uri.fromFile(file);
    }

    private File getFileForUri(Uri uri) {
        String path = uri.getPath();

        if (path == null) {
            throw new IllegalArgumentException("The " + uri + " uri does not contain a path");
        }

        return new File(path);
    }
}
