// Stand-in for the SNPE GPU runtime's tensor: a flat float array in row-major order.
package com.qualcomm.qti.snpe;

public class FloatTensor {
    final int[] mShape;
    float[] mData;

    FloatTensor(int... shape) {
        mShape = shape.clone();
        int size = 1;
        for (int dim : shape) size *= dim;
        mData = new float[size];
    }

    /**
     * Copies length floats from src, starting at offset, to the start of the tensor.
     */
    public void write(float[] src, int offset, int length, int... position) {
        System.arraycopy(src, offset, mData, 0, length);
    }

    /**
     * Copies length floats from the start of the tensor into dst, starting at offset.
     */
    public void read(float[] dst, int offset, int length, int... position) {
        System.arraycopy(mData, 0, dst, offset, length);
    }

    public void release() {
        mData = null;
    }
}
