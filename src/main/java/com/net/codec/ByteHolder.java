package com.net.codec;

/**
 * Trivial byte array container.
 */
public final class ByteHolder {
    public byte[] data;
}
