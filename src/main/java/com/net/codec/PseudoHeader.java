/*
 * Serializes the 12 bytes that a TCP or UDP checksum covers ahead of the segment: 4 for the
 * source, 4 for the destination, a zero byte, the protocol byte and 2 for the length. Both
 * addresses and the length first go through TetherUtils helpers, then DataOutputStream writes
 * them.
 */
package com.net.codec;

import com.bluetooth.tether.TetherUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * IP pseudo header (12 bytes) that the TCP and UDP checksums cover.
 */
public final class PseudoHeader {
    public int sourceAddress;
    public int destinationAddress;
    public int reserved;
    public int protocol;
    public int length;

    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(12);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(TetherUtils.swapWord(this.sourceAddress));
            dos.writeInt(TetherUtils.swapWord(this.destinationAddress));
            dos.writeByte(0);
            dos.writeByte(this.protocol);
            dos.writeShort((short) TetherUtils.swapHalfWord(this.length));
            // DataOutputStream declares IOException on every write, so that path returns null
            // instead of an array.
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
