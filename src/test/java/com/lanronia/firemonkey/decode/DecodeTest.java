/*
 * Tests image decoding in three parts: a Uri that cannot be opened, the sample-size and scale
 * arithmetic in DownSampling, and BitmapFactoryBitmapDecoder run on generated JPEGs. jpeg paints
 * the left half red and the right half blue, compresses the bitmap to a temp file, writes the EXIF
 * orientation tag and returns the bytes. Sampling colors at known pixels then shows whether the
 * decoder rotated or flipped the image. decodeWithBitmapFactory passes those bytes through an Okio
 * buffer with a request whose only setting is the maximum size.
 */
package com.lanronia.firemonkey.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Size;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import okio.Okio;

/** Job 16 and the scaling and EXIF rules that decoding rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecodeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Uri.EMPTY is used because decodeWithBitmapFactory gives the decoder the bytes as a source
     * alongside the request.
     */
    private BitmapDecodeRequest request(Size maximumSize) {
        return BitmapDecodeRequest.create(Uri.EMPTY,
                BitmapDecodeRequestParams.newBuilder(context).setMaximumSize(maximumSize).build());
    }

    /** A JPEG whose left half is red and right half blue, with the given EXIF orientation. */
    private byte[] jpeg(int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps each half's color strong enough that a channel divided by 128 still
            // reads 1 or 0 after JPEG loss.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // saveAttributes rewrites the file with the orientation tag, so the bytes are read only
        // after it.
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    private Bitmap decodeWithBitmapFactory(byte[] jpeg, Size maximumSize) throws IOException {
        return BitmapFactoryBitmapDecoder.decode(request(maximumSize),
                Okio.buffer(Okio.source(new ByteArrayInputStream(jpeg))));
    }

    @Test
    public void uriThatOpensNoStreamFailsWithIOException() {
        try {
            // A file Uri inside a folder that does not exist cannot be opened. The test passes
            // only if decode throws IOException, and fails if it returns normally.
            BitmapDecoder.decode(BitmapDecodeRequest.create(Uri.parse("file:///nowhere/photo.jpg"),
                    BitmapDecodeRequestParams.newBuilder(context).build()));
            fail("nothing to decode");
        } catch (IOException expected) {
        }
    }

    @Test
    public void downSamplingIsAPowerOfTwoThenAScaleThatOnlyShrinks() {
        // The expected values halve the 4000 width while it stays at least the maximum. Against
        // 1000 it halves to 2000 and then 1000, giving 4. Against 1500 only one halving fits,
        // giving 2. An image already smaller than the maximum gets 1.
        assertEquals(4, DownSampling.calculateSampleSize(4000, 3000, 1000, 1000));
        assertEquals(2, DownSampling.calculateSampleSize(4000, 3000, 1500, 1500));
        assertEquals(1, DownSampling.calculateSampleSize(100, 100, 1500, 1500));
        // The scale fits the image inside the maximum and never exceeds 1. 2000x1500 into
        // 1500x1500 gives 1500/2000 = 0.75. 4000x3000 gives 1500/4000 = 0.375. 10x10 stays at 1.
        assertEquals(0.75F, DownSampling.calculateScale(2000F, 1500F, 1500F, 1500F), 0F);
        assertEquals(0.375F, DownSampling.calculateScale(4000, 3000, 1500, 1500), 0F);
        assertEquals(1F, DownSampling.calculateScale(10, 10, 1500, 1500), 0F);
    }

    @Test
    public void bitmapFactoryDecoderSubSamplesThenScalesKeepingTheAspectRatio() throws IOException {
        Bitmap bitmap = decodeWithBitmapFactory(jpeg(400, 300, ExifInterface.ORIENTATION_NORMAL),
                new Size(150, 150));
        // 400x300 into 150x150 scales by 150/400 = 0.375, which gives 150x112.5, expected here as
        // 113.
        assertEquals(150, bitmap.getWidth());
        assertEquals(113, bitmap.getHeight());
        // Pixel (140, 10) lies in the right half, so it must still be blue. Dividing a channel by
        // 128 maps a strong value to 1 and a weak one to 0.
        assertEquals(1, Color.blue(bitmap.getPixel(140, 10)) / 128);
        // A null maximum size leaves the width at the full 400.
        assertEquals(400, decodeWithBitmapFactory(jpeg(400, 300, 1), null).getWidth());
    }

    @Test
    public void bitmapFactoryDecoderUndoesExifRotationAndFlip() throws IOException {
        Bitmap rotated = decodeWithBitmapFactory(jpeg(80, 40, ExifInterface.ORIENTATION_ROTATE_90),
                new Size(30, 100));
        // the upright 40x80 is compared with the maximum: scaled by 0.75
        assertEquals(30, rotated.getWidth());
        // 40x80 times 0.75 is 30x60. The width sets the factor because 30/40 is smaller than
        // 100/80.
        assertEquals(60, rotated.getHeight());
        // the red left half is on top once turned a quarter clockwise
        assertEquals(1, Color.red(rotated.getPixel(15, 5)) / 128);
        // The blue right side ends up in the lower half, which is sampled at (15, 55).
        assertEquals(1, Color.blue(rotated.getPixel(15, 55)) / 128);

        // A horizontal flip swaps the halves and keeps the 80x40 size, so blue now lies at the
        // left edge.
        Bitmap flipped = decodeWithBitmapFactory(
                jpeg(80, 40, ExifInterface.ORIENTATION_FLIP_HORIZONTAL), null);
        assertEquals(80, flipped.getWidth());
        assertEquals(0, Color.red(flipped.getPixel(5, 20)) / 128);
        assertEquals(1, Color.blue(flipped.getPixel(5, 20)) / 128);
    }
}
