// Stand-in for the helper class that the build tool generates: outline9 returns a StringBuilder
// holding the string.
package com.android.tools.r8;

public class GeneratedOutlineSupport {
    public static StringBuilder outline9(String str) {
        return new StringBuilder(str);
    }
}
