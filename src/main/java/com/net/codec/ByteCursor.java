/*
 * Treats a byte array as a window that starts at offset and spans length bytes, and every get and
 * put adds offset to its index, so callers index relative to the window. compact and append
 * replace data with a fresh array whose window starts at 0, so other holders of the old array stop
 * seeing changes; duplicate returns a new cursor over a copy.
 */
package com.net.codec;

import com.bluetooth.tether.TetherUtils;

/**
 * Lightweight byte cursor with shared backing array and offset/length tracking.
 */
public class ByteCursor {
    public byte[] data;
    public int offset;
    public int length;

    public ByteCursor() {
        this.data = null;
        this.length = 0;
        this.offset = 0;
    }

    public ByteCursor(int size) {
        this.data = new byte[size];
        this.length = size;
        this.offset = 0;
    }

    public ByteCursor(byte[] data, int length) {
        this.data = data;
        this.length = length;
        this.offset = 0;
    }

    public final int getUnsignedByte(int index) {
        // Masking with 0xFF turns a signed byte such as -1 into 255.
        return this.data[this.offset + index] & 0xFF;
    }

    public final void compact() {
        byte[] compacted = new byte[this.length];
        TetherUtils.copyBytes(compacted, 0, this.data, this.offset, this.length);
        this.data = compacted;
        this.offset = 0;
    }

    public final void putByte(int index, int value) {
        this.data[this.offset + index] = (byte)(value & 0xFF);
    }

    /**
     * Builds an array of length + extraLen, copying the window first only when it is non-empty,
     * which lets a cursor with null data and length 0 accept its first bytes.
     */
    public final void append(byte[] extra, int extraLen) {
        byte[] merged = new byte[this.length + extraLen];
        if (this.length > 0) {
            TetherUtils.copyBytes(merged, 0, this.data, this.offset, this.length);
        }
        TetherUtils.copyBytes(merged, this.length, extra, 0, extraLen);
        this.data = merged;
        this.length += extraLen;
        this.offset = 0;
    }

    public final ByteCursor duplicate() {
        ByteCursor copy = new ByteCursor(this.length);
        TetherUtils.copyBytes(copy.data, 0, this.data, this.offset, this.length);
        return copy;
    }

    /**
     * Big-endian: bytes 0x12 then 0x34 give 0x1234, which is 4660.
     */
    public final int getUnsignedShortBE(int byteOffset) {
        return ((this.data[this.offset + byteOffset] & 0xFF) << 8) +
                (this.data[this.offset + byteOffset + 1] & 0xFF);
    }

    public final void putUnsignedShortBE(int byteOffset, int value) {
        this.data[this.offset + byteOffset] = (byte)((value >> 8) & 0xFF);
        this.data[this.offset + byteOffset + 1] = (byte)(value & 0xFF);
    }

    /**
     * Little-endian: the later byte is the high one, so 0x34 then 0x12 give 0x1234.
     */
    public final int getUnsignedShortLE(int byteOffset) {
        return ((this.data[this.offset + byteOffset + 1] & 0xFF) << 8) |
                (this.data[this.offset + byteOffset] & 0xFF);
    }

    public final void putUnsignedShortLE(int byteOffset, int value) {
        this.data[this.offset + byteOffset] = (byte)(value & 0xFF);
        this.data[this.offset + byteOffset + 1] = (byte)((value >> 8) & 0xFF);
    }
}
