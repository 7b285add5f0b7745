/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API (served by no registry), compiled with the
 * game. The math is real: a 3x4 fixed-point matrix, 4096 = 1.0, 4096 angle units a turn.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public AffineTrans(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
            int m20, int m21, int m22, int m23) {
        this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
        this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
        this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
    }

    public void setIdentity() {
        set(new AffineTrans(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0));
    }

    public void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    /** this = this x b, the translation included. */
    public void mul(AffineTrans b) {
        int[] r = new int[12];
        int[] a = {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23};
        for (int row = 0; row < 3; row++) {
            long a0 = a[row * 4], a1 = a[row * 4 + 1], a2 = a[row * 4 + 2];
            r[row * 4] = (int) (a0 * b.m00 + a1 * b.m10 + a2 * b.m20 >> 12);
            r[row * 4 + 1] = (int) (a0 * b.m01 + a1 * b.m11 + a2 * b.m21 >> 12);
            r[row * 4 + 2] = (int) (a0 * b.m02 + a1 * b.m12 + a2 * b.m22 >> 12);
            r[row * 4 + 3] = (int) ((a0 * b.m03 + a1 * b.m13 + a2 * b.m23 >> 12) + a[row * 4 + 3]);
        }
        set(new AffineTrans(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11]));
    }

    public void rotationX(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        setRotation(4096, 0, 0, 0, c, -s, 0, s, c);
    }

    public void rotationY(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        setRotation(c, 0, s, 0, 4096, 0, -s, 0, c);
    }

    public void rotationZ(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        setRotation(c, -s, 0, s, c, 0, 0, 0, 4096);
    }

    private void setRotation(int a00, int a01, int a02, int a10, int a11, int a12, int a20, int a21, int a22) {
        m00 = a00; m01 = a01; m02 = a02;
        m10 = a10; m11 = a11; m12 = a12;
        m20 = a20; m21 = a21; m22 = a22;
    }
}
