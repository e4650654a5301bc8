/*
 * Holds per-kart physics and pose state in parallel static arrays, all indexed by kart index.
 * allocate sizes and fills every array and must run before update, applyKartPose or any getter.
 * update first saves last frame's offset and matrices. It then either builds the local, world and
 * root matrices and wheel points from a riding kart's geometry, or copies them from the kart's
 * soft body. applyKartPose goes the other way, feeding the saved and current values back into the
 * soft body and skeleton. The arrays are static and so shared by every instance, while capacity
 * belongs to each instance.
 */
package unnamed;

public final class EntityPool
{
    /**
     * Shared temporaries for applyKartPose, so that shifting never alters the stored offsets or
     * velocities.
     */
    public static final Vector3 scratchA = new Vector3();
    public static final Vector3 scratchB = new Vector3();

    /**
     * A shift count, not an element count: update multiplies the depth step by 512 << capacity,
     * shifts results right by it, and applyKartPose shifts them back left.
     */
    public int capacity;
    public static Skeleton[] skeletons;
    public static SoftBody[] poses;
    public static Vector3[] offsets;
    public static Limb[] localMats;
    public static Limb[] worldMats;
    public static Vector3[] velocities;
    public static Limb[] invMats;
    public static Limb[] prevMats;
    public static Vector3[] rearWheels;
    public static Vector3[] frontWheels;
    public static Limb[] rootMats;

    public EntityPool(int capacityLog2)
    {
        capacity = capacityLog2;
    }

    /**
     * Writes static bounds on SoftBody and Skeleton, so the change reaches every instance of both
     * classes at once.
     */
    public final void setViewport(int min, int max)
    {
        SoftBody.minBound = min;
        SoftBody.maxBound = max;
        Skeleton.minLimit = min;
        Skeleton.maxLimit = max;
    }

    /**
     * Replaces all eleven arrays, so calling it again discards every kart's previous state; each
     * slot gets fresh objects and each SoftBody is built with 190.
     */
    public final void allocate(int total)
    {
        skeletons = new Skeleton[total];
        poses = new SoftBody[total];
        offsets = new Vector3[total];
        localMats = new Limb[total];
        worldMats = new Limb[total];
        velocities = new Vector3[total];
        invMats = new Limb[total];
        prevMats = new Limb[total];
        rearWheels = new Vector3[total];
        frontWheels = new Vector3[total];
        rootMats = new Limb[total];
        for (int i = 0; i < total; i++)
        {
            skeletons[i] = new Skeleton();
            poses[i] = new SoftBody(190);
            offsets[i] = new Vector3();
            localMats[i] = new Limb();
            worldMats[i] = new Limb();
            velocities[i] = new Vector3();
            invMats[i] = new Limb();
            prevMats[i] = new Limb();
            rearWheels[i] = new Vector3();
            frontWheels[i] = new Vector3();
            rootMats[i] = new Limb();
        }
    }

    public final void update(int kartIdx)
    {
        Kart k = Config.getUnit(kartIdx);
        Skeleton skeleton = skeletons[kartIdx];
        Vector3 offset = offsets[kartIdx];
        Limb localM = localMats[kartIdx];
        Limb worldM = worldMats[kartIdx];
        Vector3 pos = rearWheels[kartIdx];
        Vector3 size = frontWheels[kartIdx];
        Limb rootM = rootMats[kartIdx];
        // These three copies must come before anything below writes localM, offset or worldM,
        // because they are the only record of last frame's values that applyKartPose later reads.
        invMats[kartIdx].set(localM);
        velocities[kartIdx].set(offset);
        prevMats[kartIdx].set(worldM);
        // the shared Limb.SCRATCH instance is written below
        Limb scratch = Limb.SCRATCH;
        int cx = k.carX;
        int cy = k.carY;
        // Gives each kart its own depth slot, e.g. kartIdx 2 with capacity 3 gives -2 * (512 << 3)
        // = -8192 before the final scaling.
        int zOff = -kartIdx * (512 << capacity);
        if (k.isRiding())
        {
            int dirX = k.dirX;
            int dirY = k.dirY;
            int direction = k.direction;
            // Multiplying by direction flips both axes when the kart faces backwards, so
            // setFromDirection receives the facing actually travelled.
            int signDirY = dirY * direction;
            int signDirX = dirX * direction;
            localM.setFromDirection(signDirX, signDirY);
            offset.set(cx, cy, zOff);
            worldM.set(Limb.ZERO);
            if (k.direction < 0)
            {
                // Writes into the shared SCRATCH instance, so code reading it afterwards sees
                // these axes, not identity.
                scratch.set(Vector3.AXIS_X, Vector3.AXIS_Y, Vector3.AXIS_Z);
                worldM.postMultiply(scratch);
                localM.postMultiply(scratch);
            }
            // The wheel vectors serve as scratch for point deltas here; transformWheel and the
            // final scaling overwrite them later.
            Vector3 tmp = size;
            // Points 2 and 3 are taken relative to the car position and moved into kart-local
            // space by the inverse of localM, using any reversal but not yet the turn rotation.
            int pointX1 = k.getPointX(2);
            int pointY1 = k.getPointY(2);
            int deltaX1 = pointX1 - cx;
            int deltaY1 = pointY1 - cy;
            tmp.set(deltaX1, deltaY1, 0);
            localM.transformInverse(tmp);
            Vector3 tmp2 = pos;
            int pointX2 = k.getPointX(3);
            int pointY2 = k.getPointY(3);
            int deltaX2 = pointX2 - cx;
            int deltaY2 = pointY2 - cy;
            tmp2.set(deltaX2, deltaY2, 0);
            localM.transformInverse(tmp2);
            // The skeleton is posed from localM after any reversal but before the turn rotation
            // below.
            skeleton.pose(k, localM);
            int turnMeter = k.turnMeterMark;
            // Only a positive turn meter adds a rotation; zero or negative values leave the
            // matrices as they are.
            if (turnMeter > 0)
            {
                int angle = turnMeter;
                int xx = GameRenderer.cosFixed(angle);
                int zz = GameRenderer.sinFixed(angle);
                // SCRATCH again becomes the turn rotation, so this branch also leaves it changed.
                scratch.setRotation(xx, zz);
                worldM.postMultiply(scratch);
                localM.postMultiply(scratch);
            }
            localM.transformWheel(size, offset);
            localM.transformWheel(pos, offset);
            // The root matrix takes the front wheel's angle divided by 32, e.g. 320 gives 10, with
            // the z term negated for reversed karts, then is combined with localM.
            int angle = size.angle;
            int rotAngle = angle >> 5;
            int xx = GameRenderer.cosFixed(rotAngle);
            int zz = -GameRenderer.sinFixed(rotAngle) * direction;
            rootM.setFromDirection(xx, zz);
            rootM.multiply(localM);
            skeleton.transform(offset, localM);
        }
        else
        {
            // A kart that is not riding takes its matrices and points straight from its soft body
            // instead of its own geometry.
            SoftBody pose = poses[kartIdx];
            localM.set(pose.frame);
            offset.set(pose.top);
            size.set(pose.bottom);
            pos.set(pose.side);
            rootM.set(pose.frame);
        }
        // Every path ends by scaling the offset and both wheels by capacity.
        offset.shiftRight(capacity);
        size.shiftRight(capacity);
        pos.shiftRight(capacity);
    }

