package unnamed;

/**
 * A 3x3 frame in 10-bit fixed point; the axes are its columns, so transform(v) is
 * axisX * v.x + axisY * v.y + axisZ * v.z.
 */
public final class Limb {

    /**
     * Scratch: EntityPool overwrites it, so only code that sets it first may read it.
     */
    public static final Limb SCRATCH = new Limb();
    /**
     * True identity frames, never written.
     */
    public static final Limb identity = new Limb();
    /**
     * Built by the same constructor as the others, so it holds the identity until some code sets
     * it.
     */
    public static final Limb ZERO = new Limb();

    public final Vector3 axisX = new Vector3();
    public final Vector3 axisY = new Vector3();
    public final Vector3 axisZ = new Vector3();

    public Limb() {
        setIdentity();
    }

    public final void setIdentity() {
        set(Vector3.AXIS_X, Vector3.AXIS_Y, Vector3.AXIS_Z);
    }

    public final void set(Vector3 x, Vector3 y, Vector3 z) {
        axisX.set(x);
        axisY.set(y);
        axisZ.set(z);
    }

    public final void set(Limb m) {
        set(m.axisX, m.axisY, m.axisZ);
    }

    /**
     * Nine ints: the x, y and z axes in turn.
     */
    public final void setFromArray(int[] data, int offset) {
        axisX.setFromArray(data, offset);
        axisY.setFromArray(data, offset + 3);
        axisZ.setFromArray(data, offset + 6);
    }

    /**
     * Turn in the x-y plane (about z) whose x axis points along (cos, sin).
     */
    public final void setFromDirection(int cos, int sin) {
        // cos and sin are on the 1024 scale: (0, 1024) turns x onto y and y onto -x.
        axisX.set(cos, sin, 0);
        axisY.set(-sin, cos, 0);
        axisZ.set(Vector3.AXIS_Z);
    }

    /**
     * Turn about the vertical y axis by the angle with this cosine and sine.
     */
    public final void setRotation(int cos, int sin) {
        // The new x axis is (cos, 0, -sin). With sin = 1024 and cos = 0, x goes to -z and z goes
        // to x.
        axisX.set(cos, 0, -sin);
        axisY.set(Vector3.AXIS_Y);
        axisZ.set(sin, 0, cos);
    }

    /**
     * Axes are the edges from a to b, c and d.
     */
    public final void setFromPoints(Vector3 a, Vector3 b, Vector3 c, Vector3 d) {
        axisX.setDifference(b, a);
        axisY.setDifference(c, a);
        axisZ.setDifference(d, a);
    }

    /**
     * this = m * this: the frame is carried into m's space.
     */
    public final void multiply(Limb m) {
        // Each axis is overwritten in place and read m's axes, so m must not be this.
        m.transform(axisX);
        m.transform(axisY);
        m.transform(axisZ);
    }

    /**
     * this = this * m: m turns the frame about its own axes.
     */
    public final void postMultiply(Limb m) {
        // The scratch vectors tmpU, tmpV and tmpW are overwritten, so callers may not keep values
        // in them across this call.
        Vector3 x = Vector3.tmpU;
        Vector3 y = Vector3.tmpV;
        Vector3 z = Vector3.tmpW;
        // m's axes are copied before any write, so m may be this.
        x.set(m.axisX);
        y.set(m.axisY);
        z.set(m.axisZ);
        // transform reads this frame's axes, which stay unchanged until set below, so set must
        // come last.
        transform(x);
        transform(y);
        transform(z);
        set(x, y, z);
    }

    public final void transform(Vector3 v) {
        // The inputs are read into locals before the set, so v may be one of this frame's own
        // axes. Long products keep 1024-scale axes times world coordinates from overflowing int.
        // For example, identity on (5, 0, 0) gives 1024 * 5 >> 10 = 5.
        long vx = v.x;
        long vy = v.y;
        long vz = v.z;
        v.set((int) (axisX.x * vx + axisY.x * vy + axisZ.x * vz >> 10), (int) (axisX.y * vx + axisY.y * vy + axisZ.y * vz >> 10), (int) (axisX.z * vx + axisY.z * vy + axisZ.z * vz >> 10));
    }

    /**
     * The transpose, which undoes transform for an orthonormal frame.
     */
    public final void transformInverse(Vector3 v) {
        v.set(axisX.dot(v), axisY.dot(v), axisZ.dot(v));
    }

    public final void transformPoint(Vector3 v, Vector3 position) {
        transform(v);
        v.add(position);
    }

    /**
     * As transformPoint; the resulting x also sets the roll of a wheel standing there.
     */
    public final void transformWheel(Vector3 v, Vector3 position) {
        transformPoint(v, position);
        v.angle = v.x;
    }

    /**
     * Camera frame at eye looking at target: z forward, x to the right, y up.
     */
    public final void lookAt(Vector3 eye, Vector3 up, Vector3 target) {
        axisZ.setDifference(target, eye);
        axisZ.normalize();
        // An up vector parallel to the view direction gives a zero x axis, and normalize then
        // throws. So does eye equal to target, at the line above.
        axisX.setCross(axisZ, up);
        axisX.normalize();
        // y is not normalized. It is unit only as far as x and z are square and of length 1024.
        axisY.setCross(axisX, axisZ);
    }

    public final void normalize() {
        axisX.normalize();
        axisY.normalize();
        axisZ.normalize();
    }

    /**
     * Keeps x's direction, makes y square to it and rebuilds z; a degenerate frame throws.
     */
    public final void orthonormalize() {
        axisX.normalize();
        // Overwrites the shared scratchDelta.
        Vector3 along = Vector3.scratchDelta;
        along.set(axisX);
        along.scale(axisY.dot(axisX));
        axisY.subtract(along);
        axisY.normalize();
        // The old z is dropped; z is rebuilt as x cross y.
        axisZ.setCross(axisX, axisY);
    }

    /**
     * Copies count rows of stride ints.
     */
    public final void copyPoints(int[] src, int srcOffset, int[] dst, int dstOffset, int count, int stride) {
        // Reads and writes nothing of this frame. count times stride ints are copied, so count 0
        // copies none.
        System.arraycopy(src, srcOffset, dst, dstOffset, count * stride);
    }
}
