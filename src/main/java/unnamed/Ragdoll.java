/*
 * Keeps a viewpoint, made of pos and the body frame, and culls bounding spheres against six planes
 * around it. setViewport builds the planes' local normals from the viewport aspect. follow sets
 * the position and orientation. advance then rotates the normals into world space, computes plane
 * offsets and refreshes a coarse bounding sphere. testHit uses all of these, so advance must run
 * after follow and before any testHit. Vectors use 1024 as one unit.
 */
package unnamed;

public final class Ragdoll
{

    public Vector3 pos;
    public Limb body;
    private int screenW;
    private int screenH;
    private int scale;
    private int halfWidth;
    private int halfHeight;
    public static int maxDepth = 32768;
    private int baseLimit;
    public Vector3 cullCenter;
    public Vector3 aimPoint;
    public int cullRadiusSq;
    private Vector3[] restPoints;
    private Vector3[] currentPoints;
    private Vector3[] tempPoints;
    private int[] restDistances;

    public Ragdoll()
    {
        this.scale = 1024;
        this.baseLimit = 1024;
        this.pos = new Vector3();
        this.body = new Limb();
        this.body.axisX.set(Vector3.AXIS_X);
        this.body.axisY.set(Vector3.AXIS_Y);
        this.body.axisZ.set(Vector3.AXIS_Z);
        new Vector3();
        new Limb();
        new Vector3();
        new Vector3();
        new Vector3();
        this.restPoints = new Vector3[6];
        this.currentPoints = new Vector3[6];
        this.tempPoints = new Vector3[6];
        for (int i = 0; i < 6; ++i)
        {
            this.restPoints[i] = new Vector3();
            this.currentPoints[i] = new Vector3();
            this.tempPoints[i] = new Vector3();
        }
        this.restDistances = new int[6];
        final Vector3 eye2 = new Vector3();
        final Vector3 aimPoint = new Vector3();
        this.cullCenter = eye2;
        this.aimPoint = aimPoint;
    }

    /**
     * For a 240x320 view: aspect = (320 << 10) / 240 = 1365, half = 512, and halfHeight = 512 *
     * 1365 >> 10 = 682. Slots 0 and 1 are the side-plane normals and slots 2 and 3 the top and
     * bottom ones. All four are tilted toward +Z by the half extents, while slots 4 and 5 face
     * along +Z and -Z.
     */
    public final void setViewport(final int screenW, final int screenH)
    {
        this.screenW = screenW;
        this.screenH = screenH;
        final int half = this.scale >> 1;
        final int aspect = (screenH << 10) / screenW;
        this.halfWidth = half;
        this.halfHeight = half * aspect >> 10;
        (this.restPoints[0]).set(-1024, 0, this.halfWidth);
        (this.restPoints[0]).normalize();
        (this.restPoints[1]).set(1024, 0, this.halfWidth);
        (this.restPoints[1]).normalize();
        (this.restPoints[3]).set(0, 1024, this.halfHeight);
        (this.restPoints[3]).normalize();
        (this.restPoints[2]).set(0, -1024, this.halfHeight);
        (this.restPoints[2]).normalize();
        (this.restPoints[4]).set(Vector3.AXIS_Z);
        (this.restPoints[5]).set(Vector3.AXIS_NEG_Z);
    }

