/*
 * A plain pair of location and length; NSMakeRange fills a new one.
 */
package com.lannolor;

public class NSRange {
    public int location;
    public int length;

    public static NSRange NSMakeRange(int location, int length) {
        NSRange range = new NSRange();
        range.location = location;
        range.length = length;
        return range;
    }
}
