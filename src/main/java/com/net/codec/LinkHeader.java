/*
 * Holds an eight-int header for messages on the PC link. parse reads eight consecutive ints from
 * the start of an array through DataInputStream, which is big-endian. writeTo stores eight ints at
 * offsets 0 to 28 through TetherUtils.writeIntLE.
 */
package com.net.codec;

import com.bluetooth.tether.TetherUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Header of a message on the PC link: eight ints; parse and writeTo use partly different fields.
 */
public final class LinkHeader {
    public int type;
    public int id;
    public int sequence;
    public int size;
    public int address;
    public int port;
    public int checksum;
    public int flags;

    // Written by writeTo but not filled by parse
    public int headerA;
    public int headerB;
    public int tailA;
    public int tailB;

    /**
     * Needs at least 32 bytes. A shorter array makes readInt reach the end of the stream, and that
     * EOFException is an IOException, so the caller gets null instead of a half-filled header.
     */
    public static LinkHeader parse(byte[] bytes) {
        try {
            LinkHeader cfg = new LinkHeader();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            cfg.type = dis.readInt();
            cfg.id = dis.readInt();
            cfg.sequence = dis.readInt();
            cfg.size = dis.readInt();
            cfg.address = dis.readInt();
            cfg.port = dis.readInt();
            cfg.checksum = dis.readInt();
            cfg.flags = dis.readInt();
            return cfg;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * buf must hold 32 bytes from index 0. The type, address, port and checksum fields are not
     * written.
     */
    public final void writeTo(byte[] buf) {
        TetherUtils.writeIntLE(buf, 0, this.headerA);
        TetherUtils.writeIntLE(buf, 4, this.headerB);
        TetherUtils.writeIntLE(buf, 8, this.id);
        TetherUtils.writeIntLE(buf, 12, this.sequence);
        TetherUtils.writeIntLE(buf, 16, this.size);
        TetherUtils.writeIntLE(buf, 20, this.flags);
        TetherUtils.writeIntLE(buf, 24, this.tailA);
        TetherUtils.writeIntLE(buf, 28, this.tailB);
    }
}
