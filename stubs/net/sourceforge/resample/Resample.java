// Stand-in for the native libresample binding: a Java linear-interpolation resampler with the same four calls.
package net.sourceforge.resample;

public class Resample {
    private static double factor = 1.0;

    /** factor becomes outputRate / inputRate; the buffer size and channel count need no state here. */
    public static void initialize(int inputRate, int outputRate, int bufferSize, int channels) {
        factor = outputRate / (double) inputRate;
    }

    public static double getFactor() {
        return factor;
    }

    /** Resamples inputLength samples into output (as many as fit) and returns how many were written. */
    public static int resample(double factor, short[] input, short[] output, int inputLength) {
        int count = Math.min(output.length, (int) (inputLength * factor));
        for (int i = 0; i < count; i++) {
            double at = i / factor;
            int left = (int) at;
            int right = Math.min(left + 1, inputLength - 1);
            double weight = at - left;
            output[i] = (short) Math.round(input[left] * (1 - weight) + input[right] * weight);
        }
        return count;
    }

    public static void close() {
        factor = 1.0;
    }
}
