package com.net.codec;

import com.bluetooth.tether.TetherUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 12-byte header.
 */
public final class TimestampedHeader {
    public int seconds;
    public int fraction;
    public int flagByte;
    public int sequence;
    public int checksum;

    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(12);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(TetherUtils.swapWord(this.seconds));
            dos.writeInt(TetherUtils.swapWord(this.fraction));
            dos.writeByte(0);
            dos.writeByte(this.sequence);
            dos.writeShort((short) TetherUtils.swapHalfWord(this.checksum));
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
