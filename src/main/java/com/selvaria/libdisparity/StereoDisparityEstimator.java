package com.selvaria.libdisparity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import com.qualcomm.qti.snpe.FloatTensor;
import com.qualcomm.qti.snpe.NeuralNetwork;

import java.util.Collections;
import java.util.Map;

/**
 * Calls are synchronized, as the float buffers, input tensors and scratch bitmaps are shared by
 * every call.
 */
public class StereoDisparityEstimator {
    private static final String TAG = StereoDisparityEstimator.class.getSimpleName();

    private final DisparityModel mPortraitModelDef;
    private DisparityModel mLandscapeModelDef = DisparityModel.MODEL_DEFAULT_LANDSCAPE;
    private float[] mScratchBufferInput;
    private float[] mScratchBufferRightOutput;
    private float[] mScratchBufferLeftOutput;

    private final NeuralNetwork mPortraitNetwork;
    private NeuralNetwork mLandscapeNetwork;

    private Map<String, FloatTensor> mPortraitNetworkInputs;
    private Map<String, FloatTensor> mLandscapeNetworkInputs;
    private Bitmap mScratchBitmapLeft;
    private Bitmap mScratchBitmapRight;

    public StereoDisparityEstimator(Context app) {
        // create the relevant neural networks, this may take some time
        mLandscapeNetwork = mLandscapeModelDef.loadNetwork(app);
        mPortraitModelDef = DisparityModel.MODEL_DEFAULT_PORTRAIT;
        mPortraitNetwork = mPortraitModelDef.loadNetwork(app);
        // ensure the networks were able to be loaded
        if (mLandscapeNetwork == null || mPortraitNetwork == null) {
            // Both networks must exist before allocateBuffers, which creates input tensors from
            // each.
            throw new NullPointerException();
        }
        // preallocate the memory that will be used by the disparity estimator
        allocateBuffers();
    }

    /**
     * Fills and returns android bitmaps with disparity data for both eyes
     * @param leftEye the left eye image to estimate disparity with
     * @param rightEye the right eye image to estimate disparity with
     * @return the estimated left and right disparity
     */
    public synchronized Pair<Bitmap, Bitmap> estimateDisparity(Bitmap leftEye, Bitmap rightEye) {
        // Square images take the landscape model.
        final boolean isPortrait = leftEye.getWidth() < leftEye.getHeight();
        final DisparityModel modelDef = isPortrait ? mPortraitModelDef : mLandscapeModelDef;

        final Map<String, FloatTensor> networkInputs = isPortrait ? mPortraitNetworkInputs : mLandscapeNetworkInputs;
        final NeuralNetwork neuralNetwork = isPortrait ? mPortraitNetwork : mLandscapeNetwork;

        // get the color data for the stereo disparity
        final Bitmap leftColorBitmap;
        final Bitmap rightColorBitmap;
        // Only the left eye's size is checked; rightEye is assumed to match it.
        if (leftEye.getWidth() == modelDef.getOutputWidth() && leftEye.getHeight() == modelDef.getOutputHeight()) {
            // in this case, no scaling is required
            leftColorBitmap = leftEye.copy(Bitmap.Config.ARGB_8888, true);
            rightColorBitmap = rightEye.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            // in this case, the output is desired to be a different size so it needs resized
            leftColorBitmap = Bitmap.createScaledBitmap(leftEye, modelDef.getOutputWidth(), modelDef.getOutputHeight(), true);
            rightColorBitmap = Bitmap.createScaledBitmap(rightEye, modelDef.getOutputWidth(), modelDef.getOutputHeight(), true);
        }
        // get bitmaps and confirm they are the right size
        checkScratchBitmaps(modelDef.getOutputWidth(), modelDef.getOutputHeight());
        // scale the images to the neural network input size
        final Bitmap leftInferenceBitmap = Bitmap.createScaledBitmap(leftEye, modelDef.getWidth(), modelDef.getHeight(), true);
        final Bitmap rightInferenceBitmap = Bitmap.createScaledBitmap(rightEye, modelDef.getWidth(), modelDef.getHeight(), true);
        if (neuralNetwork == null) return null;
        // put the bitmaps into the tensors
        writeBitmapToTensor(leftInferenceBitmap, networkInputs.get("0"), modelDef);
        writeBitmapToTensor(rightInferenceBitmap, networkInputs.get("1"), modelDef);
        Map<String, FloatTensor> outputs;
        // Run the inference synchronously with interlocks
        synchronized (neuralNetwork) {
            // execute the selected network with its preallocated inputs to give outputs
            outputs = neuralNetwork.execute(networkInputs);
        }
        // Make sure the outputs are generated
        if (outputs.size() != 2) {
            throw new RuntimeException();
        }
        // process the data from the left tensor as disparity
        final FloatTensor outputTensorLeft = outputs.get(DisparityModel.LEFT_OUTPUT.second);
        writeTensorToBitmap(outputTensorLeft, leftColorBitmap, mScratchBitmapLeft, mScratchBufferLeftOutput, modelDef);
        final FloatTensor outputTensorRight = outputs.get(DisparityModel.RIGHT_OUTPUT.second);
        writeTensorToBitmap(outputTensorRight, rightColorBitmap, mScratchBitmapRight, mScratchBufferRightOutput, modelDef);
        // release the tensors at the end
        try {
            outputTensorLeft.release();
            outputTensorRight.release();
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
        }
        // The scratch bitmaps are overwritten by the next call, so the caller gets immutable
        // copies.
        return new Pair<>(
                mScratchBitmapLeft.copy(Bitmap.Config.ARGB_8888, false), // final buffer is safe after return
                mScratchBitmapRight.copy(Bitmap.Config.ARGB_8888, false)
        );
    }

