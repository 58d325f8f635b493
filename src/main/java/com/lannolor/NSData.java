/*
 * Holds a byte array with copying setters and getters, little-endian readers for short, int and
 * float values at a byte offset, and an uppercase hex form. setBytes and bytes each copy, so a
 * caller shares storage only through the public _bytes field.
 */
package com.lannolor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NSData {
    public byte [] _bytes;
    /**
     * Starts with a zero-length array, never null.
     */
    public NSData(){
        setBytes(null);
    }

    public void setBytes(byte [] bytes){
        if (bytes != null) {
            _bytes = new byte[bytes.length];
            System.arraycopy(bytes, 0, _bytes, 0, bytes.length);
        }else{
            _bytes = new byte[0];
        }
    }
    public byte[] bytes(){
        byte [] retArray = new byte[_bytes.length];
        int j=0;
        for (int i=0; i<_bytes.length; i++) {
            retArray[j++] = _bytes[i];
        }
        return retArray;
    }

    public static NSData dataWithBytes(byte [] bytes){
        NSData thisData = new NSData();
        thisData.setBytes(bytes);
        return thisData;
    }
    /**
     * Copies bytes location to location + length - 1; a range past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public NSData subdataWithRange(NSRange range){
        byte [] retBytes = new byte[range.length];
        int j =range.location;
        for (int i=0; i<range.length; i++) {
            retBytes[i] = _bytes[j++];
        }
        return NSData.dataWithBytes(retBytes);
    }

    /**
     * Reads low byte first: 01 00 00 00 gives 1.
     */
    public int getInt(int start) {
        ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE/Byte.SIZE);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(_bytes[start]);
        bb.put(_bytes[start+1]);
        bb.put(_bytes[start+2]);
        bb.put(_bytes[start+3]);
        return bb.getInt(0);
    }
    public float getFloat(int start) {
        ByteBuffer bb = ByteBuffer.allocate(Float.SIZE/Byte.SIZE);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(_bytes[start]);
        bb.put(_bytes[start+1]);
        bb.put(_bytes[start+2]);
        bb.put(_bytes[start+3]);
        return bb.getFloat(0);
    }
    public short getShort(int start){
        ByteBuffer bb = ByteBuffer.allocate(Short.SIZE / Byte.SIZE);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(_bytes[start]);
        bb.put(_bytes[start+1]);
        return bb.getShort(0);
    }

    public final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    @Override
    public String toString(){
        char [] hexChars = new char[_bytes.length * 2];
        for ( int j = 0; j < _bytes.length; j++ ) {
            int v = _bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
