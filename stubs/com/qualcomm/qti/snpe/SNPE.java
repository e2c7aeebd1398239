// Stand-in for the SNPE GPU runtime's entry point, which no registry serves and this machine can't
// run: it builds a NeuralNetwork from the placeholder model text (see NeuralNetwork).
package com.qualcomm.qti.snpe;

import android.app.Application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class SNPE {
    private SNPE() {
    }

    public static class NeuralNetworkBuilder {
        private final Map<String, String> mTensorNames = new HashMap<>();
        private String[] mOutputLayers = new String[0];

        public NeuralNetworkBuilder(Application application) {
        }

        public NeuralNetworkBuilder setDebugEnabled(boolean enabled) {
            return this;
        }

        public NeuralNetworkBuilder setOutputLayers(String... outputLayers) {
            mOutputLayers = outputLayers;
            return this;
        }

        public NeuralNetworkBuilder setRuntimeOrder(NeuralNetwork.Runtime... runtimes) {
            return this;
        }

        public NeuralNetworkBuilder setInputDimensions(Map<String, int[]> inputDimensions) {
            return this;
        }

        /**
         * Reads the model text: one line per output layer, "&lt;layer name&gt; &lt;output tensor name&gt;".
         */
        public NeuralNetworkBuilder setModel(InputStream model, int size) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(model, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] names = line.trim().split("\\s+");
                mTensorNames.put(names[0], names[1]);
            }
            return this;
        }

        public NeuralNetwork build() {
            String[] outputTensors = new String[mOutputLayers.length];
            for (int i = 0; i < mOutputLayers.length; i++) outputTensors[i] = mTensorNames.get(mOutputLayers[i]);
            return new NeuralNetwork(outputTensors);
        }
    }
}
