/*
 * Loads the native tmtsresample library when the class is first used and exposes its resample
 * function.
 */
package com.dranorix.samplerate;

public class Resample {
    private static final String LIBRARY_NAME = "tmtsresample";

    static {
        System.loadLibrary(LIBRARY_NAME);
    }

    public static native int resample(double ratio, short[] input, short[] output, int inputLength, int outputLength, int channels);
}
