// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit.util;

public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector() {
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector setX(double x) {
        this.x = x;
        return this;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector setZ(double z) {
        this.z = z;
        return this;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Bukkit compares each coordinate within 0.000001 and requires the same class, but here
        // the coordinates must match exactly.
        return o instanceof Vector && x == ((Vector) o).x && y == ((Vector) o).y && z == ((Vector) o).z;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(x + 0.0, y + 0.0, z + 0.0);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
