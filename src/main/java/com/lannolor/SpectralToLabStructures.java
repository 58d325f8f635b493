package com.lannolor;

public class SpectralToLabStructures {
    public static class LAB {
        public float L;
        public float a;
        public float b;
    }

    public static class XYZ {
        public float X;
        public float Y;
        public float Z;
    }

    /**
     * Weighting table of an illuminant and observer, from nStartingWaveLength in steps of
     * btStepOfWaveLength nm, with its white point fX0, fY0, fZ0.
     */
    public static class flt_structIlluminant {
        public short nStartingWaveLength;
        public byte btStepOfWaveLength;
        public int nNumberOfPoints;
        public float[] arrXValues;
        public float[] arrYValues;
        public float[] arrZValues;
        public float fX0;
        public float fY0;
        public float fZ0;
    }
}
