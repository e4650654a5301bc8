// Stand-in for the phone's MascotCapsule Micro3D v3 3D renderer, which no package registry serves.
// A 3x4 fixed-point matrix (4096 = 1.0 for the 3x3 part, translation in plain units) with only the
// operations the game calls; no rotation helpers, inverse or vector transforms.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
        setIdentity();
    }

    public void setIdentity() {
        m00 = 4096; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 4096; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 4096; m23 = 0;
    }

    public void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    /** this = this * b. */
    public void mul(AffineTrans b) {
        long a00 = m00, a01 = m01, a02 = m02;
        long a10 = m10, a11 = m11, a12 = m12;
        long a20 = m20, a21 = m21, a22 = m22;
        int n00 = (int) (a00 * b.m00 + a01 * b.m10 + a02 * b.m20 >> 12);
        int n01 = (int) (a00 * b.m01 + a01 * b.m11 + a02 * b.m21 >> 12);
        int n02 = (int) (a00 * b.m02 + a01 * b.m12 + a02 * b.m22 >> 12);
        int n03 = (int) (a00 * b.m03 + a01 * b.m13 + a02 * b.m23 >> 12) + m03;
        int n10 = (int) (a10 * b.m00 + a11 * b.m10 + a12 * b.m20 >> 12);
        int n11 = (int) (a10 * b.m01 + a11 * b.m11 + a12 * b.m21 >> 12);
        int n12 = (int) (a10 * b.m02 + a11 * b.m12 + a12 * b.m22 >> 12);
        int n13 = (int) (a10 * b.m03 + a11 * b.m13 + a12 * b.m23 >> 12) + m13;
        int n20 = (int) (a20 * b.m00 + a21 * b.m10 + a22 * b.m20 >> 12);
        int n21 = (int) (a20 * b.m01 + a21 * b.m11 + a22 * b.m21 >> 12);
        int n22 = (int) (a20 * b.m02 + a21 * b.m12 + a22 * b.m22 >> 12);
        int n23 = (int) (a20 * b.m03 + a21 * b.m13 + a22 * b.m23 >> 12) + m23;
        m00 = n00; m01 = n01; m02 = n02; m03 = n03;
        m10 = n10; m11 = n11; m12 = n12; m13 = n13;
        m20 = n20; m21 = n21; m22 = n22; m23 = n23;
    }

    /**
     * View matrix for a camera at position looking along the direction look (not a target point).
     * View space: x screen-right, y screen-up, z depth (positive in front). Rows: 2 = look,
     * 0 = look x up, 1 = row0 x row2, each of length 4096; translation = -(R * position).
     */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D r2 = new Vector3D(look.x, look.y, look.z);
        r2.unit();
        Vector3D r0 = cross(r2, up);
        r0.unit();
        Vector3D r1 = cross(r0, r2);
        r1.unit();
        m00 = r0.x; m01 = r0.y; m02 = r0.z;
        m10 = r1.x; m11 = r1.y; m12 = r1.z;
        m20 = r2.x; m21 = r2.y; m22 = r2.z;
        long px = position.x, py = position.y, pz = position.z;
        m03 = (int) -(m00 * px + m01 * py + m02 * pz >> 12);
        m13 = (int) -(m10 * px + m11 * py + m12 * pz >> 12);
        m23 = (int) -(m20 * px + m21 * py + m22 * pz >> 12);
    }

    // Cross product scaled down by 4096 so unit-length inputs give a 4096-scale result.
    private static Vector3D cross(Vector3D a, Vector3D b) {
        long x = (long) a.y * b.z - (long) a.z * b.y;
        long y = (long) a.z * b.x - (long) a.x * b.z;
        long z = (long) a.x * b.y - (long) a.y * b.x;
        return new Vector3D((int) (x >> 12), (int) (y >> 12), (int) (z >> 12));
    }
}
