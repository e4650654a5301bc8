// Stand-in for the phone's MascotCapsule Micro3D v3 3D renderer, which no package registry serves.
// Keeps the file name only; the model file is never read, so there is no mesh, bone or animation.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
    private String name;
    private Texture texture;

    /**
     * Never opens the file, so never throws, unlike the library.
     */
    public Figure(String name) throws IOException {
        this.name = name;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
