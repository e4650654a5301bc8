/*
 * Simulates a 13-point particle body with Verlet integration and 14 distance constraints, all read
 * from tables. applyPose or pose first copies the points from a Kart's 2D outline into 3D.
 * simulate then integrates, runs three relaxation passes and syncs the anchors and handles. Each
 * pass also collides with the terrain, re-centres the feet, rebuilds eight limb frames and applies
 * muscle samples. points and prevPoints together carry velocity. Vector3.tmpU, tmpV and tmpW are
 * shared scratch that most methods overwrite, so no method here can keep a value in them across a
 * call to another.
 */
package unnamed;

public final class Skeleton
{

    /**
     * 14 triples: first point, second point and rest length, filled in the constructor.
     */
    private int[] constraints;
    public Vector3 anchor;
    public Vector3 trail;
    private Vector3[] handles;
    private Limb[] limbs;
    public byte[] pointFlags;
    public Vector3[] points;
    public Vector3[] prevPoints;
    private static final Vector3 origin = new Vector3();
    private static final Limb previous = new Limb();
    /**
     * Two triples: a foot point followed by the two points it is centred between.
     */
    private static final int[] footIndices = new int[]
    { 0, 1, 2, 3, 5, 6
    };
    private Kart source;
    private int gravity = 256;
    private boolean settled;
    
    private final void setFlag(int idx, int val)
    {
        pointFlags[idx] = (byte) val;
    }

    /**
     * Writes only on frames where Config.frameCount is even.
     */
    private final void setFlagIfEnabled(int idx, int val)
    {
        if ((Config.frameCount&1) == 0)
        {
            setFlag(idx, val);
        }
    }

    public Skeleton() {
        this.anchor = new Vector3();
        this.trail = new Vector3();
        this.handles = new Vector3[8];
        this.limbs = new Limb[8];

        int i = 0;
        while (i < 8) {
            this.handles[i] = new Vector3();
            this.limbs[i] = new Limb();
            ++i;
        }

        this.points = new Vector3[13];
        this.prevPoints = new Vector3[13];

        i = 0;
        while (i < 13) {
            this.points[i] = new Vector3();
            this.prevPoints[i] = new Vector3();
            ++i;
        }

        this.pointFlags = new byte[13];

        // Column 0 of table 549 picks a row of table 532 for the rest x and y, and column 1 gives
        // the depth. All are shifted left by 10. prevPoints matches points, so the body starts
        // with zero velocity.
        i = 0;
        while (i < 13) {
            int row = DataTable.getValue(549, i, 0);
            int depth = DataTable.getValue(549, i, 1) << 10;
            int restX = DataTable.getValue(532, row, 0) << 10;
            int restY = DataTable.getValue(532, row, 1) << 10;
            this.prevPoints[i].set(restX, restY, depth);
            this.points[i].set(restX, restY, depth);
            ++i;
        }

        final Vector3 delta = Vector3.tmpU;
        this.constraints = new int[42];

        // each constraint: first point, second point, rest length
        i = 0;
        while (i < 14) {
            int[] constraint = this.constraints;
            constraint[i * 3] = DataTable.getValue(551, i, 0);
            constraint[i * 3 + 1] = DataTable.getValue(551, i, 1);
            delta.setDifference(this.points[constraint[i * 3]], this.points[constraint[i * 3 + 1]]);
            // Rest lengths come from these initial positions.
            constraint[i * 3 + 2] = delta.length();
            ++i;
        }

    }

    /**
     * Each kart point row holds x, y, previous x and previous y. The offset from the bounds centre
     * has its x multiplied by direction, is rotated by the limb, and is moved back to the centre
     * at the given depth. Previous points go through the same steps with prevLimb, so the next
     * integrate carries the kart's motion. trail extrapolates one step backwards: a previous
     * centre x of 100 and a current one of 110 give 90.
     */
    public final void applyPose(Kart kart, int depth, Limb prevLimb, Limb currentLimb)
    {
        this.source = kart;
        final int centerX = kart.boundsBCenterX;
        final int centerY = kart.boundsBCenterY;
        final int prevBoundsBCenterX = kart.prevBoundsBCenterX;
        final int prevBoundsBCenterY = kart.prevBoundsBCenterY;
        final int direction = kart.direction;
        this.anchor.set(prevBoundsBCenterX, prevBoundsBCenterY, depth);
        this.trail.set(prevBoundsBCenterX - (centerX - prevBoundsBCenterX), prevBoundsBCenterY - (centerY - prevBoundsBCenterY), depth);
        final int[][] points = kart.points;

        int i = 0;
        while (i < 13) {
            final int row = DataTable.getValue(549, i, 0);
            final int pointDepth = DataTable.getValue(549, i, 1) << 10;
            final int pointX = points[row][0];
            final int pointY = points[row][1];
            final int prevPointX = points[row][2];
            final int prevPointY = points[row][3];
            final int localX = pointX - centerX;
            final int localY = pointY - centerY;
            final int prevLocalX = prevPointX - prevBoundsBCenterX;
            final int prevLocalY = prevPointY - prevBoundsBCenterY;
            this.points[i].set(localX * direction, localY, pointDepth);
            currentLimb.transform(this.points[i]);
            this.points[i].translate(centerX, centerY, depth);
            this.prevPoints[i].set(prevLocalX * direction, prevLocalY, pointDepth);
            prevLimb.transform(this.prevPoints[i]);
            this.prevPoints[i].translate(prevBoundsBCenterX, prevBoundsBCenterY, depth);
            ++i;
        }

    }

