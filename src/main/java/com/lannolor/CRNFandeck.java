/*
 * Plain data holder for a named fandeck and its list of colors.
 */
package com.lannolor;

import java.util.ArrayList;

public class CRNFandeck
{
    public String libName;
    public String GUID;
    public short numColors;
    public ArrayList<CRNFandeckColor> fandeckColors;
}
