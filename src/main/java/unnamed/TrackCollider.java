/*
 * Collides points against polyline curves, each stored as alternating x, y shorts with its own x,
 * y offset. load reads one row per curve from the header table, looks up each curve's data table
 * through table 547, and records per-curve bounds and overall extremes. World coordinates are
 * shifted right by shift into curve units, and results are shifted back. checkContact sets active,
 * which gates resolveCollision. resolveCollision pushes a point back onto the nearest edge and can
 * write that edge's direction into vel.
 */
package unnamed;

/**
 * Collision against piecewise-linear track curves loaded from the data table.
 */
public final class TrackCollider {

    public static final int MBOOSTER_MAX_INSTANCES = 2;

    public boolean active;
    
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    private boolean continuous;

    /**
     * World value >> shift gives curve units; heightAt and the position corrections are shifted
     * back left.
     */
    private int shift;
    
    /**
     * Index of the curve last matched, so findSegment tests it first.
     */
    private int lastIndex;
    private int count;

    private int[] pointCounts;
    /**
     * Two ints per curve: x then y offset.
     */
    private int[] offsets;
    /**
     * Four ints per curve: start x, min y, end x, max y, offsets included.
     */
    private int[] bounds;
    
    private short[][] curves;

    public TrackCollider(int s) {
        shift = s;
    }

    public final void clear() {
        count = 0;
        pointCounts = null;
        offsets = null;
        bounds = null;
        curves = null;
        System.gc();
    }

    public final void load(int header, boolean c) {
        continuous = c;

        // A negative header only updates continuous and keeps the previous curves.
        if (header >= 0) {
            lastIndex = 0;
            maxY = Integer.MIN_VALUE;
            minY = Integer.MAX_VALUE;
            maxX = Integer.MIN_VALUE;
            minX = Integer.MAX_VALUE;
            
            count = DataTable.getRowCount(header);
            pointCounts = new int[count];
            offsets = new int[count << 1];
            bounds = new int[count * 4];
            curves = new short[count][];

            for (int i = 0; i < count; i++) {
                int idx = DataTable.getValue(header, i, 0);
                int dIdx = -1;

                // Table 547 maps the curve id in column 0 to a data table in column 1; if the id
                // is missing, dIdx stays -1 and is used as is.
                int id = DataTable.findRow(547, 0, idx);
                if (id >= 0) dIdx = DataTable.getValue(547, id, 1);

                int oX = DataTable.getValue(header, i, 1) << 0;
                int oY = DataTable.getValue(header, i, 2) << 0;
                offsets[(i << 1) + 0] = oX;
                offsets[(i << 1) + 1] = oY;

                pointCounts[i] = DataTable.getRowCount(dIdx);
                curves[i] = DataTable.getShorts(dIdx);
                
                int maxV = Integer.MIN_VALUE;
                int minV = Integer.MAX_VALUE;
                int idx2 = 1;
                
                // The extent comes from the first and last x only, so the points must be in
                // ascending x order, which searchCurve also relies on.
                int eX = curves[i][(pointCounts[i] - 1) << 1];
                int sX = curves[i][0];

                // Reads the y values at odd indices for the vertical bounds.
                for (int k = 0; k < pointCounts[i]; k++) {
                    short val = curves[i][idx2];
                    if (val < minV) minV = val;
                    if (val > maxV) maxV = val;
                    idx2 += 2;
                }

                sX += oX;
                eX += oX;
                minV += oY;
                maxV += oY;

                int bIdx = i * 4;
                bounds[bIdx + 0] = sX;
                bounds[bIdx + 1] = minV;
                bounds[bIdx + 2] = eX;
                bounds[bIdx + 3] = maxV;

                if (minX > sX) minX = sX;
                if (maxX < eX) maxX = eX;
                if (minY > minV) minY = minV;
                if (maxY < maxV) maxY = maxV;
            }
        }
    }

    public final int heightAt(int x) {
        int s = findSegment(x);
        // Returns 0 when x lies outside every curve.
        return (s >= 0) ? curveY(s, x) : 0;
    }

