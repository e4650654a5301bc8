// Stand-in for the phone's MascotCapsule Micro3D v3 3D renderer, which no package registry serves.
// Holds the transform, perspective and screen centre for Graphics3D; no parallel projection or
// scaling.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    AffineTrans trans;
    int zNear;
    int zFar;
    int angle;
    int centerX;
    int centerY;

    public FigureLayout() {
    }

    /** Keeps the reference, so later changes to the matrix are seen. */
    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }

    /** angle is the field of view in 4096 units per full turn. */
    public void setPerspective(int zNear, int zFar, int angle) {
        this.zNear = zNear;
        this.zFar = zFar;
        this.angle = angle;
    }

    public void setCenter(int cx, int cy) {
        centerX = cx;
        centerY = cy;
    }
}
