/*
 * Appends byte runs into a fixed 256-byte buffer, each append advancing both the short count and
 * the int length by len; the buffer never grows, so the total appended must stay within 256.
 */
package com.net.codec;

import com.bluetooth.tether.TetherUtils;

/**
 * Byte accumulator appending into a fixed 256-byte buffer.
 */
public final class ByteAccumulator
{
    public short count;
    public int length;
    public byte[] buffer;

    public ByteAccumulator() {
        this.count = 0;
        this.length = 0;
        this.buffer = new byte[256];
    }

    public final void append(byte[] data, int len) {
        TetherUtils.copyBytes(this.buffer, this.length, data, 0, len);
        this.count += len;
        this.length += len;
    }
}
