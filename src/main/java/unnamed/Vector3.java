package unnamed;

/**
 * A 3D vector in 10-bit fixed point (1024 = 1.0) for directions and scale factors; positions use
 * the same ints in world units.
 */
public final class Vector3 {

    /**
     * These are mutable like any Vector3, and a write to one changes every user.
     */
    public static final Vector3 AXIS_X = new Vector3(1024, 0, 0);
    public static final Vector3 AXIS_Y = new Vector3(0, 1024, 0);
    public static final Vector3 AXIS_Z = new Vector3(0, 0, 1024);
    public static final Vector3 AXIS_NEG_Z = new Vector3(0, 0, -1024);
    public static final Vector3 ORIGIN = new Vector3();

    /**
     * Shared temporaries: a caller keeps nothing in them across a call into another class.
     */
    public static final Vector3 scratch = new Vector3();
    public static final Vector3 scratchDelta = new Vector3();
    public static final Vector3 tmpU = new Vector3();
    public static final Vector3 tmpV = new Vector3();
    public static final Vector3 tmpW = new Vector3();

    /**
     * The 1024 scale applies to directions. Positions use the same ints as plain world units.
     */
    public int x;
    public int y;
    public int z;
    /**
     * Rolling angle of a wheel position, written by Limb.transformWheel from its x.
     */
    public int angle;

    public Vector3() {
    }

    public Vector3(int x, int y, int z) {
        set(x, y, z);
    }

    /**
     * All arguments are computed before any field is written, so setDifference, setCross and lerp
     * may take this as an input.
     */
    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    public final void setFromArray(int[] data, int offset) {
        set(data[offset], data[offset + 1], data[offset + 2]);
    }

    public final void add(Vector3 v) {
        translate(v.x, v.y, v.z);
    }

    public final void translate(int dx, int dy, int dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    public final void subtract(Vector3 v) {
        translate(-v.x, -v.y, -v.z);
    }

    /**
     * this = a - b.
     */
    public final void setDifference(Vector3 a, Vector3 b) {
        set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /**
     * factor 1024 keeps the length, and 512 halves it: 100 * 512 >> 10 = 50. The long product
     * keeps large coordinates from overflowing.
     */
    public final void scale(int factor) {
        set((int) ((long) x * factor >> 10), (int) ((long) y * factor >> 10), (int) ((long) z * factor >> 10));
    }

    /**
     * This is an arithmetic shift, so negatives round down: -3 >> 1 = -2.
     */
    public final void shiftRight(int bits) {
        set(x >> bits, y >> bits, z >> bits);
    }

    /**
     * There is no overflow check; high bits are lost.
     */
    public final void shiftLeft(int bits) {
        set(x << bits, y << bits, z << bits);
    }

    public final int dot(Vector3 v) {
        // Two unit vectors give a result on the 1024 scale: AXIS_X with itself gives 1024 * 1024
        // >> 10 = 1024.
        return (int) ((long) x * v.x + (long) y * v.y + (long) z * v.z >> 10);
    }

    public final int length() {
        return (int) GameRenderer.sqrtBitsLong((long) x * x + (long) y * y + (long) z * z >> 10);
    }

    /**
     * Scales to length 1024; a zero vector divides by zero and throws.
     */
    public final void normalize() {
        // A zero len throws ArithmeticException from the long division.
        int len = length();
        set((int) (((long) x << 10) / len), (int) (((long) y << 10) / len), (int) (((long) z << 10) / len));
    }

    /**
     * this = a x b.
     */
    public final void setCross(Vector3 a, Vector3 b) {
        set((int) ((long) a.y * b.z - (long) a.z * b.y >> 10), (int) ((long) a.z * b.x - (long) a.x * b.z >> 10), (int) ((long) a.x * b.y - (long) a.y * b.x >> 10));
    }

    /**
     * Eases toward target, keeping keep/1024 of the remaining distance.
     */
    public final void lerp(Vector3 target, int keep) {
        set(target.x + (int) ((long) (x - target.x) * keep >> 10), target.y + (int) ((long) (y - target.y) * keep >> 10), target.z + (int) ((long) (z - target.z) * keep >> 10));
    }
}