    /**
     * Writes a bitmap onto a tensor for input,
     * scales the bitmap to the model definition input size
     * @param bitmap input bitmap to write
     * @param tensor output tensor
     * @param modelDef model used to evaluate tensor
     */
    private void writeBitmapToTensor(Bitmap bitmap, FloatTensor tensor, DisparityModel modelDef) {
        // get the length of the image array
        final int length = modelDef.getPaddedWidth() * modelDef.getPaddedHeight() * 3;
        if (bitmap.getWidth() != modelDef.getWidth() || bitmap.getHeight() != modelDef.getHeight()) {
            final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, modelDef.getWidth(), modelDef.getHeight(), false);
            NNDisparityEstimatorJni.convertBitmapToFloatArray(scaled, mScratchBufferInput, modelDef.getPad());
            // Sizes differ in this branch, so scaled is a new bitmap, and recycling it leaves the
            // caller's bitmap intact.
            scaled.recycle();
        } else {
            NNDisparityEstimatorJni.convertBitmapToFloatArray(bitmap, mScratchBufferInput, modelDef.getPad());
        }
        // put the float array into an input tensor
        tensor.write(mScratchBufferInput, 0, length, 0);
    }

    /**
     * reads the disparity data in the tensor to the disparity bitmap
     * @param tensor tensor with disparity data
     * @param guide the color image guiding the conversion
     * @param bitmap filled with disparity data
     * @param outbuffer buffer to populate from the tensor
     * @param modelDef model used to evaluate tensor
     */
    private void writeTensorToBitmap(FloatTensor tensor, Bitmap guide, Bitmap bitmap, float[] outbuffer, DisparityModel modelDef) {
        // read data from the array
        tensor.read(outbuffer, 0, modelDef.getPaddedWidth() * modelDef.getPaddedHeight(), 0);
        // Given the padded size, pad and output size, the native code fills bitmap at output size,
        // guided by the color image.
        NNDisparityEstimatorJni.convertDisparitytoBitmap(outbuffer,
                modelDef.getPaddedWidth(), modelDef.getPaddedHeight(),
                modelDef.getOutputWidth(), modelDef.getOutputHeight(),
                modelDef.getPad(),
                guide, bitmap);
    }

    /**
     * ensure that the bitmaps are the correct size
     */
    private void checkScratchBitmaps(int outputWidth, int outputHeight) {
        // Checking the left bitmap is enough because both are always reallocated together.
        if (mScratchBitmapLeft.getWidth() != outputWidth ||
                mScratchBitmapLeft.getHeight() != outputHeight){
            mScratchBitmapLeft = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            mScratchBitmapRight = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * as the neural network can only support one input size, allocate all buffers for rapid input
     * switching
     */
    private void allocateBuffers() {
        // preallocate float buffers
        mScratchBufferInput = new float[mLandscapeModelDef.getPaddedWidth() * mLandscapeModelDef.getPaddedHeight() * 3];
        mScratchBufferLeftOutput = new float[mLandscapeModelDef.getPaddedWidth() * mLandscapeModelDef.getPaddedHeight()];
        mScratchBufferRightOutput = new float[mLandscapeModelDef.getPaddedWidth() * mLandscapeModelDef.getPaddedHeight()];
        // preallocate tensors
        // keys are "0" and "1"
        // values are FloatTensors of size [1][paddedHeight][paddedWidth][3]
        Map<String, FloatTensor> landscapeInputs = new ArrayMap<>();
        // Shape must match the input dimensions given to the builder in
        // DisparityModel.loadNetwork.
        FloatTensor inputTensor = mLandscapeNetwork.createFloatTensor(new int[]{1, mLandscapeModelDef.getPaddedHeight(), mLandscapeModelDef.getPaddedWidth(), 3});
        landscapeInputs.put("0", inputTensor);
        inputTensor = mLandscapeNetwork.createFloatTensor(new int[]{1, mLandscapeModelDef.getPaddedHeight(), mLandscapeModelDef.getPaddedWidth(), 3});
        landscapeInputs.put("1", inputTensor);
        mLandscapeNetworkInputs = Collections.unmodifiableMap(landscapeInputs);
        Map<String, FloatTensor> portraitInputs = new ArrayMap<>();
        inputTensor = mPortraitNetwork.createFloatTensor(new int[]{1, mPortraitModelDef.getPaddedHeight(), mPortraitModelDef.getPaddedWidth(), 3});
        portraitInputs.put("0", inputTensor);
        inputTensor = mPortraitNetwork.createFloatTensor(new int[]{1, mPortraitModelDef.getPaddedHeight(), mPortraitModelDef.getPaddedWidth(), 3});
        portraitInputs.put("1", inputTensor);
        mPortraitNetworkInputs = Collections.unmodifiableMap(portraitInputs);
        // preallocate bitmaps
        mScratchBitmapLeft = Bitmap.createBitmap(mLandscapeModelDef.getOutputWidth(), mLandscapeModelDef.getOutputHeight(), Bitmap.Config.ARGB_8888);
        mScratchBitmapRight = Bitmap.createBitmap(mLandscapeModelDef.getOutputWidth(), mLandscapeModelDef.getOutputHeight(), Bitmap.Config.ARGB_8888);
    }
}
