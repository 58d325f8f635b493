package com.lannolor;

/**
 * One colour of a fandeck: the name and the L, a, b that its flash record holds.
 */
public class CRNFandeckColor
{
    public String name;
    public float L;
    public float a;
    public float b;
}