    public final void simulate()
    {
        integrate();
        solveConstraints();
        solveConstraints();
        solveConstraints();
        syncAnchors();
    }

    /**
     * Bounds for every point's x after each integrate step. The defaults leave x unbounded.
     */
    public static int minLimit = Integer.MIN_VALUE;
    public static int maxLimit =  Integer.MAX_VALUE;
    
    /**
     * Verlet integration: the new position is the current one plus (current minus previous), with
     * gravity subtracted from y as a constant downward pull each step.
     */
    private void integrate() {
        final Vector3 saved = Vector3.tmpU;
        final Vector3 velocity = Vector3.tmpV;
        int i = 0;
        while (i < 13) {
            final Vector3 point = this.points[i];
            final Vector3 prevPoint = this.prevPoints[i];
            // The pre-step position is saved so it can become prevPoints. Clamping x afterwards
            // also removes that part of the velocity on the next step.
            saved.set(point);
            velocity.setDifference(point, prevPoint);
            velocity.y -= this.gravity;
            point.add(velocity);
            if (point.x < minLimit) {
                point.x = minLimit;
            }
            if (point.x > maxLimit) {
                point.x = maxLimit;
            }
            this.prevPoints[i].set(saved);
            ++i;
        }
    }

    private void solveConstraints() {
        final Vector3 delta = Vector3.tmpU;
        int index = 0;
        int i = 0;
        while (i < 14) {
            final Vector3 first = this.points[this.constraints[index++]];
            final Vector3 second = this.points[this.constraints[index++]];
            delta.setDifference(second, first);
            final long restLength = this.constraints[index++];
            // The factor is restLength * 1024 / (length + restLength) - 512, which is 0 at rest
            // length. Stretched to twice the rest length it is 341 - 512 = -171. That flips delta,
            // so first and second move toward each other. Compressed to zero length it is +512,
            // which pushes them apart.
            delta.scale((int)((restLength << 10) / (delta.length() + restLength)) - 512);
            first.subtract(delta);
            second.add(delta);
            ++i;
        }
        if (!this.settled) {
            collideGround();
        }
        index = 0;

        // place each foot point halfway between its two neighbours
        for (int j = 0; j < 2; ++j) {
            final Vector3 foot = this.points[footIndices[index++]];
            final Vector3 first = this.points[footIndices[index++]];
            final Vector3 second = this.points[footIndices[index++]];
            foot.set(first);
            foot.add(second);
            foot.shiftRight(1);
        }
        this.updateLimbFrames();
        applyMuscles();
    }
    
    /**
     * Point 3 never collides. A negative depth from solveStep is a contact, and any contact tells
     * the source kart via beginPit.
     */
    private void collideGround() {
        final Solver terrain = Config.getField();
        int i = 0;
        while (i < 13) {
            if (i != 3) {
                final int depth = terrain.solveStep(this.points[i], this.prevPoints[i], Skeleton.origin, 48, 512);
                if (depth < 0) {
                    if (this.source != null) {
                        this.source.beginPit();
                    }
                    // Only penetrations deeper than 64 mark the point's flag, and only when bit 0
                    // of Config.frameCount is clear; any negative depth still reports an impact.
                    if (depth < -64) {
                        this.setFlagIfEnabled(i, 1);
                    }
                }
            }
            ++i;
        }
    }
    
    /**
     * Table 553 holds seven triples: limb index, bone row and sample table. The bone row's first
     * two bytes in table 550 are its start and end points. Each sample is rotated by the limb and
     * projected on the normalised bone axis, then halved. Only negative projections move the
     * points, by the sample scaled by that projection.
     */
    private void applyMuscles() {
        final Vector3 axis = Vector3.tmpU;
        final Vector3 sample = Vector3.tmpV;
        int index = 0;
        final int[] muscles = DataTable.getInts(553);
        final byte[] bones = DataTable.getBytes(550);
        for (int i = 0; i < 7; ++i) {
            final Limb limb = this.limbs[muscles[index++]];
            final int bone = muscles[index++];
            final Vector3 start = this.points[bones[bone * 3]];
            final Vector3 end = this.points[bones[bone * 3 + 1]];
            axis.setDifference(end, start);
            axis.normalize();
            final int[] samples = DataTable.getInts(muscles[index++]);
            for (int j = 0, length = DataTable.getRowCount(muscles[index - 1]); j < length; ++j) {
                sample.setFromArray(samples, j * 3);
                limb.transform(sample);
                final int overlap = sample.dot(axis) >> 1;
                if (overlap < 0) {
                    sample.scale(overlap);
                    end.subtract(sample);
                    start.add(sample);
                }
            }
        }
    }

