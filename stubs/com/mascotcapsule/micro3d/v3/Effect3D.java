// Stand-in for the phone's MascotCapsule Micro3D v3 3D renderer, which no package registry serves.
// Only stores the values it is given; no shading or blending is done.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private boolean transparency;
    private Light light;

    public Effect3D() {
    }

    public void setTransparency(boolean enabled) {
        transparency = enabled;
    }

    public void setLight(Light light) {
        this.light = light;
    }
}
