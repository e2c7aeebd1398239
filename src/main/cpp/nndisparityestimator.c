/*
 * Native helpers behind NNDisparityEstimatorJni. Pixels are reached through Bitmap's own Java
 * methods (getWidth, getHeight, getPixels, setPixels), so this runs on a device and on a JVM alike.
 */
#include <jni.h>
#include <math.h>

/* sigma of the guide's colour weight in convertDisparitytoBitmap */
#define COLOR_SIGMA 20.0

static jint bitmapInt(JNIEnv *env, jobject bitmap, const char *name) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), name, "()I");
    return (*env)->CallIntMethod(env, bitmap, method);
}

/* Calls bitmap.getPixels or bitmap.setPixels on the whole width x height bitmap. */
static void bitmapPixels(JNIEnv *env, jobject bitmap, const char *name, jintArray pixels, jint width, jint height) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), name, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, method, pixels, 0, width, 0, 0, width, height);
}

static int clamp(int value, int low, int high) {
    return value < low ? low : value > high ? high : value;
}

static double colorDistance2(jint a, jint b) {
    double distance = 0;
    for (int shift = 0; shift <= 16; shift += 8) {
        double channel = ((a >> shift) & 0xff) - ((b >> shift) & 0xff);
        distance += channel * channel;
    }
    return distance;
}

JNIEXPORT void JNICALL
Java_com_selvaria_libdisparity_NNDisparityEstimatorJni_convertBitmapToFloatArray(
        JNIEnv *env, jclass clazz, jobject bitmap, jfloatArray floatArray, jint pad) {
    const jint width = bitmapInt(env, bitmap, "getWidth");
    const jint height = bitmapInt(env, bitmap, "getHeight");
    const jint paddedWidth = width + 2 * pad;
    const jint paddedHeight = height + 2 * pad;
    jintArray pixelArray = (*env)->NewIntArray(env, width * height);
    bitmapPixels(env, bitmap, "getPixels", pixelArray, width, height);
    jint *pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    jfloat *floats = (*env)->GetFloatArrayElements(env, floatArray, NULL);
    for (jint y = 0; y < paddedHeight; y++) {
        for (jint x = 0; x < paddedWidth; x++) {
            jfloat *rgb = floats + (y * paddedWidth + x) * 3;
            const int inside = x >= pad && x < width + pad && y >= pad && y < height + pad;
            /* the pad border is black */
            const jint pixel = inside ? pixels[(y - pad) * width + (x - pad)] : 0;
            rgb[0] = ((pixel >> 16) & 0xff) / 255.0f;
            rgb[1] = ((pixel >> 8) & 0xff) / 255.0f;
            rgb[2] = (pixel & 0xff) / 255.0f;
        }
    }
    (*env)->ReleaseFloatArrayElements(env, floatArray, floats, 0);
    (*env)->ReleaseIntArrayElements(env, pixelArray, pixels, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixelArray);
}

JNIEXPORT void JNICALL
Java_com_selvaria_libdisparity_NNDisparityEstimatorJni_convertDisparitytoBitmap(
        JNIEnv *env, jclass clazz, jfloatArray disparityArr,
        jint disparityArrWidth, jint disparityArrHeight,
        jint outputArrWidth, jint outputArrHeight,
        jint pad, jobject bitmapTemplate, jobject bitmap) {
    const jint width = disparityArrWidth - 2 * pad;
    const jint height = disparityArrHeight - 2 * pad;
    const double scaleX = (double) width / outputArrWidth;
    const double scaleY = (double) height / outputArrHeight;
    const jint outputSize = outputArrWidth * outputArrHeight;
    jintArray guideArray = (*env)->NewIntArray(env, outputSize);
    jintArray outputArray = (*env)->NewIntArray(env, outputSize);
    bitmapPixels(env, bitmapTemplate, "getPixels", guideArray, outputArrWidth, outputArrHeight);
    jint *guide = (*env)->GetIntArrayElements(env, guideArray, NULL);
    jint *output = (*env)->GetIntArrayElements(env, outputArray, NULL);
    jfloat *disparity = (*env)->GetFloatArrayElements(env, disparityArr, NULL);
    for (jint y = 0; y < outputArrHeight; y++) {
        /* grid position of the output pixel's centre */
        const double gridY = (y + 0.5) * scaleY - 0.5;
        const int y0 = (int) floor(gridY);
        const double fy = gridY - y0;
        for (jint x = 0; x < outputArrWidth; x++) {
            const double gridX = (x + 0.5) * scaleX - 0.5;
            const int x0 = (int) floor(gridX);
            const double fx = gridX - x0;
            const jint color = guide[y * outputArrWidth + x];
            double sum = 0, weightSum = 0;
            for (int n = 0; n < 4; n++) {
                const int sampleX = clamp(x0 + (n & 1), 0, width - 1);
                const int sampleY = clamp(y0 + (n >> 1), 0, height - 1);
                /* the guide's colour at the output pixel nearest the sample's centre */
                const int nearX = clamp((int) ((sampleX + 0.5) / scaleX), 0, outputArrWidth - 1);
                const int nearY = clamp((int) ((sampleY + 0.5) / scaleY), 0, outputArrHeight - 1);
                const double weight = ((n & 1) ? fx : 1 - fx) * ((n >> 1) ? fy : 1 - fy)
                        * exp(-colorDistance2(color, guide[nearY * outputArrWidth + nearX])
                              / (2 * COLOR_SIGMA * COLOR_SIGMA));
                sum += weight * disparity[(sampleY + pad) * disparityArrWidth + sampleX + pad];
                weightSum += weight;
            }
            const int grey = clamp((int) lround(sum / weightSum / scaleX), 0, 255);
            output[y * outputArrWidth + x] = (jint) (0xff000000u | grey << 16 | grey << 8 | grey);
        }
    }
    (*env)->ReleaseFloatArrayElements(env, disparityArr, disparity, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, guideArray, guide, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, outputArray, output, 0);
    bitmapPixels(env, bitmap, "setPixels", outputArray, outputArrWidth, outputArrHeight);
    (*env)->DeleteLocalRef(env, guideArray);
    (*env)->DeleteLocalRef(env, outputArray);
}
