// Stand-in for the phone's MascotCapsule Micro3D v3 3D renderer, which no package registry serves.
// Only the members the game calls; no vector maths beyond unit().
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Scales to length 4096; a zero vector is left as it is. */
    public void unit() {
        long lx = x;
        long ly = y;
        long lz = z;
        double len = Math.sqrt((double) (lx * lx + ly * ly + lz * lz));
        if (len == 0) {
            return;
        }
        x = (int) Math.floor(lx * 4096 / len + 0.5);
        y = (int) Math.floor(ly * 4096 / len + 0.5);
        z = (int) Math.floor(lz * 4096 / len + 0.5);
    }
}
