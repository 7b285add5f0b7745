/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API (served by no registry): it keeps the
 * transparency switch and applies nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private boolean transparency;

    /**
     * Light, shading and sphere map are dropped here; the real class keeps them.
     */
    public Effect3D(Object light, int shading, boolean transparency, Texture sphereMap) {
        this.transparency = transparency;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