    /**
     * Finds the slot by kart object rather than index. The saved previous offset (velocities) and
     * current offset are scaled on scratch copies, so the stored arrays keep their shifted form.
     */
    public final void applyKartPose(Kart k)
    {
        int kartIndex = Config.indexOfUnit(k);
        SoftBody pose = poses[kartIndex];
        Vector3 top = offsets[kartIndex];
        Vector3 bot = velocities[kartIndex];
        Limb lm = localMats[kartIndex];
        Limb im = invMats[kartIndex];
        Vector3 scaledTop = scratchA;
        scaledTop.set(top);
        scaledTop.shiftLeft(capacity);
        Vector3 scaledBot = scratchB;
        scaledBot.set(bot);
        scaledBot.shiftLeft(capacity);
        pose.setPose(scaledTop, lm, scaledBot, im);
        Skeleton skeleton = skeletons[kartIndex];
        Limb cm = prevMats[kartIndex];
        Limb om = worldMats[kartIndex];
        // The skeleton receives the previous world matrix saved by update alongside the current
        // one.
        skeleton.applyPose(k, 0, cm, om);
    }

    /**
     * The soft body is stepped before the skeleton.
     */
    public final void simulate(int kartIdx)
    {
        SoftBody pose = poses[kartIdx];
        Skeleton skel = skeletons[kartIdx];
        pose.simulate();
        skel.simulate();
    }

    /**
     * This getter and the ones below return the live stored objects, so writing through them
     * changes the pool's state directly.
     */
    public final Vector3 getRootPos(int kartIdx)
    {
        Skeleton skel = skeletons[kartIdx];
        Vector3 vec = skel.anchor;
        return vec;
    }

    public final Vector3 getRootPrevPos(int kartIdx)
    {
        Skeleton skel = skeletons[kartIdx];
        Vector3 vec = skel.trail;
        return vec;
    }

    public final Vector3 getPoseVec(int kartIdx)
    {
        SoftBody pose = poses[kartIdx];
        Vector3 vec = pose.top;
        return vec;
    }

    /**
     * Hands both particle sets, the skeleton's and then the soft body's, each as flags, current
     * positions and previous positions, to the solver.
     */
    public final void solve(Solver s, int kartIdx)
    {
        Skeleton skel = skeletons[kartIdx];
        byte[] jointFlags = skel.pointFlags;
        Vector3[] vecPos = skel.points;
        Vector3[] vecOld = skel.prevPoints;
        s.emitParticlesAt(jointFlags, vecPos, vecOld);
        SoftBody pose = poses[kartIdx];
        byte[] poseFlags = pose.flags;
        Vector3[] vecPosPose = pose.positions;
        Vector3[] vecOldPose = pose.velocities;
        s.emitParticlesAt(poseFlags, vecPosPose, vecOldPose);
    }

    public final Vector3 getOffset(int kartIdx)
    {
        return offsets[kartIdx];
    }

    /**
     * The flag selects worldMats when true, otherwise localMats.
     */
    public final Limb getMat(int kartIdx, boolean world)
    {
        return (world ? worldMats : localMats)[kartIdx];
    }

    /**
     * true returns the rear wheel, false the front one.
     */
    public final Vector3 getWheel(int kartIdx, boolean rear)
    {
        return (rear ? rearWheels : frontWheels)[kartIdx];
    }

    public final Limb getRootMat(int kartIdx)
    {
        return rootMats[kartIdx];
    }

    public final Vector3 getBoneVec(int kartIdx, int boneId)
    {
        return skeletons[kartIdx].getHandle(boneId);
    }

    public final Limb getBoneMat(int kartIdx, int boneId)
    {
        return skeletons[kartIdx].getLimb(boneId);
    }
}
