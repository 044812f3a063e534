/*
 * Runs the library's example as a single Robolectric test. A host Activity ties a
 * PhotoActivityClient to its lifecycle. The test saves a generated bitmap through PhotoClient,
 * then asks the client to pick a photo, answers the picker with the Uri of the saved MediaStore
 * row and prints the decoded size. It then launches BiometricFragmentActivity from the host,
 * drives it to resumed and lets ShadowBiometricPrompt report a success. Each asynchronous answer
 * lands in an AtomicReference that await polls while draining the main looper, so every step waits
 * for the one before it.
 */
package com.lanronia.firemonkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Size;

import androidx.biometric.BiometricPrompt;

import com.lanronia.firemonkey.biometricauth.BiometricFragmentActivity;
import com.lanronia.firemonkey.biometricauth.BiometricFragmentActivityListener;
import com.lanronia.firemonkey.medialibrary.PhotoActivityClient;
import com.lanronia.firemonkey.medialibrary.PhotoActivityResponse;
import com.lanronia.firemonkey.medialibrary.PhotoClient;
import com.lanronia.firemonkey.medialibrary.PhotoResponse;
import com.lanronia.firemonkey.medialibrary.PickPhotoActivityRequestParams;
import com.lanronia.firemonkey.medialibrary.PickerPresentation;
import com.lanronia.firemonkey.medialibrary.SavePhotoRequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The library's example: a host app's Activity, integrated as PhotoActivityClient's class comment
 * shows, saves a photo with PhotoClient and picks it back (the example answers the photo picker
 * with the saved photo's Uri), then prints the decoded size. Then it starts the biometric prompt,
 * answers it as the fingerprint sensor would and prints the result. Robolectric plays Android;
 * the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExample {

    /** The host app's Activity. */
    public static class MainActivity extends Activity {
        /**
         * Created in onCreate. The test reaches this same instance to call pickPhoto, so the
         * picker's answer that comes through onActivityResult finds the client that made the
         * request.
         */
        PhotoActivityClient photoActivityClient;
        /**
         * Filled by the client's response listener and null until a response arrives, which is the
         * condition await waits on.
         */
        final AtomicReference<PhotoActivityResponse> response = new AtomicReference<>();

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request codes the client reserved are passed to it. Any other code goes to the
            // default handling, so the host can start its own activities for result next to the
            // client's.
            if (PhotoActivityClient.isReservedRequestCode(requestCode)) {
                photoActivityClient.handleResult(requestCode, resultCode, data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The client is built before restoreState and setResponseListener are called. A
            // request that was pending when state was saved is restored into this new instance,
            // and its answer still reaches this listener.
            this.photoActivityClient = new PhotoActivityClient(this);
            if (savedInstanceState != null) {
                this.photoActivityClient.restoreState(savedInstanceState);
            }
            // Each response the client delivers replaces the value held in response.
            this.photoActivityClient.setResponseListener(response::set);
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Adds the client's state to the Activity's Bundle, which restoreState in onCreate
            // reads back.
            this.photoActivityClient.saveState(outState);
        }
    }

    /**
     * Polls up to 500 rounds of idle plus a 20 ms sleep, about 10 seconds in all. It returns
     * whatever the reference holds then, which is null if nothing was set.
     */
    static <T> T await(AtomicReference<T> value) throws InterruptedException {
        for (int i = 0; i < 500 && value.get() == null; i++) {
            // Runs the tasks queued on the main looper, which Robolectric holds until told to run
            // them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value.get();
    }

    @Test
    public void run() throws Exception {
        // setup takes the Activity through create, start and resume, so onCreate has already built
        // photoActivityClient.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A single-color 640x480 bitmap is the photo that gets saved and later picked back.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        AtomicReference<PhotoResponse> saved = new AtomicReference<>();
        // The save completes asynchronously through saved::set. It is awaited before the pick
        // because the picker's answer names the row this save inserts.
        new PhotoClient(activity).savePhoto(
                SavePhotoRequestParams.newBuilder().setBitmap(photo).build(), saved::set);
        System.out.println("Saved a 640x480 photo: " + await(saved).isSuccessful());

        // Requests a photo of at most 320x320 through the LATEST picker. The client starts an
        // activity for result, which Robolectric records instead of launching.
        activity.photoActivityClient.pickPhoto(PickPhotoActivityRequestParams.newBuilder()
                .setMaximumSize(new Size(320, 320))
                .setPickerPresentation(PickerPresentation.LATEST).build());
        // The recorded Intent and its request code are both needed by receiveResult to route the
        // answer back through onActivityResult.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The photo picker answers with the photo that was saved: the MediaStore row it inserted.
        Uri savedUri = ContentUris.withAppendedId(
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri(), 1);
        // The id 1 is appended because the save is the shadow resolver's first insert, and the
        // resulting Uri names that row.
        System.out.println("Picker " + picker.intent.getAction() + " answers " + savedUri);
        // receiveResult calls the Activity's onActivityResult with the picker's request code. The
        // reserved-code branch therefore hands the Uri to the client, which decodes the photo.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(savedUri));
        // The picked photo should come back decoded to fit within 320x320.
        Bitmap picked = await(activity.response).getResult();
        System.out.println("Picked photo decoded to " + picked.getWidth() + "x"
                + picked.getHeight());

        // Holds the text built in onAuthenticationResult and stays null until the prompt reports a
        // result.
        AtomicReference<String> result = new AtomicReference<>();
        // start launches the prompt from the host with the listener. Robolectric only records that
        // launch, so the activity is built below from the recorded Intent.
        BiometricFragmentActivity.start(activity, new BiometricFragmentActivityListener() {
            @Override
            public void onStarted(BiometricFragmentActivity prompt) {
                // authenticate is called from onStarted, once the prompt activity is running.
                // BiometricPrompt needs negative button text when device credentials are not
                // allowed.
                prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Unlock").setNegativeButtonText("Cancel").build());
            }

            @Override
            public void onFinished() {
                System.out.println("Biometric prompt finished");
            }

            @Override
            public void onAuthenticationResult(int code, int errorCode, CharSequence errString) {
                // Only AUTHENTICATION_RESULT_SUCCESS becomes "success". Any other code is printed
                // together with its error code and message.
                result.set(code == BiometricFragmentActivity.AUTHENTICATION_RESULT_SUCCESS
                        ? "success" : "result " + code + ", error " + errorCode + " " + errString);
            }
        });
        // setup takes the prompt activity to resumed, which is where onStarted gets its chance to
        // call authenticate.
        ActivityController<BiometricFragmentActivity> prompt = Robolectric.buildActivity(
                BiometricFragmentActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Running the queued main-thread work lets the authentication session start before
        // ShadowBiometricPrompt answers it.
        shadowOf(Looper.getMainLooper()).idle();
        // The fingerprint sensor accepts the finger.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // await drains the looper until the listener has stored its text, which is "success" when
        // the simulated finger is accepted.
        System.out.println("Biometric prompt answered: " + await(result));
        // Moves the finished prompt through pause, stop and destroy as Android would. onFinished,
        // and so its printed line, comes only after this.
        prompt.pause().stop().destroy();
    }
}
