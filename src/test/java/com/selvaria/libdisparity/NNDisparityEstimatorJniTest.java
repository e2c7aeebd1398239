package com.selvaria.libdisparity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NNDisparityEstimatorJniTest {
    @Test
    public void convertBitmapToFloatArrayWritesPaddedRgbAndZeroesThePad() {
        Bitmap bitmap = Bitmap.createBitmap(new int[]{0xff336699, Color.WHITE}, 2, 1, Bitmap.Config.ARGB_8888);
        float[] floats = new float[4 * 3 * 3];
        Arrays.fill(floats, -1f); // left over from an earlier call
        NNDisparityEstimatorJni.convertBitmapToFloatArray(bitmap, floats, 1);
        float[] expected = new float[4 * 3 * 3];
        System.arraycopy(new float[]{0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1f, 1f, 1f}, 0, expected, (4 + 1) * 3, 6);
        assertArrayEquals(expected, floats, 1e-6f);
    }

    @Test
    public void convertDisparitytoBitmapScalesAndUpsamplesGuidedByColour() {
        // a 4 x 2 grid with a pad of 1 (its border holds 99, which must not be read), upsampled to 8 x 4
        float[] constant = disparity(5, 5);
        assertArrayEquals(new int[]{10, 10, 10, 10, 10, 10, 10, 10}, upsampledRow(constant, Color.GRAY, Color.GRAY));
        // a step from 0 to 10 between grid columns 1 and 2, where the guide turns from black to white
        float[] step = disparity(0, 10);
        assertArrayEquals(new int[]{0, 0, 0, 0, 20, 20, 20, 20}, upsampledRow(step, Color.BLACK, Color.WHITE));
        assertArrayEquals(new int[]{0, 0, 0, 5, 15, 20, 20, 20}, upsampledRow(step, Color.GRAY, Color.GRAY));
    }

    private static float[] disparity(float left, float right) {
        float[] disparity = new float[6 * 4];
        Arrays.fill(disparity, 99f);
        for (int y = 1; y <= 2; y++) {
            for (int x = 1; x <= 4; x++) disparity[y * 6 + x] = x <= 2 ? left : right;
        }
        return disparity;
    }

    /** @return the grey of each pixel in the second row, after checking it is opaque grey */
    private static int[] upsampledRow(float[] disparity, int leftColor, int rightColor) {
        Bitmap guide = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 8; x++) guide.setPixel(x, y, x < 4 ? leftColor : rightColor);
        }
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        NNDisparityEstimatorJni.convertDisparitytoBitmap(disparity, 6, 4, 8, 4, 1, guide, bitmap);
        int[] row = new int[8];
        for (int x = 0; x < 8; x++) {
            int pixel = bitmap.getPixel(x, 1);
            assertEquals(Color.rgb(Color.blue(pixel), Color.blue(pixel), Color.blue(pixel)), pixel);
            row[x] = Color.blue(pixel);
        }
        return row;
    }
}
