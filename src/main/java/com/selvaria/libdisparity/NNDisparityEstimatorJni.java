package com.selvaria.libdisparity;

import android.graphics.Bitmap;

/**
 * internal JNI
 */
class NNDisparityEstimatorJni {
    static {
        // The library loads when this class is first initialized; if it is missing, that first use
        // throws UnsatisfiedLinkError.
        System.loadLibrary("nndisparityestimator");
    }

    /**
     * Static helpers only. Callers here pass a float array of (width+2*pad)*(height+2*pad)*3
     * entries, e.g. 384*224*3 for landscape.
     */
    private NNDisparityEstimatorJni() {
    }

    /**
     * @param bitmap Bitmap that you would like to convert into a float array.
     * @param floatArray the float array that you would like to hold the bitmap.
     * @param pad an integer number of pixels that the model requires the input to be padded by
     */
    static native void convertBitmapToFloatArray(Bitmap bitmap, float[] floatArray, int pad);

    /**
     * Converts a disparity float array into a bitmap, guided by the image itself.
     * @param disparityArr the disparity float array
     * @param disparityArrWidth the width of the disparity array
     * @param disparityArrHeight the height of the disparity array
     * @param outputArrWidth the width of the output array
     * @param outputArrHeight the height of the output array
     * @param pad an integer number of pixels that have been added to all sides of the disparity array
     * @param bitmapTemplate the image guiding the conversion
     * @param bitmap the bitmap to be filled with the disparity
     */
    static native void convertDisparitytoBitmap(float[] disparityArr,
                                                        int disparityArrWidth, int disparityArrHeight,
                                                        int outputArrWidth, int outputArrHeight,
                                                        int pad,
                                                        Bitmap bitmapTemplate,
                                                        Bitmap bitmap);
}
