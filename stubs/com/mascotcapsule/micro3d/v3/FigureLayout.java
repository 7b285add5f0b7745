/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API (served by no registry): it keeps the
 * transform the game reads back, and the centre and perspective the stand-in renderer projects with.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans trans;
    private int centerX;
    private int centerY;
    private int near;
    private int far;
    private int angle;

    public FigureLayout(AffineTrans trans, int scaleX, int scaleY, int centerX, int centerY) {
        if (trans == null) {
            trans = new AffineTrans();
            trans.setIdentity();
        }
        this.trans = trans;
        setCenter(centerX, centerY);
    }

    public AffineTrans getAffineTrans() {
        return trans;
    }

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    /**
     * Projects the point (x, y, z) through the transform onto the screen into sx[i], sy[i]; gives the
     * size on screen of 100 units there, 0 when the point lies outside the view's depth.
     */
    int project(int x, int y, int z, int[] sx, int[] sy, int i) {
        long vx = ((long) trans.m00 * x + (long) trans.m01 * y + (long) trans.m02 * z >> 12) + trans.m03;
        long vy = ((long) trans.m10 * x + (long) trans.m11 * y + (long) trans.m12 * z >> 12) + trans.m13;
        long vz = ((long) trans.m20 * x + (long) trans.m21 * y + (long) trans.m22 * z >> 12) + trans.m23;
        if (vz <= Math.max(near, 1) || far > 0 && vz > far) {
            return 0;
        }
        double focal = centerX / Math.tan(Math.PI * (angle > 0 ? angle : 682) / 4096);
        sx[i] = centerX + (int) (vx * focal / vz);
        sy[i] = centerY + (int) (vy * focal / vz);
        return Math.max(1, (int) (100 * focal / vz));
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
