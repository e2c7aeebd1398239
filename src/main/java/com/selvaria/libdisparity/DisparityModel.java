/*
 * Describes the fixed input, padding and output sizes of a stereo disparity network and builds
 * that network with SNPE on first use. The two shared instances use the same raw model resource;
 * the portrait one swaps every width and height of the landscape one. loadNetwork caches the built
 * network per instance under a lock, so the build happens at most once and later calls return the
 * same object. The padded getters add the pad to both sides, and the loader resizes both input
 * layers to those padded sizes.
 */
package com.selvaria.libdisparity;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RawRes;
import android.util.Log;
import android.util.Pair;

import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DisparityModel {
    @RawRes
    public static final int NETWORK_DLC = R.raw.disp_model_dfffaf8_352_192;
    private static final int DEFAULT_HEIGHT = 192;
    private static final int DEFAULT_WIDTH = 352;
    private static final int DEFAULT_PAD = 16;
    private static final int DEFAULT_OUTPUT_HEIGHT = 360;
    private static final int DEFAULT_OUTPUT_WIDTH = 640;
    /**
     * Landscape input is 352x192, padded to 384x224 (352+2*16, 192+2*16), with 640x360 output.
     */
    public static final DisparityModel MODEL_DEFAULT_LANDSCAPE =
            new DisparityModel(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_OUTPUT_WIDTH, DEFAULT_OUTPUT_HEIGHT, DEFAULT_PAD, NETWORK_DLC);
    /**
     * Portrait input is 192x352, padded to 224x384, with 360x640 output.
     */
    public static final DisparityModel MODEL_DEFAULT_PORTRAIT =
            new DisparityModel(DEFAULT_HEIGHT, DEFAULT_WIDTH, DEFAULT_OUTPUT_HEIGHT, DEFAULT_OUTPUT_WIDTH, DEFAULT_PAD, NETWORK_DLC);

    private static final String TAG = DisparityModel.class.getSimpleName();
    private final int mModelRes;
    private final int mInputWidth;
    private final int mInputHeight;
    private final int mPad;
    private final int mOutputWidth;
    private final int mOutputHeight;

    /**
     * Stays null until the first successful build; read and written only while holding mModelLock.
     */
    private NeuralNetwork mModel;
    private final Object mModelLock = new Object();

    private static final Pair<String, String> INPUT_LAYERS = new Pair<>("0", "1");
    /**
     * The first name is requested as an output layer when the network is built; the second is kept
     * with it.
     */
    public static final Pair<String, String> LEFT_OUTPUT = new Pair<>("neuron_48", "505");
    public static final Pair<String, String> RIGHT_OUTPUT = new Pair<>("neuron_49", "506");

    private DisparityModel(int width, int height, int outputWidth, int outputHeight, int pad, @RawRes int modelRes) {
        mInputWidth = width;
        mInputHeight = height;
        mOutputWidth = outputWidth;
        mOutputHeight = outputHeight;
        mPad = pad;
        mModelRes = modelRes;
    }


    /**
     * Builds the model with SNPE's model builder, using the GPU runtime only.
     * The built network is cached and returned on later calls.
     *
     * @param app used to open resources
     * @return the built network
     */
    @NonNull
    NeuralNetwork loadNetwork(Context app) {
        synchronized (mModelLock) {
            // Concurrent callers block on the lock, so the second caller gets the network the
            // first one built.
            if (mModel != null) return mModel;

            final InputStream modelInputStream = app.getResources().openRawResource(mModelRes);
            Log.i("SNPE_NET_BUILDER", "Input dimension mismatch, resizing input layers");
            Map<String, int[]> inputResize = new HashMap<>();
            // Shape is [batch, paddedHeight, paddedWidth, channels], e.g. [1, 224, 384, 3] for
            // landscape.
            inputResize.put(INPUT_LAYERS.first, new int[]{1, mInputHeight + 2 * mPad, mInputWidth + 2 * mPad, 3});
            inputResize.put(INPUT_LAYERS.second, new int[]{1, mInputHeight + 2 * mPad, mInputWidth + 2 * mPad, 3});
            SNPE.NeuralNetworkBuilder builder;
            // The stream is closed once the build finishes or fails; an IOException is rethrown
            // unchecked.
            try (InputStream closedAfterBuild = modelInputStream) {
                String[] outputLayerNames = new String[]{LEFT_OUTPUT.first, RIGHT_OUTPUT.first};
                // The cast requires the application context to be an Application; only the GPU
                // runtime is offered, and available() is taken as the model's byte length.
                builder = new SNPE.NeuralNetworkBuilder((Application) app.getApplicationContext())
                        .setDebugEnabled(false)
                        .setOutputLayers(outputLayerNames)
                        .setRuntimeOrder(NeuralNetwork.Runtime.GPU)
                        .setInputDimensions(inputResize)
                        .setModel(modelInputStream, modelInputStream.available());
                mModel = builder.build();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return mModel;
        }
    }

    /**
     * loads the model if not already loaded
     */
    public void preloadNetwork(Context app) {
        loadNetwork(app);
    }
    public int getWidth() {
        return mInputWidth;
    }

    public int getHeight() {
        return mInputHeight;
    }

    public int getPaddedWidth() {
        // Pad is added on both sides, e.g. 352 + 2*16 = 384.
        return mInputWidth+2*mPad;
    }

    public int getPaddedHeight() {
        return mInputHeight+2*mPad;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public int getPad() { return mPad; }
}
