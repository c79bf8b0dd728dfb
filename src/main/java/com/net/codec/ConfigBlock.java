package com.net.codec;

import com.bluetooth.tether.TetherUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Block of eight ints; parse and writeTo use partly different fields.
 */
public final class ConfigBlock {
    public int magic;
    public int version;
    public int count;
    public int size;
    public int offset;
    public int length;
    public int checksum;
    public int flags;

    // Written by writeTo but not filled by parse
    public int headerA;
    public int headerB;
    public int tailA;
    public int tailB;

    public static ConfigBlock parse(byte[] bytes) {
        try {
            ConfigBlock cfg = new ConfigBlock();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            cfg.magic = dis.readInt();
            cfg.version = dis.readInt();
            cfg.count = dis.readInt();
            cfg.size = dis.readInt();
            cfg.offset = dis.readInt();
            cfg.length = dis.readInt();
            cfg.checksum = dis.readInt();
            cfg.flags = dis.readInt();
            return cfg;
        } catch (IOException e) {
            return null;
        }
    }

    public final void writeTo(byte[] buf) {
        TetherUtils.writeIntLE(buf, 0, this.headerA);
        TetherUtils.writeIntLE(buf, 4, this.headerB);
        TetherUtils.writeIntLE(buf, 8, this.version);
        TetherUtils.writeIntLE(buf, 12, this.count);
        TetherUtils.writeIntLE(buf, 16, this.size);
        TetherUtils.writeIntLE(buf, 20, this.flags);
        TetherUtils.writeIntLE(buf, 24, this.tailA);
        TetherUtils.writeIntLE(buf, 28, this.tailB);
    }
}
