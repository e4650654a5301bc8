/*
 * Simulates eight linked points with Verlet integration: positions holds the current points and
 * velocities holds the previous ones, so motion is their difference. setPose places both sets from
 * the 24 ints of table tableId, transformed by the given rotations and offsets. The constructor
 * then records all 28 pairwise rest lengths from that first pose. Each simulate call moves every
 * point under gravity with an x clamp, runs the collision and distance constraints twice, and
 * rebuilds frame, top, pivot, bottom and side from the result. The static minBound and maxBound
 * are shared by every instance.
 */
package unnamed;

/**
 * An 8-point Verlet-integrated soft body used to simulate the dynamic rig.
 */
public final class SoftBody {
    
    public Vector3 top;
    private Vector3 pivot;
    public Limb frame;
    public Vector3 bottom;
    public Vector3 side;

    public Vector3[] positions;
    /**
     * Previous-frame positions, not velocities; integrate takes each point's motion as
     * positions[i] minus velocities[i].
     */
    public Vector3[] velocities;
    /**
     * One length per point pair i < j, in the same i-then-j order that satisfyConstraints walks.
     */
    private int[] restLengths;

    public byte[] flags;
    private int tableId;
    
    private static final Vector3 origin = new Vector3();
    /**
     * Every point's x is clamped into [minBound, maxBound] on each integrate call.
     */
    public static int minBound;
    public static int maxBound;

    public SoftBody(int tableId) {
        this.tableId = tableId;
        top = new Vector3();
        pivot = new Vector3();
        frame = new Limb();
        bottom = new Vector3();
        side = new Vector3();
        flags = new byte[8];

        // Current and previous poses are identical, so the body starts with zero motion; the rest
        // lengths are measured from this pose.
        setPose(Vector3.ORIGIN, Limb.SCRATCH, Vector3.ORIGIN, Limb.SCRATCH);
        computeRestLengths();
    }

    public final void setPose(Vector3 position, Limb rotation, Vector3 prevPosition, Limb prevRotation) {
        // Allocated once, so later calls overwrite the same Vector3 objects in place.
        if (positions == null) {
            positions = new Vector3[8];
            velocities = new Vector3[8];
            for (int i = 0; i < 8; i++) {
                positions[i] = new Vector3();
                velocities[i] = new Vector3();
            }
        }

        // The entries of table tableId hold 8 points as 24 consecutive x, y, z
        // ints.
        int[] data = DataTable.getInts(tableId);
        Vector3 temp = Vector3.scratch;

        // Initialize previous positions (velocities)
        for (int i = 0, idx = 0; i < 8; i++, idx += 3) {
            // The previous pose goes into velocities, so the difference between the two poses
            // becomes the first step's motion.
            temp.setFromArray(data, idx);
            prevRotation.transform(temp);
            temp.add(prevPosition);
            velocities[i].set(temp);
        }

        // Initialize current positions
        for (int i = 0, idx = 0; i < 8; i++, idx += 3) {
            temp.setFromArray(data, idx);
            rotation.transform(temp);
            temp.add(position);
            positions[i].set(temp);
        }

        updateBones();
    }

    private void updateBones() {
        // The axes are divided by 4 by the shifts before normalize.
        frame.setFromPoints(positions[6], positions[7], positions[4], positions[0]);
        frame.axisX.shiftRight(2);
        frame.axisY.shiftRight(2);
        frame.axisZ.shiftRight(2);
        frame.normalize();

        // pivot averages the previous positions of points 2 to 5 and top their current positions;
        // bottom is the midpoint of points 6 and 0, side of 7 and 1.
        pivot.set(velocities[4]); pivot.add(velocities[2]); pivot.add(velocities[5]); pivot.add(velocities[3]); pivot.shiftRight(2);
        top.set(positions[4]); top.add(positions[2]); top.add(positions[5]); top.add(positions[3]); top.shiftRight(2);
        bottom.set(positions[6]); bottom.add(positions[0]); bottom.shiftRight(1);
        side.set(positions[7]); side.add(positions[1]); side.shiftRight(1);
    }

    public final void simulate() {
        integrate();
        // Pairs are corrected one after another, so a second pass reduces the error each later
        // pair reintroduces into earlier ones.
        satisfyConstraints();
        satisfyConstraints();
        updateBones();
    }

    private void computeRestLengths() {
        if (restLengths == null) restLengths = new int[28]; // Triangular matrix of 8 points
        Vector3 diff = Vector3.scratch;
        for (int i = 0, idx = 0; i < 7; i++) {
            for (int j = i + 1; j < 8; j++) {
                diff.setDifference(positions[i], positions[j]);
                restLengths[idx++] = diff.length();
            }
        }
    }

    // ========================================================================
    // PHYSICS
    // ========================================================================

    private void integrate() {
        Vector3 temp = Vector3.scratch;
        Vector3 forces = Vector3.scratchDelta;

        for (int i = 0; i < 8; i++) {
            Vector3 pos = positions[i];
            Vector3 prev = velocities[i];

            // The pre-move position is saved so it becomes the new previous position.
            temp.set(pos);
            forces.setDifference(pos, prev);
            
            // Gravity
            forces.y -= 256; 
            // Example: pos.y 1000 and prev.y 1000 give pos.y 744 and prev.y 1000, so the next step
            // falls by 512.
            pos.add(forces);

            // Clamp x to the boundaries
            if (pos.x < minBound) pos.x = minBound;
            if (pos.x > maxBound) pos.x = maxBound;

            velocities[i].set(temp);
        }
    }

    private final void setFlag(int index, int val) {
        flags[index] = (byte) val;
    }

    private final void trySetFlag(int index, int val) {
        // While bit 0 of Config.frameCount is set, contact flags are not recorded.
        if ((Config.frameCount & 1) == 0) {
            setFlag(index, val);
        }
    }

    private void satisfyConstraints() {
        Solver collider = Config.getField();
        
        // Collision constraints
        for (int i = 0; i < 8; i++) {
            // Only a result below -64 marks the point's flag.
            int penetration = collider.solveStep(positions[i], velocities[i], origin, 256, 512);
            if (penetration < 0) {
                if (penetration < -64) {
                    trySetFlag(i, 1);
                }
            }
        }

        // Distance constraints
        Vector3 delta = Vector3.scratch;
        for (int i = 0, idx = 0; i < 7; i++) {
            for (int j = i + 1; j < 8; j++, idx++) {
                Vector3 p1 = positions[i];
                Vector3 p2 = positions[j];
                delta.setDifference(p2, p1);

                long rL = restLengths[idx];
                long curDist = delta.length();
                // Correction is zero at rest length, negative when stretched and positive when
                // compressed. Example with rL 100: a distance of 150 gives 102400/250 - 512 =
                // -103, pulling the ends together; a distance of 50 gives 682 - 512 = 170, pushing
                // them apart.
                long correction = ((rL << 10) / (curDist + rL)) - 512;
                
                delta.scale((int) correction);
                p1.subtract(delta);
                p2.add(delta);
            }
        }
    }

}
