/*
 * Splits a byte array into a type byte, an unsigned length byte that counts itself and the type,
 * and a value, and rebuilds the array from these.
 */
package com.net.codec;

import com.bluetooth.tether.TetherUtils;

/**
 * Type-Length-Value message; the length includes the two header bytes.
 */
public final class TlvMessage {
    public byte type;
    public int length;
    public byte[] value;

    public static TlvMessage parse(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            return null;
        }
        TlvMessage msg = new TlvMessage();
        msg.type = bytes[0];
        msg.length = bytes[1] & 0xFF;
        // Example: {1, 5, a, b, c} gives a 3-byte value; bytes past length are ignored.
        if (msg.length < 2 || msg.length > bytes.length) {
            return null;
        }
        msg.value = new byte[msg.length - 2];
        TetherUtils.copyBytes(msg.value, 0, bytes, 2, msg.length - 2);
        return msg;
    }

    public final byte[] toBytes() {
        byte[] raw = new byte[this.length];
        raw[0] = this.type;
        raw[1] = (byte) this.length;
        TetherUtils.copyBytes(raw, 2, this.value, 0, this.length - 2);
        return raw;
    }
}
