/*
 * Runs a kart track scene: it loads a level's layout, colours and bounds from DataTable rows,
 * steps each kart or its loose body every update, pushes points out of boxes and track colliders,
 * places a smoothed camera, and draws the backdrop, sprite groups, shadows, karts and particles
 * through a ModelRenderer. setViewport must come first because it creates the renderer.
 * initResources comes next because it builds the static body pool, colliders and particle emitter.
 * setLevel or paint then loads a level, and startLevel prepares triggers and bodies for it. World
 * positions are shifted right by 5 for drawing and box tests, so 32 world units make one render
 * unit. tempD and tempE keep the camera between frames, while the other temp vectors and
 * pathBuffer are overwritten by whichever method uses them next.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Solver {
    /**
     * Added in drawOnGround to a kart offset that is already in render units, before the curve
     * under the shadow is sampled.
     */
    public static final Vector3 shadowOffset = new Vector3(256, -128, 500);
    /**
     * Eye offsets that placeCamera adds to the focus point, picked by flag bits in this order: bit
     * 2 softTuning, bit 4 highTuning, bit 8 wideTuning, bit 16 midTuning, and lowTuning when none
     * of these is set.
     */
    public static final Vector3 wideTuning = new Vector3(0, 1000, 6000);
    public static final Vector3 midTuning = new Vector3(0, 1000, 4500);
    public static final Vector3 highTuning = new Vector3(0, 6800, 8800);
    public static final Vector3 lowTuning = new Vector3(0, 2800, 5800);
    public static final Vector3 softTuning = new Vector3(0, 3000, 2800);
    /**
     * tempF holds the last focus point read by getCameraPos, and tempG the unsmoothed eye; tempA
     * and tempH are reused by several draw and solve methods.
     */
    public final Vector3 tempA = new Vector3();
    public final Vector3 tempB = new Vector3();
    public final Vector3 tempC = new Vector3();
    public final Vector3 tempD = new Vector3();
    public final Vector3 tempE = new Vector3();
    public final Vector3 tempF = new Vector3();
    public final Vector3 tempG = new Vector3();
    public final Vector3 tempH = new Vector3();
    /**
     * pathBuffer is reset by every draw helper before use; routeBuffer carries the spinning
     * rotation for the effect sprite group.
     */
    public final Limb pathBuffer = new Limb();
    public final Limb routeBuffer = new Limb();
    /**
     * Static and shared by all Solver instances, created in initResources; colliders[0] gives the
     * track height curve through heightAt, and colliders[1] answers computeHeading's contact test.
     */
    public static EntityPool bodyList;
    public static TrackCollider[] colliders;
    public static ParticleEmitter effectsSystem;
    /**
     * Sweep fields drive paint's camera, which moves back and forth along the track by sweepStep
     * each call.
     */
    private int sweepMin;
    private int sweepMax;
    private int sweepStep;
    private int sweepPos;
    /**
     * -1 means no level is loaded yet, so the first paint call always loads the level it is given.
     */
    public int currentLevel = -1;
    public int themeIndex;
    public int levelIndex;
    public int skyColor;
    public int groundColor;
    public int backgroundImageId;
    /**
     * DataTable ids read from table 538 in loadLevel; a negative id means the group is absent and
     * every user of these ids skips or returns 0 for it.
     */
    public int spawnGroupA;
    public int spawnGroupB;
    public int spawnGroupC;
    public int spawnGroupD;
    public int spawnGroupE;
    public int effectSpriteId;
    public int collisionGroup;
    public int backdropGroup;
    public int obstacleGroup;
    /**
     * Track bounds in world units (table value shifted left by 5), kept ordered so minPos is never
     * above maxPos.
     */
    public int minPos;
    public int maxPos;
    /**
     * One entry per row of the effectSpriteId table, built in startLevel and indexed by the same
     * row number in applyTriggers.
     */
    public int[] triggerThresholds;
    /**
     * Bit i hides row i of the effect sprite group in renderScene; cleared in startLevel and set
     * in applyTriggers when a trigger's action succeeds.
     */
    public long effectMask;
    /**
     * Passed as the point source to drawOnGround for the kart shadow figure 26.
     */
    private static int[] shadowMesh;
    private ModelRenderer renderer;
    /**
     * Filled by setViewport through DataTable.setRect and handed out live by getClipBuffer;
     * drawGround adds element 1 to the view height.
     */
    private int[] viewportClip = new int[4];
    /**
     * Set by markDirty to make the next paint reload the level even when the level number is
     * unchanged.
     */
    private boolean dirty;

    public final void render(Graphics graphics) {
        renderScene(graphics, false);
    }

    /**
     * Draw order: sky and ground fill, lit backdrop parts, flush, sprite groups A and B, the two
     * end caps, flush, karts unless skipped, groups E, C and D, the spinning effect group,
     * particles, and finally release.
     */
    private void renderScene(Graphics graphics, boolean skipKarts) {
        drawBackdrop(graphics);
        renderer.setLightingEnabled(true);
        renderer.applyLighting(0);
        renderer.bindRender(graphics);
        drawPartsGroup(backdropGroup);
        renderer.flushRender();
        drawSpriteGroup(spawnGroupA, null);
        drawSpriteGroup(spawnGroupB, null);
        // Figure 36 marks both track ends, placed on the height curve at minPos and maxPos; the
        // second copy uses the rotation pair (512, -887) instead of identity.
        pathBuffer.setIdentity();
        tempH.set(minPos >> 5, sampleCurve(minPos) >> 5, 0);
        drawLayer(36, pathBuffer, tempH);
        pathBuffer.setRotation(512, -887);
        tempH.set(maxPos >> 5, sampleCurve(maxPos) >> 5, 0);
        drawLayer(36, pathBuffer, tempH);
        renderer.flushRender();
        if (!skipKarts) {
            drawKarts();
        }
        drawSpriteGroup(spawnGroupE, null);
        drawSpriteGroup(spawnGroupC, null);
        drawSpriteGroup(spawnGroupD, null);
        if (effectSpriteId >= 0) {
            // The angle grows by 64 each frame, and its cosine and sine build the effect group's
            // rotation; effectMask hides rows already triggered.
            int angle = Config.frameCount << 6;
            routeBuffer.setRotation(GameRenderer.cosFixed(angle), GameRenderer.sinFixed(angle));
            drawSpriteGroupMasked(effectSpriteId, routeBuffer, effectMask);
        }
        effectsSystem.render(this);
        renderer.releaseRender(graphics);
    }

    private void drawKarts() {
        // Every body is updated first, then all shadows are issued in reverse unit order, then
        // wheels and bodies in reverse order, so every shadow call comes before any kart body
        // call.
        int count = Config.getUnitCount();
        for (int i = 0; i < count; i++) {
            bodyList.update(i);
        }
        // Only karts with visible set are drawn. Stuck ones get no shadow.
        for (int i = count - 1; i >= 0; i--) {
            Kart kart;
            if ((kart = Config.getUnit(i)).visible && !kart.stuck) {
                updateGroup(i);
            }
        }
        for (int i = count - 1; i >= 0; i--) {
            Kart kart;
            if ((kart = Config.getUnit(i)).visible) {
                // Each kart is drawn with setTransparency(kart.stuck), and the flag is put back to
                // true after it, so it is true between karts.
                renderer.setTransparency(kart.stuck);
                drawWheels(i);
                drawBodyParts(i, kart);
                renderer.setTransparency(true);
            }
        }
    }

    private Ragdoll getRenderState() {
        return renderer.getRagdoll();
    }

    private void drawLayer(int index, Limb limb, Vector3 offset) {
        renderer.renderFigure(index, limb, offset);
    }

    private void drawLayerAlt(int index, Limb limb, Vector3 offset) {
        renderer.renderPrimitives(index, limb, offset);
    }

    private void applyLayer(int id, int x, int y, int z, int frame, int mode, boolean flag) {
        // Forwards to renderSprite with the frame moved ahead of x, y, z.
        renderer.renderSprite(id, frame, x, y, z);
    }

    /**
     * Draws one figure, given by view, spinning in place before a fixed camera; the angle grows by
     * 16 per frame and ends with endFrame instead of releaseRender.
     */
    public final void renderView(Graphics graphics, int view) {
        // Flags 17 are bits 1 and 16: bit 1 sets the camera outright with no velocity lead, and
        // bit 16 picks midTuning and pushes the eye 2048 further in z in landscape.
        placeCamera(0, -18432, 0, 0, 0, 17);
        renderer.applyLighting(1);
        renderer.bindRender(graphics);
        int angle = GameRenderer.getFrameCount() << 4;
        tempH.set(0, 0, 0);
        pathBuffer.setIdentity();
        pathBuffer.setRotation(GameRenderer.cosFixed(angle), -GameRenderer.sinFixed(angle));
        drawLayer(view, pathBuffer, tempH);
        renderer.endFrame(graphics);
    }

    private void drawBackdrop(Graphics graphics) {
        drawGround(graphics);
    }

    /**
     * Fills sky above the horizon row and ground below the background strip, then tiles the strip
     * across the width, scrolled by camera x and heading.
     */
    private void drawGround(Graphics graphics) {
        int width = renderer.getViewWidth();
        int height = renderer.getViewHeight() + viewportClip[1];
        Vector3 pos = renderer.getRagdoll().pos;
        Limb body = renderer.getRagdoll().body;
        int imageId;
        Image image = DataTable.getImage(imageId = this.backgroundImageId);
        int imageWidth = DataTable.getColumnCount(imageId);
        int imageHeight = DataTable.getRowCount(imageId);
        // Horizon row derived from the camera pitch.
        int horizonRaw;
        int horizon;
        // Example: body.axisY.y of 1024 gives horizonRaw 16, so a 320 high view puts the horizon
        // at 16*320>>8 = 20; axisY.y of 0 gives -240 and a negative horizon, so no sky is filled.
        if ((horizon = (horizonRaw = ((body.axisY.y - 1024) >> 2) + 16) * height >> 8) > 0) {
            int fillH = horizon;
            if (horizon > height) {
                fillH = height;
            }
            graphics.setColor(skyColor);
            graphics.fillRect(0, 0, width, fillH);
        }
        // Ground is filled only when some rows are left below the image strip.
        if ((horizon + imageHeight) < height) {
            int fillY = horizon + imageHeight;
            int fillH = height - fillY;
            graphics.setColor(groundColor);
            graphics.fillRect(0, fillY, width, fillH);
        }
        // The strip is drawn only if part of it can land inside the view height.
        if (horizon > -(imageHeight) && horizon < height) {
            int offX;
            int startX;
            // startX is folded into the range -imageWidth exclusive to 0 inclusive so the tiles
            // cover x = 0. With imageWidth 100: 250 becomes 50 and then -50; -250 becomes -50; 200
            // becomes 0; -50 is kept.
            if ((startX = (offX = -(pos.x >> 8) + (body.axisX.z >> 2)) * imageWidth >> 6) <= -(imageWidth)) {
                startX += -startX / imageWidth * imageWidth;
            } else if (startX > 0) {
                startX -= startX / imageWidth * imageWidth;
                if (startX > 0) {
                    startX -= imageWidth;
                }
            }
            // do-while draws at least one tile, then steps right one image width until startX
            // reaches the view width.
            do {
                graphics.drawImage(image, startX, horizon, Graphics.TOP | Graphics.LEFT);
            } while ((startX += imageWidth) < width);
        }
    }

    public final void initResources() {
        // The pool is sized for 5 bodies and each collider for 5; only colliders[0] starts active.
        bodyList = new EntityPool(5);
        colliders = new TrackCollider[2];
        for (int i = 0; i < 2; i++) {
            colliders[i] = new TrackCollider(5);
        }
        colliders[0].active = true;
        effectsSystem = new ParticleEmitter();
        int count;
        // Keeps a separate array with table 182's shadow vertices, sized columns times rows.
        shadowMesh = new int[count = DataTable.getColumnCount(182) * DataTable.getRowCount(182)];
        System.arraycopy(DataTable.getInts(182), 0, shadowMesh, 0, count);
        // Uses the renderer, so setViewport must have run first.
        renderer.loadFigures();
    }

    public final void setViewport(int x, int y, int w, int h) {
        // The renderer is created once; later calls only change the viewport.
        if (renderer == null) {
            renderer = new ModelRenderer();
        }
        DataTable.setRect(viewportClip, x, y, w, h);
        renderer.setViewport(x, y, w, h);
    }

    public final void setLevel(int level) {
        loadLevel(level);
    }

    private void loadLevel(int level) {
        // Needs initResources first, since it clears and reloads the static colliders and sets the
        // pool's bounds. Table 542 row level gives, in columns 2, 4 and 5, the layout row, effect
        // sprite group and bounds table. Table 538 row levelIndex gives the groups and theme, and
        // table 537 row themeIndex gives the sky and ground colours and the background image.
        currentLevel = level;
        colliders[0].clear();
        colliders[1].clear();
        levelIndex = DataTable.getValue(542, level, 2);
        effectSpriteId = DataTable.getValue(542, level, 4);
        int boundsId = DataTable.getValue(542, level, 5);
        spawnGroupA = DataTable.getValue(538, levelIndex, 2);
        spawnGroupB = DataTable.getValue(538, levelIndex, 3);
        // Column 4 goes to spawnGroupD and column 5 to spawnGroupC, while spawnGroupC is the group
        // loaded into colliders[1].
        spawnGroupD = DataTable.getValue(538, levelIndex, 4);
        spawnGroupC = DataTable.getValue(538, levelIndex, 5);
        backdropGroup = DataTable.getValue(538, levelIndex, 1);
        obstacleGroup = DataTable.getValue(538, levelIndex, 6);
        spawnGroupE = DataTable.getValue(538, levelIndex, 7);
        collisionGroup = DataTable.getValue(538, levelIndex, 8);
        themeIndex = DataTable.getValue(538, levelIndex, 0);
        skyColor = DataTable.getValue(537, themeIndex, 0);
        groundColor = DataTable.getValue(537, themeIndex, 1);
        backgroundImageId = DataTable.getValue(537, themeIndex, 2);
        colliders[0].load(spawnGroupA, true);
        colliders[1].load(spawnGroupC, false);
        // Bounds table rows 0 and 1, column 0, scaled to world units; the swap below makes their
        // order in the table not matter.
        minPos = DataTable.getValue(boundsId, 0, 0) << 5;
        maxPos = DataTable.getValue(boundsId, 1, 0) << 5;
        if (minPos > maxPos) {
            int swap = minPos;
            minPos = maxPos;
            maxPos = swap;
        }
        bodyList.setViewport(minPos, maxPos);
        // sweepMin is the low turning point and sweepMax the high one, each 8192 inside the
        // track. For example, bounds 0 and 32000 sweep between 8192 and 23808, starting at 16000.
        sweepMin = minPos + 8192;
        sweepMax = maxPos - 8192;
        sweepPos = (sweepMax + sweepMin) >> 1;
        // 1600 world units per paint call; from the example's start of 16000 the sweep passes
        // 23808 after five calls and turns back.
        sweepStep = 1600;
    }

    public final void startLevel() {
        // Needs a loaded level: it reads effectSpriteId and the bounds set by loadLevel, and
        // updateCamera(true) snaps the camera with no easing.
        effectsSystem.reset();
        updateCamera(true);
        effectMask = 0L;
        if (effectSpriteId >= 0) {
            int count = DataTable.getRowCount(effectSpriteId);
            triggerThresholds = new int[count];
            for (int i = 0; i < count; i++) {
                // Threshold for row i: column 0 of the effect table picks a row of table 319,
                // whose column 3 is passed with 3 to DataTable.getEntry.
                triggerThresholds[i] = DataTable.getEntry(DataTable.getValue(319, DataTable.getValue(effectSpriteId, i, 0), 3), 3);
            }
        }
        int unitCount = Config.getUnitCount();
        bodyList.allocate(unitCount);
        // Static on Kart, so every kart shares the current track bounds.
        Kart.trackMinX = minPos;
        Kart.trackMaxX = maxPos;
    }

    private void aimCamera(Vector3 from, Vector3 to) {
        Ragdoll ragdoll;
        (ragdoll = getRenderState()).follow(from, to);
        ragdoll.advance();
    }

    /**
     * A riding kart's focus is the midpoint of its first two points, with velocity from carX and
     * carY against their previous values; otherwise the pool's root position and its previous
     * value are used. Flag bits: 1 when forced, 2 when riding (softTuning), 32 when paused.
     */
    public final void updateCamera(boolean force) {
        Kart kart;
        int unit = Config.indexOfUnit(kart = Config.getActiveUnit());
        int[][] points = kart.points;
        int camX;
        int camY;
        int camZ;
        int dx;
        int y;
        int dy;
        if (kart.isRiding()) {
            int[] first = points[0];
            int[] second = points[1];
            int ax = first[0];
            int ay = first[1];
            int bx = second[0];
            int by = second[1];
            // Addition binds before the shift, so this is (ax + bx) >> 1; for ax 100 and bx 300
            // camX is 200.
            camX = ax + bx >> 1;
            camY = ay + by >> 1;
            camZ = 0;
            dx = kart.carX - kart.prevCarX;
            y = kart.carY;
            dy = kart.prevCarY;
        } else {
            Vector3 root;
            camX = (root = bodyList.getRootPos(unit)).x;
            camY = root.y;
            camZ = root.z;
            Vector3 rootPrev = bodyList.getRootPrevPos(unit);
            dx = camX - rootPrev.x;
            y = camY;
            dy = rootPrev.y;
        }
        // Vertical velocity is the current y minus the previous y in either branch.
        int dyFinal = y - dy;
        int flags = force ? 1 : 0;
        if (kart.isRiding()) {
            flags |= 2;
        }
        if (kart.paused) {
            flags |= 32;
        }
        placeCamera(camX, camY, camZ, dx, dyFinal, flags);
    }

    public final void getCameraPos(int[] pos) {
        pos[0] = tempF.x << 5;
        pos[1] = tempF.y << 5;
    }

    private void placeCamera(int x, int y, int z, int dx, int dy, int flags) {
        // Focus is in render units; unless bit 1 or 32 is set, it leads the motion by the velocity
        // in render units times 8000>>10, clamped to ±4000. Example: dx 3200 gives ox 100 and a
        // lead of 781; dx 32000 gives 7812, clamped to 4000.
        int cx = x >> 5;
        int cy = y >> 5;
        int cz = z >> 5;
        if ((flags & 33) == 0) {
            int ox = dx >> 5;
            int oy = dy >> 5;
            int clampX = GameRenderer.clamp(ox * 8000 >> 10, -4000, 4000);
            int clampY = GameRenderer.clamp(oy * 8000 >> 10, -4000, 4000);
            cx += clampX;
            cy += clampY;
        }
        tempF.set(cx, cy, cz);
        tempG.set(tempF);
        // When several selector bits are set, the earlier test in this chain wins.
        Vector3 target = lowTuning;
        if ((flags & 2) != 0) {
            target = softTuning;
        } else if ((flags & 4) != 0) {
            target = highTuning;
        } else if ((flags & 8) != 0) {
            target = wideTuning;
        } else if ((flags & 16) != 0) {
            target = midTuning;
        }
        tempG.add(target);
        if ((flags & 16) != 0 && GameRenderer.isLandscape()) {
            tempG.translate(0, 0, 2048);
        }
        // Without bit 1, tempD and tempE are run through lerp against the new eye and focus with
        // weights 950 and 750, so their previous values carry over; with bit 1 they are set
        // outright.
        if ((flags & 1) == 0) {
            tempD.lerp(tempG, 950);
            tempE.lerp(tempF, 750);
        } else {
            tempD.set(tempG);
            tempE.set(tempF);
        }
        // Particles step once per camera placement, so updateCamera, paint and renderView each
        // advance them.
        effectsSystem.step();
        aimCamera(tempD, tempE);
    }

    public final int solveStep(Vector3 pos, Vector3 origin, Vector3 dir, int step, int limit) {
        // Clamps z, pushes out of the level's boxes, then tests both colliders in order.
        // snapToEdge's result is always added, and a collider's result only when negative, so a
        // negative total means the point was moved.
        clampHeight(pos);
        int total = snapToEdge(pos, collisionGroup, 0);
        for (int i = 0; i < 2; i++) {
            int res;
            if ((res = colliders[i].resolveCollision(pos, dir, limit)) < 0) {
                if (step != 0) {
                    int dx = pos.x - origin.x;
                    int dy = pos.y - origin.y;
                    int nx = dir.x;
                    int ny = dir.y;
                    int dot;
                    // Removes step/1024 of the displacement from origin along dir, with dir at
                    // length 1024. Example: pos minus origin (1000, 0), dir (1024, 0), step 512:
                    // dot is 1000*512 = 512000, scaled is 500, and pos.x drops by 500.
                    int scaled = (dot = ((dx * nx) + (dy * ny) >> 10) * step) >> 10;
                    pos.x -= (nx * scaled) >> 10;
                    pos.y -= (ny * scaled) >> 10;
                }
                total += res;
            }
        }
        return total;
    }

    public final int solveAndStore(int[] segment, int[] normal, int step, int limit) {
        // segment holds the point in elements 0 and 1 and its origin in 2 and 3; tempC starts at
        // zero and is read back as the normal. Point and normal are written back only when the
        // result is negative.
        tempA.set(segment[0], segment[1], 0);
        tempB.set(segment[2], segment[3], 0);
        tempC.set(0, 0, 0);
        int result;
        if ((result = solveStep(tempA, tempB, tempC, step, limit)) < 0) {
            segment[0] = tempA.x;
            segment[1] = tempA.y;
            normal[0] = tempC.x;
            normal[1] = tempC.y;
        }
        return result;
    }

    private static int snapToEdge(Vector3 pos, int groupId, int mode) {
        // Group rows are 4 ints: box table id, offset x, offset y, and one that is not read; box
        // tables give left, top, right and bottom at ints 0, 1, 3 and 4. A point inside a box is
        // pushed out through its nearest edge, and a tie between the x and y distances moves y.
        if (groupId < 0) {
            return 0;
        }
        int px = pos.x >> 5;
        int py = pos.y >> 5;
        int count = DataTable.getRowCount(groupId);
        int[] data = DataTable.getInts(groupId);
        int result = 0;
        int idx = 0;
        for (int i = 0; i < count; i++) {
            int id = data[idx + 0];
            int ox = data[idx + 1];
            int oy = data[idx + 2];
            if (mode == 0) {
                int[] box = DataTable.getInts(id);
                int left = ox + box[0];
                int top = oy + box[1];
                int right = ox + box[3];
                int bottom = oy + box[4];
                // Example: box 0..100 by 0..50 and point (10, 40) give minX 10 and minY 10; the
                // tie moves y down by 10 cells (pos.y += 320) and result becomes -10. Only the
                // last overlapping box sets the returned value.
                if (px >= left && px < right && py >= top && py < bottom) {
                    int distLeft = px - left;
                    int distRight = right - px;
                    int distTop = py - top;
                    int distBottom = bottom - py;
                    int minX = distLeft < distRight ? distLeft : distRight;
                    int minY = distTop < distBottom ? distTop : distBottom;
                    int moved;
                    if (minX < minY) {
                        int shift = (minX == distLeft ? -minX : minX) << 5;
                        pos.x += shift;
                        moved = shift > 0 ? -shift : shift;
                    } else {
                        int shift = (minY == distTop ? -minY : minY) << 5;
                        pos.y += shift;
                        moved = shift > 0 ? -shift : shift;
                    }
                    result = moved >> 5;
                }
            }
            idx += 4;
        }
        return result;
    }

    private static void clampHeight(Vector3 v) {
        // Outside ±32768, z is pulled back by 32/1024 of the excess. Example: z 40000 is 7232
        // over, so it loses 226 and becomes 39774; z -40000 becomes -39774.
        int z = v.z;
        int limit = 32768;
        Vector3 target;
        int newZ;
        if (z < -32768) {
            target = v;
            newZ = target.z - ((z + limit) * 32 >> 10);
        } else {
            if (z <= limit) {
                return;
            }
            target = v;
            newZ = target.z + ((limit - z) * 32 >> 10);
        }
        target.z = newZ;
    }

    private void drawSpriteGroup(int groupId, Limb limb) {
        drawSpriteGroupMasked(groupId, limb, 0L);
    }

    private void drawSpriteGroupMasked(int groupId, Limb limb, long mask) {
        // Rows are 4 ints: figure id then x, y, z. pathBuffer starts as identity times limb, and
        // mask bit i skips row i; a zero mask draws every row.
        if (groupId >= 0) {
            int[] data = DataTable.getInts(groupId);
            int count = DataTable.getRowCount(groupId);
            int idx = 0;
            pathBuffer.set(Limb.identity);
            if (limb != null) {
                pathBuffer.multiply(limb);
            }
            for (int i = 0; i < count; i++) {
                if (mask == 0L || (mask & 1L << i) == 0L) {
                    int id = data[0 + idx];
                    tempH.setFromArray(data, 1 + idx);
                    drawLayer(id, pathBuffer, tempH);
                }
                idx += 4;
            }
        }
    }

    private void drawPartsGroup(int groupId) {
        // Rows are 13 ints: figure id, a 3 int position, and the ints from offset 4 loading
        // pathBuffer for that row.
        if (groupId >= 0) {
            int[] data = DataTable.getInts(groupId);
            int count = DataTable.getRowCount(groupId);
            int idx = 0;
            for (int i = 0; i < count; i++) {
                int id = data[0 + idx];
                tempH.setFromArray(data, 1 + idx);
                pathBuffer.setFromArray(data, 4 + idx);
                drawLayer(id, pathBuffer, tempH);
                idx += 13;
            }
        }
    }

    public final int getLevelOffset(int index) {
        // Table 542 column 3 of the current level names an offset table; without one the result is
        // 0, otherwise row index column 0 in world units.
        int found;
        if ((found = DataTable.getValue(542, currentLevel, 3)) < 0) {
            return 0;
        }
        return DataTable.getValue(found, index, 0) << 5;
    }

    public final void refreshIfNeeded(boolean force) {
        if (force) {
            updateCamera(true);
        }
    }

    public final void markDirty() {
        dirty = true;
    }

    /**
     * Obstacle rows have 4 ints: normal x, normal y, an int that is not read, and the plane
     * offset. Bit i of heldPlanes means the kart is held by plane i, so only 32 rows fit.
     */
    private void updateBodyFlags(Kart kart) {
        // Returns when the level has no obstacle group.
        if (obstacleGroup < 0) {
            return;
        }
        int count = DataTable.getRowCount(obstacleGroup);
        int[] data = DataTable.getInts(obstacleGroup);
        int x = kart.carX;
        int y = kart.carY;
        int dx = x - kart.prevCarX;
        int dy = y - kart.prevCarY;
        int cellX = x >> 5;
        int cellY = y >> 5;
        int cellDx = dx >> 5;
        int cellDy = dy >> 5;
        boolean stable = kart.isStable();
        int airborneCount = kart.airborneFrames - 9;
        // New holds start only while the kart is unstable and airborneFrames is between 9 and 13.
        int near = !stable && airborneCount >= 0 && airborneCount < 5 ? 1 : 0;
        int idx = 0;
        for (int i = 0; i < count; i++) {
            int bit = 1 << i;
            Kart target;
            int mask;
            if ((kart.heldPlanes & bit) != 0) {
                if (!stable) {
                    int ox = data[0 + idx];
                    int oy = data[1 + idx];
                    int dist;
                    // Signed cell distance from plane i, clamped to ±48, moves the kart back along
                    // the normal. Example: normal (1024, 0), offset 100, cellX 130: dist 30,
                    // translate x by -960, which is 30 cells in world units.
                    if ((dist = ((cellX * ox + cellY * oy) >> 10) - data[3 + idx]) < -48) {
                        dist = -48;
                    }
                    if (dist > 48) {
                        dist = 48;
                    }
                    int scaledX = ox * dist;
                    int scaledY = oy * dist;
                    kart.translate(-((scaledX << 5) >> 10), -((scaledY << 5) >> 10));
                } else {
                    // Once the kart is stable, the hold on this plane is dropped.
                    target = kart;
                    mask = target.heldPlanes & ~bit;
                    target.heldPlanes = mask;
                }
            } else if (near != 0) {
                int ox = data[0 + idx];
                int oy = data[1 + idx];
                int dist;
                // A hold starts only within 1000 cells of the plane and when the movement along
                // the plane's direction exceeds 180 cells in one update.
                if ((dist = ((cellX * ox + cellY * oy) >> 10) - data[3 + idx]) > -1000 && dist < 1000) {
                    int cross;
                    if ((cross = (-oy * cellDx + ox * cellDy) >> 10) < 0) {
                        cross = -cross;
                    }
                    if (cross > 180) {
                        target = kart;
                        mask = target.heldPlanes | bit;
                        target.heldPlanes = mask;
                    }
                }
            }
            idx += 4;
        }
    }

    public final void updateBodyHeading(Kart kart) {
        // The result replaces lapCount, and bit 2 of the old value feeds the next contact test.
        kart.lapCount = computeHeading(kart.lapCount, kart.carX, kart.combinedBounds[1]);
    }

    private static int computeHeading(int heading, int x, int target) {
        // The loop body runs once; the result is 2 when colliders[1] reports contact and 0
        // otherwise.
        int result = 0;
        for (int step = 1; step < 2; step++) {
            if (colliders[1].checkContact((heading & 2) != 0, x, target)) {
                result = 2;
            }
        }
        return result;
    }

    public final void registerBody(Kart kart) {
        // Poses the kart's pool body from the kart, then notifies Config.
        bodyList.applyKartPose(kart);
        Config.onHeroSelected(kart);
    }

    public final void refreshCamera(Kart kart) {
        // Only the active unit moves the camera, and it snaps there with no easing.
        if (kart == Config.getActiveUnit()) {
            updateCamera(true);
        }
    }

    /**
     * Maps x between minPos and maxPos to 0..1024 in steps of 1<<15. For example, min 0, max
     * 327680 and x 163840 give 512.
     */
    public final int projectX(int x) {
        int p = minPos;
        int q = maxPos;
        int cells = x >> 15;
        int minCells = p >> 15;
        // Nothing clamps x, so positions outside the bounds give values below 0 or above 1024.
        return (((cells - minCells) << 10) / ((q >> 15) - minCells));
    }

    public final int sampleCurve(int x) {
        // Returns the ground curve height for a world x; renderScene shifts it right by 5 for
        // drawing.
        return colliders[0].heightAt(x);
    }

    private void drawWheels(int i) {
        // Figure 21 is drawn twice with the root matrix, once at each wheel position.
        Limb mat = bodyList.getRootMat(i);
        drawLayer(21, mat, bodyList.getWheel(i, false));
        drawLayer(21, mat, bodyList.getWheel(i, true));
    }

    private void drawBodyParts(int i, Kart kart) {
        // The body figure id comes from attributes[3]. For each of 8 parts, table 550 row part
        // column 2 picks a column of table 548 row trackId, and a negative entry skips that part.
        // Bones are raised by 2500 before the shift to render units.
        int trackId = kart.trackId;
        int attr = kart.attributes[3];
        Vector3 offset = bodyList.getOffset(i);
        drawLayer(attr, bodyList.getMat(i, false), offset);
        for (int part = 0; part < 8; part++) {
            int partId;
            if ((partId = DataTable.getValue(548, trackId, DataTable.getValue(550, part, 2))) >= 0) {
                tempA.set(bodyList.getBoneVec(i, part));
                tempA.y += 2500;
                tempA.shiftRight(5);
                drawLayer(partId, bodyList.getBoneMat(i, part), tempA);
            }
        }
    }

    public final void drawSprite(int id, int x, int y, int z, int frame, int mode, boolean flag) {
        applyLayer(id, x, y, z, frame, mode, flag);
    }

    private void applyTriggers(Kart kart, int x, int y, int trackId, int[] thresholds) {
        // Rows are 4 ints: action id, x, y, and one that is not read. Bit i of sessionTicks marks
        // row i as fired, so each row fires at most once until that mask is cleared.
        int cx = x >> 5;
        int cy = y >> 5;
        long mask = kart.sessionTicks;
        int[] data = DataTable.getInts(trackId);
        int count = DataTable.getRowCount(trackId);
        int idx = 0;
        for (int i = 0; i < count; i++) {
            long bit = 1L << i;
            if ((mask & bit) != 0L) {
                idx += 4;
                continue;
            }
            int threshold = thresholds[i];
            int ex = data[1 + idx];
            int ey = data[2 + idx];
            long dx = cx - ex;
            long dy = cy - ey;
            long dist;
            // Squared cell distance over 1024 is compared with threshold + 1024; with threshold 0
            // a row fires within about 1024 cells, since 1024 squared over 1024 is 1024.
            if ((dist = (dx * dx + dy * dy >> 10)) < threshold + 1024) {
                int id = data[0 + idx];
                int arg = 0;
                int found;
                // The action argument is column 3 of the table 546 row whose column 2 equals the
                // id, or 0 when no row matches.
                if ((found = DataTable.findRow(546, 2, id)) >= 0) {
                    arg = DataTable.getValue(546, found, 3);
                }
                // The row is marked fired even when applyAction returns false; only success hides
                // its sprite and emits particle type 4.
                mask |= bit;
                if (Config.applyAction(kart, arg)) {
                    effectMask |= bit;
                    effectsSystem.emit(4, ex, ey, 0, 0, 512, 0);
                }
            }
            idx += 4;
        }
        kart.sessionTicks = mask;
    }

    // Conforms the figure's points to the track curve beneath it.
    private void drawOnGround(Vector3 pos, Limb limb, int figureId, int[] points) {
        TrackCollider track = colliders[0];
        // offset is the curve height in render units under pos.
        int offset = track.heightAt(pos.x << 5) >> 5;
        int dy = pos.y - offset;
        tempA.set(pos);
        // x is moved by the height above the curve before shadowOffset is added.
        tempA.x += dy;
        tempA.add(shadowOffset);
        // h is the curve height under the shifted anchor; each point's y becomes the curve height
        // at its own x minus h, with the figure then drawn at height h.
        int h = track.heightAt(tempA.x << 5) >> 5;
        int shapeId;
        int count = DataTable.getRowCount(shapeId = DataTable.getValue(319, figureId, 2));
        int[] pts = DataTable.getInts(shapeId);
        if (points != null) {
            // With a point source, copyPoints fills pts from it before the heights are written.
            limb.copyPoints(points, 0, pts, 0, count, 3);
        }
        int idx = 0;
        int ax = tempA.x;
        for (int k = 0; k < count; k++) {
            // Addition binds before the shift, so the height is sampled at (ax + point x) << 5 in
            // world units.
            pts[idx + 1] = (track.heightAt(ax + pts[idx] << 5) >> 5) - h;
            idx += 3;
        }
        tempA.y = h;
        drawLayerAlt(figureId, Limb.identity, tempA);
    }

    private void emitQueuedParticles(Kart kart, int i) {
        // Riding karts emit their queued segment particles; other karts hand their pool body to
        // bodyList.solve.
        if (kart.isRiding()) {
            emitParticles(kart.particleTypes, kart.points);
            return;
        }
        bodyList.solve(this, i);
    }

    private static void emitParticles(byte[] types, int[][] segments) {
        // Each nonzero type emits at the segment start, with velocity start minus end in render
        // units; every entry is then zeroed so a queued type emits only once.
        int length = types.length;
        for (int i = 0; i < length; i++) {
            byte type;
            if ((type = types[i]) != 0) {
                int[] pts;
                int x1 = (pts = segments[i])[0] >> 5;
                int y1 = pts[1] >> 5;
                int x2 = pts[2] >> 5;
                int y2 = pts[3] >> 5;
                effectsSystem.emit(type, x1, y1, 0, x1 - x2, y1 - y2, 0);
            }
            types[i] = 0;
        }
    }

    public final void emitParticlesAt(byte[] types, Vector3[] positions, Vector3[] previous) {
        // Same as emitParticles, but velocity is the position minus the previous position.
        int length = types.length;
        for (int i = 0; i < length; i++) {
            byte type;
            if ((type = types[i]) != 0) {
                Vector3 pos = positions[i];
                Vector3 prev = previous[i];
                int x1 = pos.x >> 5;
                int y1 = pos.y >> 5;
                int x2 = prev.x >> 5;
                int y2 = prev.y >> 5;
                effectsSystem.emit(type, x1, y1, 0, x1 - x2, y1 - y2, 0);
            }
            types[i] = 0;
        }
    }

    public final boolean paint(Graphics graphics, int level) {
        // Translation is cleared so drawing uses absolute coordinates, and restored before
        // returning.
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        // Flags 4 ease the camera with highTuning; after a reload, flags 5 also set bit 1 and snap
        // it.
        int flags = 4;
        if (currentLevel != level || dirty) {
            dirty = false;
            loadLevel(level);
            flags = 5;
        }
        placeCamera(sweepPos, colliders[0].heightAt(sweepPos), 0, 0, 0, flags);
        sweepPos += sweepStep;
        // The step flips only after sweepPos passes a limit, so the sweep can overshoot by up to
        // one step.
        if (sweepPos < sweepMin) {
            sweepStep *= -1;
        }
        if (sweepPos > sweepMax) {
            sweepStep *= -1;
        }
        // true skips drawKarts, so this view shows the track without karts.
        renderScene(graphics, true);
        graphics.translate(translateX, translateY);
        return true;
    }

    public final void updateBodies() {
        // Per unit: tick its countdown, then step the riding kart (heading, plane holds, update)
        // or the pool body, emit particles unless stuck, and test triggers at the car or root
        // position.
        int count = Config.getUnitCount();
        for (int i = 0; i < count; i++) {
            Kart kart;
            (kart = Config.getUnit(i)).tickCountdown();
            if (kart.isRiding()) {
                this.updateBodyHeading(kart);
                this.updateBodyFlags(kart);
                kart.update();
            } else {
                Vector3 pose = bodyList.getPoseVec(i);
                computeHeading(0, pose.x, pose.y);
                Vector3 root = bodyList.getRootPos(i);
                computeHeading(0, root.x, root.y);
                bodyList.simulate(i);
            }
            if (!kart.stuck) {
                emitQueuedParticles(kart, i);
            }
            if (effectSpriteId >= 0) {
                int x;
                int y;
                if (kart.isRiding()) {
                    x = kart.carX;
                    y = kart.carY;
                } else {
                    Vector3 root;
                    x = (root = bodyList.getRootPos(i)).x;
                    y = root.y;
                }
                applyTriggers(kart, x, y, effectSpriteId, triggerThresholds);
            }
        }
    }

    private void updateGroup(int i) {
        drawShadow(i);
    }

    private void drawShadow(int i) {
        // The kart shadow is figure 26 built from shadowMesh; a kart that is not riding also gets
        // figure 20 under its root body.
        drawOnGround(bodyList.getOffset(i), bodyList.getMat(i, true), 26, shadowMesh);
        if (!Config.getUnit(i).isRiding()) {
            Vector3 temp;
            (temp = Vector3.scratch).set(bodyList.getRootPos(i));
            temp.shiftRight(5);
            drawOnGround(temp, Limb.identity, 20, null);
        }
    }

    public final int getRootX() {
        Kart kart;
        int unit = Config.indexOfUnit(kart = Config.getActiveUnit());
        // Root x of the active unit's pool body, read whether or not it is riding.
        return bodyList.getRootPos(unit).x;
    }

    public final int[] getClipBuffer() {
        // The live array is returned, so a caller's writes change the clip values drawGround
        // reads.
        return viewportClip;
    }
}