    /**
     * midDistance = (1024 + (32768 - 1024 >> 1)) >> 10 = 16, so cullCenter lies 16 forward-axis
     * lengths ahead of the position. The far corner is (halfWidth, halfHeight, 1024), rotated by
     * the limb and scaled by 32. cullRadiusSq is its squared distance from the centre, shifted
     * right by 10. aimPoint serves as scratch here and ends up holding that world-space far
     * corner.
     */
    private void updateCullSphere(final Vector3 position, final Limb limb)
    {
        final int x = position.x;
        final int y = position.y;
        final int z = position.z;
        final Vector3 forward = limb.axisZ;
        final int forwardX = forward.x;
        final int forwardY = forward.y;
        final int forwardZ = forward.z;
        final int midDistance = this.baseLimit + (maxDepth - this.baseLimit >> 1) >> 10;
        final int centerX = x + forwardX * midDistance;
        final int centerY = y + forwardY * midDistance;
        final int centerZ = z + forwardZ * midDistance;
        this.cullCenter.set(centerX, centerY, centerZ);
        final Vector3 corner = this.aimPoint;
        corner.set(halfWidth, halfHeight, 1024);
        limb.transform(corner);
        final int farScale = maxDepth >> 10;
        final int cornerX = x + corner.x * farScale;
        final int cornerY = y + corner.y * farScale;
        final int cornerZ = z + corner.z * farScale;
        final long dx = cornerX - centerX;
        final long dy = cornerY - centerY;
        final long dz = cornerZ - centerZ;
        this.cullRadiusSq = (int) ((dx * dx + dy * dy + dz * dz) >> 10);
        this.aimPoint.set(cornerX, cornerY, cornerZ);
    }

    /**
     * Copies position, so later changes to the caller's vector do not move the viewpoint.
     */
    public final void follow(final Vector3 position, final Vector3 target)
    {
        this.pos.set(position);
        this.aimAt(target);
    }

    private void aimAt(final Vector3 target)
    {
        this.body.lookAt(this.pos, Vector3.AXIS_Y, target);
    }

    /**
     * Refreshes the bounding sphere and then the plane data, both of which testHit reads.
     */
    public final void advance()
    {
        updateCullSphere(this.pos, this.body);
        measure(this.pos,this.body,currentPoints,restDistances);
    }

    /**
     * Rotates each local normal by body into world space. Each offset is pos dotted with the
     * rotated normal, minus 64.
     */
    private void measure(Vector3 pos, Limb body, Vector3[] currentPoints, int[] restDistances)
    {
        Vector3[] points = restPoints;

        for (int i = 0; i < points.length; ++i)
        {
            currentPoints[i].set(points[i]);
            body.transform(currentPoints[i]);

            restDistances[i] = pos.dot(currentPoints[i]) - 64;
        }

        // push the near and far planes out along the view direction
        restDistances[4] += baseLimit;
        restDistances[5] -= maxDepth;
    }

    /**
     * Returns -1 when the sphere is rejected. Otherwise it returns a bitmask in which bit k marks
     * a plane the sphere crosses, so 0 means wholly inside. The tests read center after
     * limb.transformPoint(center, position), so callers should pass a scratch vector. The coarse
     * check compares the squared distance to cullCenter, shifted right by 10, with cullRadiusSq
     * plus radius.
     */
    public final int testHit(final Vector3 center, final int radius, final Limb limb, final Vector3 position)
    {
        limb.transformPoint(center, position);
        final int limit = this.cullRadiusSq + radius;
        final long dx = (this.cullCenter).x - center.x;
        final long dy = (this.cullCenter).y - center.y;
        final long dz = (this.cullCenter).z - center.z;
        final int distance = (int) ((dx * dx + dy * dy + dz * dz) >> 10);
        if (distance > limit)
        {
            return -1;
        }
        final int x = center.x;
        final int y = center.y;
        final int z = center.z;
        int result = 0;
        final Vector3[] normals = this.currentPoints;
        final int[] distances = this.restDistances;
        for (int k = 0; k < 6; ++k)
        {
            final long projection = normals[k].x * x + normals[k].y * y + normals[k].z * z >> 10;
            final long offset = (projection - distances[k]);
            // A plane counts as crossed when the squared offset, shifted right by 10, is at most
            // radius. Past that, a negative offset means the sphere is wholly on the outer side
            // and rejects it at once, while a positive one leaves that bit clear.
            if ((offset * offset) >> 10 > radius)
            {
                if (offset < 0L)
                {
                    return -1;
                }
            }
            else
            {
                result |= 1 << k;
            }
        }
        return result;
    }
}
