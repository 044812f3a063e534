package com.lanronia.firemonkey.medialibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Objects;

/**
 * Class responsible for creating intents for picking a photo through the system picker, as
 * well as converting the result of the request to a Uri.
 */
final class PhotoIntentResolver {

    /**
     * Both contracts are kept as fields so createIntent and parseResult use the same contract for
     * a given presentation; a result must be parsed by the contract that built its intent.
     */
    private final ActivityResultContracts.OpenDocument openDocumentContract =
            new ActivityResultContracts.OpenDocument();
    private final ActivityResultContracts.PickVisualMedia pickMediaContract =
            new ActivityResultContracts.PickVisualMedia();

    /**
     * Creates an intent for the system to pick a photo.
     * @param context Context
     * @param pickerPresentation Specifies how the picker should be presented to the user.
     * @return The intent if the operation succeeds
     */
    Intent createIntent(Context context, PickerPresentation pickerPresentation) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(pickerPresentation, "pickerPresentation");

        // Each enum value maps to one contract. Adding a PickerPresentation value without a case
        // here reaches the default branch and throws.
        switch (pickerPresentation) {
            case LATEST:
                // LATEST restricts the photo picker to images only through the ImageOnly media
                // type.
                return pickMediaContract.createIntent(
                        context,
                        new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());
            case LEGACY:
                // LEGACY opens a document chooser filtered to any image MIME type.
                return openDocumentContract.createIntent(context, new String[] { "image/*" });
            default:
                throw new IllegalStateException("The " + pickerPresentation + " picker presentation is not supported");
        }
    }


    /**
     * Converts the result of a pick photo request to a Uri.
     * @param resultCode Result code of the operation
     * @param intent Intent containing the result
     * @param pickerPresentation Picker presentation associated with the result
     * @return The resulting Uri or null if it was not possible to retrieve it
     */
    Uri parseResult(int resultCode, Intent intent, PickerPresentation pickerPresentation) {
        Objects.requireNonNull(pickerPresentation, "pickerPresentation");

        // The presentation passed here must match the one used for createIntent, because each
        // contract reads its own result shape.
        switch (pickerPresentation) {
            case LATEST:
                // resultCode and intent are passed as given; the contract returns null when
                // nothing was picked.
                return pickMediaContract.parseResult(resultCode, intent);
            case LEGACY:
                return openDocumentContract.parseResult(resultCode, intent);
            default:
                throw new IllegalStateException("The " + pickerPresentation + " picker presentation is not supported");
        }
    }
}
