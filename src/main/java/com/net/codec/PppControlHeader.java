/*
 * Converts the 4-byte PPP control header to and from its fields. In both directions index 2 holds
 * the low byte of length and index 3 the high byte, so a length of 300 (0x012C) is stored as 0x2C
 * then 0x01.
 */
package com.net.codec;

/**
 * Header of a PPP control packet (4 bytes): code, identifier and length.
 */
public final class PppControlHeader {
    public byte code;
    public byte identifier;
    public int length;

    public static PppControlHeader parse(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        PppControlHeader ic = new PppControlHeader();
        ic.code = bytes[0];
        ic.identifier = bytes[1];
        ic.length = bytes[2] & 0xFF;
        ic.length += (bytes[3] & 0xFF) << 8;
        return ic;
    }

    public final byte[] toBytes() {
        byte[] buf = new byte[4];
        buf[0] = this.code;
        buf[1] = this.identifier;
        buf[2] = (byte)(this.length & 0xFF);
        buf[3] = (byte)((this.length >> 8) & 0xFF);
        return buf;
    }
}
