package com.lannolor;

public class SpectralToLab {
    /**
     * D65 illuminant, 10 degree observer; CRNSensor's constructor fills it.
     */
    public static SpectralToLabStructures.flt_structIlluminant iD65_10 = new SpectralToLabStructures.flt_structIlluminant();

    /**
     * CIE 1976 L*a*b* of xyz against the white point white.
     */
    public static void XYZtoLAB(SpectralToLabStructures.XYZ xyz, SpectralToLabStructures.XYZ white, SpectralToLabStructures.LAB lab) {
        float fx = labF(xyz.X / white.X);
        float fy = labF(xyz.Y / white.Y);
        float fz = labF(xyz.Z / white.Z);
        lab.L = 116.0f * fy - 16.0f;
        lab.a = 500.0f * (fx - fy);
        lab.b = 200.0f * (fy - fz);
    }

    private static float labF(float t) {
        // Cube root above (6/29)^3, the linear segment below it.
        return t > 216.0f / 24389.0f ? (float) Math.cbrt(t) : (24389.0f / 27.0f * t + 16.0f) / 116.0f;
    }
}
