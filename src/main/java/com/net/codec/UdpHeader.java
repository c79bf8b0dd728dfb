/*
 * Converts between the 8-byte UDP header and four int fields. parse starts at index 0 of the
 * array, skips skipBytes, reads four big-endian unsigned shorts through DataInputStream and passes
 * each through TetherUtils.swapHalfWord. toBytes applies the same call to each field and writes
 * the fields in the same order.
 */
package com.net.codec;

import com.bluetooth.tether.TetherUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * UDP header (8 bytes).
 */
public final class UdpHeader {
    public int srcPort;
    public int dstPort;
    public int length;
    public int checksum;

    public static UdpHeader parse(byte[] bytes, int skipBytes) {
        try {
            UdpHeader hdr = new UdpHeader();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            if (skipBytes > 0) {
                dis.skip(skipBytes);
            }
            hdr.srcPort = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            hdr.dstPort = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            hdr.length = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            hdr.checksum = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            return hdr;
        } catch (IOException e) {
            return null;
        }
    }

    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeShort((short) TetherUtils.swapHalfWord(this.srcPort));
            dos.writeShort((short) TetherUtils.swapHalfWord(this.dstPort));
            // The short cast keeps only the low 16 bits of what swapHalfWord returns.
            dos.writeShort((short) TetherUtils.swapHalfWord(this.length));
            dos.writeShort((short) TetherUtils.swapHalfWord(this.checksum));
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
