package com.lannolor.wolverine.wrapper;

public class WolverineWrapper {
    /**
     * Three-point moving average; each end value is averaged with its one neighbour. Returns a new
     * array.
     */
    public static float[] smoothSpectral(float[] values) {
        float[] smoothed = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            int from = Math.max(0, i - 1);
            int to = Math.min(values.length - 1, i + 1);
            float sum = 0.0f;
            for (int j = from; j <= to; j++) {
                sum += values[j];
            }
            smoothed[i] = sum / (to - from + 1);
        }
        return smoothed;
    }
}
