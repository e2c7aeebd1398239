/*
 * Drives one shared StereoDisparityEstimator with synthetic pairs of known disparity and checks
 * each returned pair by size and by the median grey of its central area. Each left image is a
 * seeded random texture moved right by a known shift, and each right image is the unshifted
 * texture. The expected grey is therefore that shift scaled from input to output width. Cases
 * cover landscape input, portrait after landscape, input already at output size, and calls from
 * two threads.
 */
package com.selvaria.libdisparity;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class StereoDisparityEstimatorTest {
    private final StereoDisparityEstimator mEstimator = new StereoDisparityEstimator(RuntimeEnvironment.getApplication());

    @Test
    public void landscapePairGivesItsShiftInOutputPixels() {
        // 11 of the network's 352 input pixels are 20 of the 640 output pixels
        assertDisparity(mEstimator.estimateDisparity(shifted(352, 192, 11), texture(352, 192)), 640, 360, 20);
    }

    @Test
    public void portraitPairAfterALandscapeOneGoesThroughThePortraitNetwork() {
        // This result is discarded; the call only makes the portrait pair follow a landscape one.
        mEstimator.estimateDisparity(texture(352, 192), texture(352, 192));
        // 8 of the network's 192 input pixels are 15 of the 360 output pixels
        assertDisparity(mEstimator.estimateDisparity(shifted(192, 352, 8), texture(192, 352)), 360, 640, 15);
    }

    @Test
    public void pairAtOutputSizeIsCopied() {
        // 20 output pixels are 11 input pixels
        assertDisparity(mEstimator.estimateDisparity(shifted(640, 360, 20), texture(640, 360)), 640, 360, 20);
    }

    @Test
    public void concurrentCallsKeepTheirOwnPairs() throws Exception {
        List<Callable<Pair<Bitmap, Bitmap>>> calls = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Shifts alternate between 0 and 11, so tasks running together expect greys 0 and 20,
            // and any swapped pair fails.
            final int shift = i % 2 * 11;
            calls.add(() -> mEstimator.estimateDisparity(shifted(352, 192, shift), texture(352, 192)));
        }
        ExecutorService executor = Executors.newFixedThreadPool(2);
        List<Future<Pair<Bitmap, Bitmap>>> results = executor.invokeAll(calls);
        executor.shutdown();
        for (int i = 0; i < 8; i++) assertDisparity(results.get(i).get(), 640, 360, i % 2 * 20);
    }

    /** Checks both results' size, and the median grey of their interior. */
    private static void assertDisparity(Pair<Bitmap, Bitmap> disparity, int width, int height, int grey) {
        for (Bitmap bitmap : new Bitmap[]{disparity.first, disparity.second}) {
            assertEquals(width, bitmap.getWidth());
            assertEquals(height, bitmap.getHeight());
            // The middle half in each direction, e.g. 320 x 180 from (160, 90) at 640 x 360,
            // leaves out the border columns where the shift repeats the first pixel.
            int[] interior = new int[width / 2 * (height / 2)];
            bitmap.getPixels(interior, 0, width / 2, width / 4, height / 4, width / 2, height / 2);
            Arrays.sort(interior);
            // Opaque greys sort in order of grey, so the middle element is the median, and a few
            // mismatched pixels don't move it.
            assertEquals(Color.rgb(grey, grey, grey), interior[interior.length / 2]);
        }
    }

    /** Random colours, the same for the same size. */
    private static Bitmap texture(int width, int height) {
        return shifted(width, height, 0);
    }

    /** The texture moved right by shift pixels. */
    private static Bitmap shifted(int width, int height, int shift) {
        // Seeding with the width gives both images of a pair the same texture.
        Random random = new Random(width);
        int[] texture = new int[width * height];
        for (int i = 0; i < texture.length; i++) texture[i] = random.nextInt() | 0xff000000;
        int[] colors = new int[width * height];
        // Column x takes texture column x - shift, or column 0 when x < shift; with a shift of 11,
        // column 20 takes 9 and column 5 takes 0.
        for (int i = 0; i < colors.length; i++) colors[i] = texture[i - Math.min(i % width, shift)];
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}
