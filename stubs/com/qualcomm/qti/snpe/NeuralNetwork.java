// Stand-in for the SNPE GPU runtime's network, which no registry serves and this machine can't run.
// In place of the trained network, execute computes a winner-take-all stereo match from its inputs.
package com.qualcomm.qti.snpe;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class NeuralNetwork {
    public enum Runtime { GPU }

    private static final int MAX_DISPARITY = 32;
    private final String[] mOutputTensors;

    NeuralNetwork(String[] outputTensors) {
        mOutputTensors = outputTensors;
    }

    public FloatTensor createFloatTensor(int... shape) {
        return new FloatTensor(shape);
    }

    /**
     * @param inputs left then right image by the order of their names, each 1 x H x W x 3
     * @return per output layer, under its tensor name, a 1 x H x W x 1 disparity: the left one
     * matches left(x) to right(x - d), the right one right(x) to left(x + d)
     */
    public Map<String, FloatTensor> execute(Map<String, FloatTensor> inputs) {
        FloatTensor[] images = new TreeMap<>(inputs).values().toArray(new FloatTensor[0]);
        Map<String, FloatTensor> outputs = new HashMap<>();
        for (int k = 0; k < mOutputTensors.length; k++) {
            // k = 0 looks left in the other image, k = 1 right
            outputs.put(mOutputTensors[k], match(images[k], images[1 - k], k == 0 ? -1 : 1));
        }
        return outputs;
    }

    private static FloatTensor match(FloatTensor image, FloatTensor other, int direction) {
        final int height = image.mShape[1];
        final int width = image.mShape[2];
        FloatTensor disparity = new FloatTensor(1, height, width, 1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int maxDisparity = Math.min(MAX_DISPARITY, direction < 0 ? x : width - 1 - x);
                float bestCost = Float.MAX_VALUE;
                for (int d = 0; d <= maxDisparity; d++) {
                    float cost = 0;
                    for (int c = 0; c < 3; c++) {
                        cost += Math.abs(image.mData[(y * width + x) * 3 + c]
                                - other.mData[(y * width + x + direction * d) * 3 + c]);
                    }
                    if (cost < bestCost) {
                        bestCost = cost;
                        disparity.mData[y * width + x] = d;
                    }
                }
            }
        }
        return disparity;
    }
}