    /**
     * trail takes the old anchor before anchor moves to point 0, so the two always differ by one
     * simulation step.
     */
    private void syncAnchors() {
        this.trail.set(this.anchor);
        this.anchor.set(this.points[0]);

        int i = 0;
        while (i < 8) {
            final int pointIndex = DataTable.getValue(550, i, 0);
            this.handles[i].set(this.points[pointIndex]);
            ++i;
        }
        this.updateLimbFrames();
    }

    /**
     * The reference frame comes from points 0, 1 and 3; a negative start index in table 552 means
     * use that shared side, up or normal vector instead of a point difference.
     */
    private void updateLimbFrames() {
        final Vector3 side = Vector3.tmpU;
        final Vector3 up = Vector3.tmpV;
        final Vector3 normal = Vector3.tmpW;
        side.set(this.points[1]);
        side.subtract(this.points[0]);
        up.set(this.points[3]);
        up.subtract(this.points[0]);
        normal.setCross(side, up);
        int index = 0;

        final int[] axes = DataTable.getInts(552);
        for (int j = 0; j < 8; ++j) {
            final int limbIndex = axes[index++];
            final int xStart = axes[index++];
            final int xEnd = axes[index++];
            final int yStart = axes[index++];
            final int yEnd = axes[index++];
            final int zStart = axes[index++];
            final int zEnd = axes[index++];
            final Limb limb = this.limbs[limbIndex];
            previous.set(limb);
            if (xStart >= 0) {
                limb.axisX.setDifference(this.points[xEnd], this.points[xStart]);
            }
            else {
                limb.axisX.set(side);
            }
            if (yStart >= 0) {
                limb.axisY.setDifference(this.points[yEnd], this.points[yStart]);
            }
            else {
                limb.axisY.set(up);
            }
            if (zStart >= 0) {
                limb.axisZ.setDifference(this.points[zEnd], this.points[zStart]);
            }
            else {
                limb.axisZ.set(normal);
            }
            try {
                limb.orthonormalize();
            }
            catch (Exception ex) {
                limb.set(previous);
            }
        }
    }

    public final Vector3 getHandle(final int index) {
        return this.handles[index];
    }

    public final Limb getLimb(final int index) {
        return this.limbs[index];
    }

    /**
     * Places the points in the kart's frame, relative to carX and carY, and resets each limb from
     * a 2D direction. prevPoints is not changed here.
     */
    public final void pose(final Kart kart, final Limb limb) {
        placePoints(kart, limb, kart.carX, kart.carY);
        resetLimbs();
    }

    /**
     * Each handle starts at its table 550 start point. The direction to the end point is divided
     * by GameRenderer.fixedDistance to give length 1024 by that measure, and a zero distance skips
     * the division.
     */
    private void resetLimbs() {
        int i = 0;
        while (i < 8) {
            final int from = DataTable.getValue(550, i, 0);
            final int to = DataTable.getValue(550, i, 1);
            final Vector3 start = this.points[from];
            final Vector3 end = this.points[to];
            this.handles[i].set(start);
            int x = end.x - start.x;
            int y = end.y - start.y;
            final int distance;
            if ((distance = GameRenderer.fixedDistance(x, y)) != 0) {
                x = (x << 10) / distance;
                y = (y << 10) / distance;
            }
            this.limbs[i].setFromDirection(x, y);
            ++i;
        }
    }

    private void placePoints(final Kart kart, final Limb limb, final int offsetX, final int offsetY) {
        for (int i = 0; i < 13; ++i) {
            final int row = DataTable.getValue(549, i, 0);
            final int depth = DataTable.getValue(549, i, 1) << 10;
            final int x = kart.getPointX(row) - offsetX;
            final int y = kart.getPointY(row) - offsetY;
           
            final Vector3 point = this.points[i];
            point.set(x, y, depth);
            limb.transformInverse(point);
        }
    }

    /**
     * Passes each handle to limb.transformPoint with position and multiplies each limb frame by
     * limb. Together these carry the whole pose into the frame given by limb and position.
     */
    public final void transform(final Vector3 position, final Limb limb) {
        for (int i = 0; i < 8; ++i) {
            limb.transformPoint(this.handles[i], position);
            this.limbs[i].multiply(limb);
        }
    }
}
