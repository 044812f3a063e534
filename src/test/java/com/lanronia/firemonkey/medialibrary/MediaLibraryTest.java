/*
 * Drives PhotoActivityClient and PhotoClient from a plain host Activity while the test plays the
 * other apps. It reads the Intents the client starts for result, writes camera output and
 * registers picked-photo streams through the shadow ContentResolver, and feeds results back with
 * handleResult. Responses arrive asynchronously, so await and awaitStarted poll while idling the
 * main looper. The tests cover picking with both picker presentations, taking with and without
 * persistence, a cancelled camera, pending state passed through a Parcel, saving a bitmap to
 * MediaStore, and legacy storage in the public DCIM folder.
 */
package com.lanronia.firemonkey.medialibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 12-15: a host Activity calls PhotoActivityClient and PhotoClient; the test plays the apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaLibraryTest {
    /**
     * Every pick and take asks for at most 100x100, and the expected sizes below are derived from
     * it.
     */
    private static final Size MAXIMUM = new Size(100, 100);
    /**
     * A picker content Uri that the tests register a stream for before answering with it.
     */
    private static final Uri PICKED = Uri.parse("content://media/picker/0/images/7");

    private Activity activity;
    private ContentResolver resolver;
    /**
     * Every client made with client() shares this reference. Tests reset it to null between
     * requests so await waits for the next response instead of returning the previous one.
     */
    private final AtomicReference<PhotoActivityResponse> response = new AtomicReference<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = activity.getContentResolver();
    }

    private PhotoActivityClient client(Activity host) {
        PhotoActivityClient client = new PhotoActivityClient(host);
        client.setResponseListener(response::set);
        return client;
    }

    /**
     * Encodes a single-color bitmap, so only the given width and height matter to the tests that
     * decode it.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Up to 250 rounds of idle plus a 20 ms sleep, about 5 seconds, after which it returns
     * whatever is held, possibly null.
     */
    static <T> T await(AtomicReference<T> value) throws InterruptedException {
        for (int i = 0; i < 250 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value.get();
    }

    /**
     * Polls like await, but for the next activity started for result. Reading a start consumes it,
     * so each request needs its own call.
     */
    private IntentForResult awaitStarted() throws InterruptedException {
        AtomicReference<IntentForResult> started = new AtomicReference<>();
        for (int i = 0; i < 250 && started.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started.set(shadowOf(activity).getNextStartedActivityForResult());
            Thread.sleep(20);
        }
        return started.get();
    }

    private PickPhotoActivityRequestParams pick(PickerPresentation presentation) {
        return PickPhotoActivityRequestParams.newBuilder().setMaximumSize(MAXIMUM)
                .setPickerPresentation(presentation).build();
    }

    /** A MediaStore row for the Uri, as MediaStore answers the query before a delete. */
    private void answerQueryFor(Uri uri) {
        // setCursor makes a query on this Uri return this cursor, which answers only the row count
        // of 1 and a close that does nothing.
        shadowOf(resolver).setCursor(uri, new BaseCursor() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public void close() {
            }
        });
    }

    @Test
    public void pickStartsThePickerAndDecodesThePickedPhotoWithinTheMaximumSize() throws Exception {
        PhotoActivityClient client = client(activity);
        client.pickPhoto(pick(PickerPresentation.LEGACY));
        // The LEGACY presentation opens a document picker limited to image MIME types, under a
        // request code the client reserved.
        IntentForResult legacy = awaitStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, legacy.intent.getAction());
        assertArrayEquals(new String[] {"image/*"},
                legacy.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(PhotoActivityClient.isReservedRequestCode(legacy.requestCode));
        // A cancelled result with no data Intent gives a cancelled response.
        client.handleResult(legacy.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(await(response).isCancelled());

        // Cleared so the next await waits for the pick response instead of returning the
        // cancellation.
        response.set(null);
        client.pickPhoto(pick(PickerPresentation.LATEST));
        IntentForResult latest = awaitStarted();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, latest.intent.getAction());
        // The stream has to be registered before handleResult because the client reads the picked
        // photo from this Uri.
        shadowOf(resolver).registerInputStream(PICKED, new ByteArrayInputStream(jpeg(400, 200)));
        client.handleResult(latest.requestCode, Activity.RESULT_OK, new Intent().setData(PICKED));
        PhotoActivityResponse picked = await(response);
        assertTrue(picked.isSuccessful());
        assertEquals(PhotoActivityRequestKind.PICK, picked.getRequestKind());
        // 400x200 into 100x100 scales by 100/400 = 0.25, giving 100x50 and keeping the 2:1 ratio.
        assertEquals(100, picked.getResult().getWidth());
        assertEquals(50, picked.getResult().getHeight());
    }

    /**
     * Starts a take and writes a 300x600 JPEG to the Uri the camera Intent names as EXTRA_OUTPUT.
     * It then answers the query for that Uri, hands the client the camera result and returns the
     * output Uri.
     */
    private Uri takeAndAnswer(boolean persistent, int resultCode) throws Exception {
        PhotoActivityClient client = client(activity);
        client.takePhoto(TakePhotoActivityRequestParams.newBuilder().setMaximumSize(MAXIMUM)
                .setPersistent(persistent).build());
        IntentForResult camera = awaitStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the photo itself, as the camera app would.
        try (OutputStream out = resolver.openOutputStream(output)) {
            out.write(jpeg(300, 600));
        }
        answerQueryFor(output);
        // The camera result carries no data Intent, so the client finds the photo at the output
        // Uri it chose.
        client.handleResult(camera.requestCode, resultCode, null);
        await(response);
        return output;
    }

    /** The delete runs on the client's worker after the response is posted. */
    private Uri firstDeleted() throws InterruptedException {
        // Waits up to 50 rounds of 20 ms for a delete without idling the looper, since the delete
        // runs on the client's worker. It then takes the first deleted Uri.
        for (int i = 0; i < 50 && shadowOf(resolver).getDeletedUris().isEmpty(); i++) {
            Thread.sleep(20);
        }
        return shadowOf(resolver).getDeletedUris().get(0);
    }

    @Test
    public void takenPhotoIsDecodedThenKeptOnlyWhenPersistent() throws Exception {
        Uri kept = takeAndAnswer(true, Activity.RESULT_OK);
        assertEquals(PhotoActivityRequestKind.TAKE, response.get().getRequestKind());
        // 300x600 into 100x100 scales by 100/600, giving 50x100.
        assertEquals(new Size(50, 100), new Size(response.get().getResult().getWidth(),
                response.get().getResult().getHeight()));
        // The camera output is inserted under the relative path DCIM/Camera.
        assertEquals("DCIM/Camera", shadowOf(resolver).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // A persistent take keeps its output, so nothing is deleted.
        assertTrue(shadowOf(resolver).getDeletedUris().isEmpty());

        response.set(null);
        // A non-persistent take still returns the decoded photo, and its output is deleted
        // afterwards.
        Uri dropped = takeAndAnswer(false, Activity.RESULT_OK);
        assertTrue(response.get().isSuccessful());
        assertEquals(dropped, firstDeleted());
        // Each take inserts its own output, so the deleted Uri differs from the kept one.
        assertFalse(dropped.equals(kept));
    }

    @Test
    public void cancelledCameraGivesCancellationAndDeletesTheFile() throws Exception {
        // A cancelled take deletes its output even when persistent was requested.
        Uri output = takeAndAnswer(true, Activity.RESULT_CANCELED);
        assertTrue(response.get().isCancelled());
        assertEquals(output, firstDeleted());
    }

    @Test
    public void pendingRequestSurvivesAConfigurationChange() throws Exception {
        PhotoActivityClient before = client(activity);
        before.pickPhoto(pick(PickerPresentation.LEGACY));
        // The request code the client reserved is captured before saving, so the restored client
        // can be answered with it.
        int requestCode = awaitStarted().requestCode;
        Bundle out = new Bundle();
        before.saveState(out);

        // Passing the Bundle through a Parcel puts the saved state through the same marshalling
        // Android uses when it keeps state across recreation.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(out);
        parcel.setDataPosition(0);
        Bundle in = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        // A new client on a fresh Activity learns of the pending pick only from restoreState.
        PhotoActivityClient after = client(Robolectric.buildActivity(Activity.class).setup().get());
        after.restoreState(in);
        shadowOf(resolver).registerInputStream(PICKED, new ByteArrayInputStream(jpeg(50, 80)));
        after.handleResult(requestCode, Activity.RESULT_OK, new Intent().setData(PICKED));
        // 50x80 already fits within 100x100, so the height stays 80.
        assertEquals(80, await(response).getResult().getHeight());
    }

    @Test
    public void savedPhotoIsStoredAsJpegAndTheBitmapRecycledOnRequest() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        AtomicReference<PhotoResponse> saved = new AtomicReference<>();
        // setRecycle(true) asks for the bitmap to be recycled after saving, which the next
        // assertions check.
        new PhotoClient(activity).savePhoto(SavePhotoRequestParams.newBuilder().setBitmap(bitmap)
                .setRecycle(true).build(), saved::set);
        assertTrue(await(saved).isSuccessful());
        assertTrue(bitmap.isRecycled());

        // Appending id 1 to the first insert's collection Uri names the row that insert created,
        // the first in the shadow resolver.
        Uri stored = ContentUris.withAppendedId(
                shadowOf(resolver).getInsertStatements().get(0).getUri(), 1);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap back = BitmapFactory.decodeStream(resolver.openInputStream(stored), null, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(64, back.getWidth());
        // The first update sets IS_PENDING to 0, the MediaStore step that makes a pending item
        // visible once its data is written.
        assertEquals(Integer.valueOf(0), shadowOf(resolver).getUpdateStatements().get(0)
                .getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    public void legacyStorageUsesThePublicDcimFolderAndAFileProviderUri() throws Exception {
        File root = Files.createTempDirectory("storage").toFile();
        // Pointing external storage and the public directories at a temp folder and marking
        // storage as legacy makes PhotoStorage.create return PhotoStorageApi8Impl.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // DCIM is created before saving, and its files are counted afterwards.
        dcim.mkdirs();
        assertTrue(PhotoStorage.create(activity) instanceof PhotoStorageApi8Impl);

        AtomicReference<PhotoResponse> saved = new AtomicReference<>();
        new PhotoClient(activity).savePhoto(SavePhotoRequestParams.newBuilder()
                .setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build(), saved::set);
        assertTrue(await(saved).isSuccessful());
        // Exactly one file in DCIM that BitmapFactory can decode shows that the saved photo was
        // written there as an image.
        File[] photos = dcim.listFiles();
        assertEquals(1, photos.length);
        assertNotNull(BitmapFactory.decodeFile(photos[0].getPath()));

        // names come from the uptime, which Robolectric moves only when told
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));

        // Under legacy storage a take creates its output file in DCIM, which raises the count to
        // 2. It hands the camera a content Uri with the FileProvider authority whose path starts
        // with /dcim/IMG_.
        client(activity).takePhoto(TakePhotoActivityRequestParams.newBuilder()
                .setMaximumSize(MAXIMUM).build());
        Uri output = awaitStarted().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.rentenix.hcom.fileprovider", output.getAuthority());
        assertTrue(output.getPath().startsWith("/dcim/IMG_"));
        assertEquals(2, dcim.listFiles().length);
    }
}
