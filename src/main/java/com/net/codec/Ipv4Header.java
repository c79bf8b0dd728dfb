/*
 * Converts between the 20-byte fixed IPv4 header and one int field per header part, with no
 * options read or written. parse reads from a ByteCursor window through DataInputStream, which
 * reads multi-byte values big-endian, and passes each through TetherUtils.swapHalfWord or
 * swapWord; toBytes applies the same calls before writing, so the two methods mirror each other
 * field by field. Both return null on IOException.
 */
package com.net.codec;

import com.bluetooth.tether.TetherUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * IPv4 header (20 bytes fixed portion, no options).
 */
public final class Ipv4Header {
    public int headerLength;
    public int version;
    public int typeOfService;
    public int totalLength;
    public int identification;
    public int fragmentOffsetHigh;
    public int moreFragments;
    public int dontFragment;
    public int zeroField;
    public int fragmentOffsetLow;
    public int ttl;
    public int protocol;
    public int headerChecksum;
    public int sourceAddress;
    public int destinationAddress;

    public static Ipv4Header parse(ByteCursor bc) {
        try {
            Ipv4Header hdr = new Ipv4Header();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bc.data, bc.offset, bc.length));
            // The low nibble is headerLength and the high nibble version, so 0x45 gives version 4
            // and length 5.
            int b0 = dis.readUnsignedByte();
            hdr.headerLength = b0 & 0x0F;
            hdr.version = b0 >> 4;
            hdr.typeOfService = dis.readUnsignedByte();
            hdr.totalLength = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            hdr.identification = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            // The low five bits are fragmentOffsetHigh, bit 5 is moreFragments and bit 6 is
            // dontFragment; bit 7 is not kept, because zeroField is forced to 0. Example: 0x45
            // gives offset 5, dontFragment 1, moreFragments 0.
            int fragByte = dis.readUnsignedByte();
            hdr.fragmentOffsetHigh = fragByte & 0x1F;
            hdr.moreFragments = (fragByte & 0x20) >> 5;
            hdr.dontFragment = (fragByte & 0x40) >> 6;
            hdr.zeroField = 0;
            hdr.fragmentOffsetLow = dis.readUnsignedByte();
            hdr.ttl = dis.readUnsignedByte();
            hdr.protocol = dis.readUnsignedByte();
            hdr.headerChecksum = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            hdr.sourceAddress = TetherUtils.swapWord(dis.readInt());
            hdr.destinationAddress = TetherUtils.swapWord(dis.readInt());
            return hdr;
        } catch (IOException e) {
            return null;
        }
    }

    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(20);
            DataOutputStream dos = new DataOutputStream(bos);
            // Fields are combined by addition, so each must fit its bit range, headerLength 0 to
            // 15, or it spills into its neighbour.
            dos.writeByte((byte)(this.headerLength + (this.version << 4)));
            dos.writeByte((byte) this.typeOfService);
            dos.writeShort((short) TetherUtils.swapHalfWord(this.totalLength));
            dos.writeShort((short) TetherUtils.swapHalfWord(this.identification));
            dos.writeByte((byte)(this.fragmentOffsetHigh + (this.moreFragments << 5) + (this.dontFragment << 6)));
            dos.writeByte((byte) this.fragmentOffsetLow);
            dos.writeByte((byte) this.ttl);
            dos.writeByte((byte) this.protocol);
            dos.writeShort((short) TetherUtils.swapHalfWord(this.headerChecksum));
            dos.writeInt(TetherUtils.swapWord(this.sourceAddress));
            dos.writeInt(TetherUtils.swapWord(this.destinationAddress));
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
