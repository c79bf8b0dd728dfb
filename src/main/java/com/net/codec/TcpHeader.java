/*
 * Converts between the 20-byte fixed TCP header and one int per field, with each flag bit as its
 * own field and no options handled. parse starts at index 0 of the array, skips skipBytes, reads
 * big-endian through DataInputStream and passes multi-byte values through TetherUtils.swapHalfWord
 * or swapWord. toBytes repeats those calls on each field and writes them back in the same order.
 * Both return null on IOException.
 */
package com.net.codec;

import com.bluetooth.tether.TetherUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * TCP header (20 bytes fixed portion).
 */
public final class TcpHeader {
    public int srcPort;
    public int dstPort;
    public int sequenceNumber;
    public int acknowledgmentNumber;
    public int nonceSumFlag;
    public int reservedBits;
    public int dataOffset;
    public int fin;
    public int syn;
    public int rst;
    public int psh;
    public int ack;
    public int urg;
    public int ece;
    public int cwr;
    public int windowSize;
    public int checksum;
    public int urgentPointer;

    public static TcpHeader parse(byte[] bytes, int skipBytes) {
        try {
            TcpHeader hdr = new TcpHeader();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            // ByteArrayInputStream.skip stops at the end of the array, so a skipBytes past the
            // data leads to an EOFException on the first read and a null result.
            if (skipBytes > 0) {
                dis.skip(skipBytes);
            }
            hdr.srcPort = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            hdr.dstPort = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            hdr.sequenceNumber = TetherUtils.swapWord(dis.readInt());
            hdr.acknowledgmentNumber = TetherUtils.swapWord(dis.readInt());
            // Bit 0 is nonceSumFlag and the high nibble is dataOffset; bits 1 to 3 are dropped,
            // with reservedBits set to 0. Example: 0x50 gives dataOffset 5.
            int offsetByte = dis.readUnsignedByte();
            hdr.nonceSumFlag = offsetByte & 1;
            hdr.reservedBits = 0;
            hdr.dataOffset = offsetByte >> 4;
            // One bit per flag, from fin at bit 0 to cwr at bit 7, so 0x12 gives syn 1 and ack 1.
            int flagsByte = dis.readUnsignedByte();
            hdr.fin = flagsByte & 1;
            hdr.syn = (flagsByte & 2) >> 1;
            hdr.rst = (flagsByte & 4) >> 2;
            hdr.psh = (flagsByte & 8) >> 3;
            hdr.ack = (flagsByte & 16) >> 4;
            hdr.urg = (flagsByte & 32) >> 5;
            hdr.ece = (flagsByte & 64) >> 6;
            hdr.cwr = (flagsByte & 128) >> 7;
            hdr.windowSize = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            hdr.checksum = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            hdr.urgentPointer = TetherUtils.swapHalfWord(dis.readUnsignedShort());
            return hdr;
        } catch (IOException e) {
            return null;
        }
    }

    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(20);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeShort((short) TetherUtils.swapHalfWord(this.srcPort));
            dos.writeShort((short) TetherUtils.swapHalfWord(this.dstPort));
            dos.writeInt(TetherUtils.swapWord(this.sequenceNumber));
            dos.writeInt(TetherUtils.swapWord(this.acknowledgmentNumber));
            dos.writeByte((byte)(this.nonceSumFlag + (this.dataOffset << 4)));
            // Flags are shifted and summed, so each must be 0 or 1; a fin of 2 would set the syn
            // bit instead.
            dos.writeByte((byte)(this.fin + (this.syn << 1) + (this.rst << 2) +
                    (this.psh << 3) + (this.ack << 4) + (this.urg << 5) +
                    (this.ece << 6) + (this.cwr << 7)));
            dos.writeShort((short) TetherUtils.swapHalfWord(this.windowSize));
            dos.writeShort((short) TetherUtils.swapHalfWord(this.checksum));
            dos.writeShort((short) TetherUtils.swapHalfWord(this.urgentPointer));
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
