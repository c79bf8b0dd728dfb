package com.net.codec;

/**
 * Key of a relayed connection: the remote address, the PC's local port and the remote port;
 * value equality, usable as a hash key.
 */
public final class ConnectionKey {
    public int remoteAddress;
    public int localPort;
    public int remotePort;

    @Override
    public final boolean equals(Object obj) {
        ConnectionKey other = (ConnectionKey) obj;
        return other.remoteAddress == this.remoteAddress && other.localPort == this.localPort && other.remotePort == this.remotePort;
    }

    @Override
    public final int hashCode() {
        return this.remoteAddress + this.localPort + this.remotePort;
    }
}
