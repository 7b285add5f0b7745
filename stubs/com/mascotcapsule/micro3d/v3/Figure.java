/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API (served by no registry): a model that loads
 * nothing; no .mbac file is shipped.
 */
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private Texture texture;

    /**
     * The name is ignored here; the real constructor loads the named .mbac file and throws
     * IOException if it cannot.
     */
    public Figure(String name) {
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