    private int findSegment(int x) {
        int lx = x >> shift;
        int idx = lastIndex * 4;
        
        // The cached curve is tested with a half-open interval [start, end).
        if (lx >= bounds[idx + 0] && lx < bounds[idx + 2]) return lastIndex;

        int i = 0;
        idx = 0;
        // Linear scan; the first matching curve wins and is cached.
        while (i < count) {
            if (lx >= bounds[idx + 0] && lx < bounds[idx + 2]) {
                lastIndex = i;
                return i;
            }
            idx += 4;
            i++;
        }
        return -1;
    }

    public final int resolveCollision(Vector3 pos, Vector3 vel, int scale) {
        if (!active || count == 0) return 0;
        int s = findSegment(pos.x);
        if (s >= 0) return resolveSegment(s, pos, vel, scale);
        return 0;
    }

    /**
     * continuous mode: while x is inside the overall range, the state turns active once the
     * surface lies below h and then stays active whatever the height; outside the range it turns
     * off. Otherwise, the last curve containing x that is already active or lies below h decides.
     * For example, h 500 over a surface at 300 gives true.
     */
    public final boolean checkContact(boolean prev, int x, int h) {
        if (count == 0) return (active = false);

        active = prev;
        int lx = x >> shift;
        int s = -1;

        if (continuous) {
            if (lx >= minX && lx <= maxX) {
                if (!active && heightAt(x) + 0 < h) active = true;
            } else {
                active = false;
            }
        } else {
            int idx = 0;
            for (int i = 0; i < count; i++) {
                if (lx >= bounds[idx + 0] && lx < bounds[idx + 2] && 
                    (active || curveY(i, x) + 0 < h)) {
                    s = i;
                }
                idx += 4;
            }
            active = s >= 0;
        }
        return active;
    }

    private int resolveSegment(int s, Vector3 pos, Vector3 vel, int scale) {
        int px = pos.x >> shift;
        int py = pos.y >> shift;
        int bIdx = s * 4;

        // Closed interval here, so a point exactly at the end x is still resolved.
        if (px < bounds[bIdx + 0] || px > bounds[bIdx + 2]) return 0;

        int rX = px - offsets[s << 1];
        int rY = py - offsets[(s << 1) + 1];

        // Only edges within 1024 curve units either side of the point are compared; the nearest by
        // segmentDistance is used.
        int minIdx = searchCurve(curves[s], pointCounts[s], rX - 1024);
        int maxIdx = searchCurve(curves[s], pointCounts[s], rX + 1024);

        int bC = Integer.MAX_VALUE;
        int bI = minIdx;
        
        for (int j = minIdx; j <= maxIdx; j++) {
            int idx = j << 1;
            int curveX = curves[s][idx++];
            int curveY = curves[s][idx++];
            int curveX2 = curves[s][idx++];
            int curveY2 = curves[s][idx];
            
            int d = segmentDistance(curveX, curveY, curveX2, curveY2, rX, rY);
            if (d < bC) {
                bC = d;
                bI = j;
            }
        }

        int idx = bI << 1;
        short ax = curves[s][idx++];
        short ay = curves[s][idx++];
        short bx = curves[s][idx++];
        short by = curves[s][idx];

        int dX = bx - ax;
        int dY = by - ay;

        int pX = rX - ax;
        int pY = rY - ay;
        // Cross product of edge and point offset. For an edge from (0,0) to (10,0), point (5,-3)
        // gives -30 and is pushed out, while point (5,3) gives 30 and is ignored.
        int nZ = (pX * -dY) + (pY * dX);

        if (nZ <= 0) {
            // Physical response
            int dot = (dX * pX) + (dY * pY);
            int dist2 = dX * dX + dY * dY;
            // Projection along the edge in 1/1024 units, not clamped. In the example, dot 50 and
            // dist2 100 give t 512, so the closest point is (5,0).
            int t = (int) (((long) dot << 10) / dist2);
            
            int closestX = ax + ((t * dX) >> 10);
            int closestY = ay + ((t * dY) >> 10);

            // The correction is converted back to world units: in the example, mY = 3 << shift.
            int mX = (closestX - rX) << shift;
            int mY = (closestY - rY) << shift;

            // scale is a 1/1024 fraction of the full correction.
            if (scale != 1024) {
                mX = (mX * scale) >> 10;
                mY = (mY * scale) >> 10;
            }

            // A horizontal push of 256 or less is dropped; the vertical push is always applied.
            if (mX > 256 || mX < -256) {
                pos.x += mX;
            }
            pos.y += mY;

            // vel receives the unit edge direction in 1/1024 units, not the point's velocity.
            // fixedSqrt of the squared length is 32 times the length, so inv is 2^20 over it.
            int inv = 33554432 / GameRenderer.fixedSqrt(dist2);
            if (vel != null) {
                vel.x = (dX * inv) >> 10;
                vel.y = (dY * inv) >> 10;
            }

            // Signed depth relative to the edge length, in 1/1024: the example gives -30 * 1024 /
            // 100 = -307, that is 3 units on a 10-unit edge.
            return (int) (((long) nZ << 10) / dist2);
        }
        return 0;
    }

