package com.lannolor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Growable byte buffer. Shorts and floats are appended little-endian, as NSData reads them.
 */
public class NSMutableData extends NSData {
    public void appendBytes(byte [] bytes){
        byte [] joined = new byte[_bytes.length + bytes.length];
        System.arraycopy(_bytes, 0, joined, 0, _bytes.length);
        System.arraycopy(bytes, 0, joined, _bytes.length, bytes.length);
        _bytes = joined;
    }

    public void appendByte(byte b){
        appendBytes(new byte[]{b});
    }

    public void appendShort(short s){
        appendBytes(ByteBuffer.allocate(Short.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).putShort(s).array());
    }

    public void appendFloat(float f){
        appendBytes(ByteBuffer.allocate(Float.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).putFloat(f).array());
    }

    public void appendData(NSData data){
        appendBytes(data._bytes);
    }

    public NSData copy(){
        return NSData.dataWithBytes(_bytes);
    }

    /**
     * Cuts the data to length, or pads it with zeros up to length.
     */
    public void setLength(int length){
        byte [] resized = new byte[length];
        System.arraycopy(_bytes, 0, resized, 0, Math.min(length, _bytes.length));
        _bytes = resized;
    }

    public void setData(NSData data){
        setBytes(data._bytes);
    }
}
