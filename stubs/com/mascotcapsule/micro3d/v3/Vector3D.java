/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API (served by no registry), compiled with the
 * game. The math is real: fixed point, 4096 = 1.0.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x, y, z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public Vector3D(Vector3D v) {
        set(v);
    }

    public void set(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Scales the vector to length 4096; a zero vector stays as it is. */
    public void unit() {
        long length = (long) Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (length != 0) {
            set((int) (x * 4096L / length), (int) (y * 4096L / length), (int) (z * 4096L / length));
        }
    }

    public static int innerProduct(Vector3D a, Vector3D b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public static Vector3D outerProduct(Vector3D a, Vector3D b) {
        return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}
