package com.net.codec;

/**
 * ICMP header (4 bytes).
 */
public final class IcmpHeader {
    public byte type;
    public byte code;
    public int checksum;

    public static IcmpHeader parse(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        IcmpHeader ic = new IcmpHeader();
        ic.type = bytes[0];
        ic.code = bytes[1];
        ic.checksum = bytes[2] & 0xFF;
        ic.checksum += (bytes[3] & 0xFF) << 8;
        return ic;
    }

    public final byte[] toBytes() {
        byte[] buf = new byte[4];
        buf[0] = this.type;
        buf[1] = this.code;
        buf[2] = (byte)(this.checksum & 0xFF);
        buf[3] = (byte)((this.checksum >> 8) & 0xFF);
        return buf;
    }
}
