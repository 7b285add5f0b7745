/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API (served by no registry): it keeps the
 * transform the game reads back, and the centre and perspective it is given.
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

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
