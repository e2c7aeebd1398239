/*
 * Checks that a model's network is built once and then shared. After a repeated preload,
 * loadNetwork still returns the same instance, and the portrait model's network is a different
 * instance from the landscape one.
 */
package com.selvaria.libdisparity;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.qualcomm.qti.snpe.NeuralNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisparityModelTest {
    @Test
    public void preloadNetworkBuildsEachModelsNetworkOnce() {
        Context app = RuntimeEnvironment.getApplication();
        DisparityModel.MODEL_DEFAULT_LANDSCAPE.preloadNetwork(app);
        NeuralNetwork landscape = DisparityModel.MODEL_DEFAULT_LANDSCAPE.loadNetwork(app);
        // A second preload must reuse the cached network, or the next assertSame fails.
        DisparityModel.MODEL_DEFAULT_LANDSCAPE.preloadNetwork(app);
        assertSame(landscape, DisparityModel.MODEL_DEFAULT_LANDSCAPE.loadNetwork(app));
        DisparityModel.MODEL_DEFAULT_PORTRAIT.preloadNetwork(app);
        assertNotSame(landscape, DisparityModel.MODEL_DEFAULT_PORTRAIT.loadNetwork(app));
    }
}
