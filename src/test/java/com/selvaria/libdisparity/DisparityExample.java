/*
 * Decodes the images named by the left and right system properties, builds both orientation
 * networks, estimates a disparity pair and writes each bitmap as a PNG into the out directory. It
 * also prints each file's path and size. Robolectric supplies the Application and the bitmap
 * support that these calls need.
 */
package com.selvaria.libdisparity;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The library's example, with Robolectric as the Android host:
 * mvn -q test -Dtest=DisparityExample -Dleft=LEFT.png -Dright=RIGHT.png -Dout=DIR
 * writes DIR/left-disparity.png and DIR/right-disparity.png.
 */
@RunWith(RobolectricTestRunner.class)
public class DisparityExample {
    @Test
    public void run() throws IOException {
        Bitmap left = BitmapFactory.decodeFile(System.getProperty("left"));
        Bitmap right = BitmapFactory.decodeFile(System.getProperty("right"));
        Application app = RuntimeEnvironment.getApplication();
        // Both networks are built up front, so either one is ready whatever the pair's shape.
        DisparityModel.MODEL_DEFAULT_LANDSCAPE.preloadNetwork(app);
        DisparityModel.MODEL_DEFAULT_PORTRAIT.preloadNetwork(app);
        Pair<Bitmap, Bitmap> disparity = new StereoDisparityEstimator(app).estimateDisparity(left, right);
        // The directory must already exist, or FileOutputStream throws.
        File out = new File(System.getProperty("out", "target"));
        write(disparity.first, new File(out, "left-disparity.png"));
        write(disparity.second, new File(out, "right-disparity.png"));
    }

    private static void write(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // The length is read after try-with-resources has closed the stream, so it counts every
        // written byte.
        System.out.println(file.getPath() + ": " + file.length() + " bytes");
    }
}
