/*
 * Exposes a public ArrayList so callers reach its elements directly.
 */
package com.lannolor;

import java.util.ArrayList;

public class NSArray {
    public ArrayList<Object> array = new ArrayList<>();
}
