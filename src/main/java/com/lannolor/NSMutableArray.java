package com.lannolor;

/**
 * The mutable kind of NSArray; callers change its list directly.
 */
public class NSMutableArray extends NSArray {
}