    /**
     * Binary search for the edge whose [x, next x) holds x; for x outside the curve, it returns
     * the last mid tried. Example: point x values 0, 10, 20, 30 and x 15 give mid 1 on the first
     * step.
     */
    private static int searchCurve(short[] pts, int count, int x) {
        int hi = count - 1;
        int lo = 0;
        int mid = 0;
        int firstX;
        int lastX;

        do {
            mid = (hi + lo) >> 1;
            int idx = mid << 1;
            firstX = pts[idx];
            lastX = pts[idx + 2];

            if (x < firstX) hi = mid;
            else lo = mid + 1;
        } while (!(x >= firstX && x < lastX) && lo < hi);

        return mid;
    }

    /**
     * Squared distance from c to segment ab, divided by 1024. Before a it measures to a, past b to
     * b, otherwise it uses the perpendicular part; the result is only used to compare edges.
     */
    private static int segmentDistance(int ax, int ay, int bx, int by, int cx, int cy) {
        int dx = bx - ax, dy = by - ay;
        int blx = cx - ax, bly = cy - ay;
        int d1 = bly * dy + blx * dx;

        if (d1 <= 0) {
            return (blx * blx + bly * bly) >> 10;
        }

        int d2 = (dx * dx + dy * dy);
        if (d1 >= d2) {
            int blx2 = cx - bx;
            int bly2 = cy - by;
            return (blx2 * blx2 + bly2 * bly2) >> 10;
        }

        int dC = (blx * blx + bly * bly) >> 10;
        int dC2 = (d1 >> 10);
        return (int)(dC - (dC2 * dC2 / Math.max(1, d2 >> 10)));
    }

    /**
     * Interpolates linearly on edge idx to idx+1, with idx kept between 0 and pc-2, so x past
     * either end extrapolates. Example: points (0,100) and (10,200) with rX 5 give qt 512 and out
     * 150, before the y offset and shift are applied.
     */
    private int curveY(int c, int x) {
        int lx = x >> shift;
        int rX = lx - offsets[c << 1];

        short[] pts = curves[c];
        int pc = pointCounts[c];
        int mx = pc - 1;

        int idx = searchCurve(pts, pc, rX);
        if (idx < 0) idx = 0;
        if (idx > mx - 1) idx = mx - 1;

        int n = idx + 1;
        if (n > mx) n = mx;

        int aId = idx << 1;
        int bId = n << 1;

        int qt = ((rX - pts[aId]) << 10) / (pts[bId] - pts[aId]);
        int out = pts[aId + 1] + ((qt * (pts[bId + 1] - pts[aId + 1])) >> 10);

        return (out + offsets[(c << 1) + 1]) << shift;
    }

}
