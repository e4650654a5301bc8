// Stand-in for the phone's MascotCapsule Micro3D v3 3D renderer, which no package registry serves.
// Only stores the values it is given; nothing is lit.
package com.mascotcapsule.micro3d.v3;

public class Light {
    private int ambientIntensity;
    private int parallelLightIntensity;
    private Vector3D direction;

    public Light() {
    }

    public void setAmbientIntensity(int intensity) {
        ambientIntensity = intensity;
    }

    public void setParallelLightIntensity(int intensity) {
        parallelLightIntensity = intensity;
    }

    public void setDirection(Vector3D direction) {
        this.direction = direction;
    }

    public void setParallelLightDirection(Vector3D direction) {
        this.direction = direction;
    }
}
