// Stand-in for the phone's MascotCapsule Micro3D v3 3D renderer, which no package registry serves.
// Keeps the file name only; the texture file is never read.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    private String name;
    private boolean forModel;

    /**
     * Never opens the file, so never throws, unlike the library.
     */
    public Texture(String name, boolean forModel) throws IOException {
        this.name = name;
        this.forModel = forModel;
    }
}
