/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API (served by no registry): a texture that loads
 * nothing; no .bmp file is shipped.
 */
package com.mascotcapsule.micro3d.v3;

public class Texture {
    /**
     * The name is ignored here; the real constructor loads the named .bmp file and throws
     * IOException if it cannot.
     */
    public Texture(String name, boolean forModel) {
    }

    public void dispose() {
    }
}
