package com.net.codec;

/**
 * 3D coordinate with value equality, usable as a hash key.
 */
public final class Point3D {
    public int x;
    public int y;
    public int z;

    @Override
    public final boolean equals(Object obj) {
        Point3D other = (Point3D) obj;
        return other.x == this.x && other.y == this.y && other.z == this.z;
    }

    @Override
    public final int hashCode() {
        return this.x + this.y + this.z;
    }
}
