/*
 * Rides stage 1 from the menus through a jump, a trick and a crash, and separately tests a
 * particle burst and a collision against a shortened track edge. levelUntilLanding polls the
 * hero's pitch every 20 ms while airborne and holds whichever lean key brings the nose back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {

    /**
     * Leans back while the nose is down and forward while it is up, as a rider keeps level.
     */
    private static void levelUntilLanding() {
        int held = 0;
        while (hero().airborneFrames > 0) {
            // Below -150 the nose is down and left leans back; above 150 right leans forward; in
            // between no key is held.
            int lean = hero().dirY < -150 ? LEFT : hero().dirY > 150 ? RIGHT : 0;
            // A key changes only when the wanted lean changes, and addPendingKeys releases the old
            // one first.
            if (lean != held) {
                if (held != 0) {
                    GameRenderer.addPendingKeys(held);
                }
                if (lean != 0) {
                    GameRenderer.handleKey(lean);
                }
                held = lean;
            }
            sleep(20);
        }
        // A key still held at landing is released, so it does not carry on into the race.
        if (held != 0) {
            GameRenderer.addPendingKeys(held);
        }
    }

    @BeforeClass
    public static void startPhone() {
        start();
    }

    /**
     * Stage 1 (tricks) from the menus: the first drop is high enough for one trick.
     */
    @Test
    public void theBikeRidesJumpsScoresATrickAndIsSetBackAfterACrash() {
        keys(FIRE, FIRE, FIRE, DOWN, FIRE, FIRE);
        waitFor("the race", 5000, () -> GameLoop.getState() == 2);
        int start = hero().carX;
        keys('5');
        waitFor("the bike to ride forward under auto power", 5000, () -> hero().carX > start + (100 << 10));
        assertTrue("the HUD's seconds count up", Config.digitBuffer[1] * 10 + Config.digitBuffer[2] > 0);

        waitFor("the jump off the first kicker", 10000, () -> hero().airborneFrames >= 9);
        // 3 is held through the jump and released after landing; the score must reach row 1,
        // column 10 of table 534.
        GameRenderer.handleKey('3');
        levelUntilLanding();
        GameRenderer.addPendingKeys('3');
        waitFor("the superman to score", 2000, () -> hero().runScore >= DataTable.getValue(534, 1, 10));
        assertEquals(1, hero().sessionCounts[1]);

        keys('*');
        waitFor("the rider to be thrown off", 3000, () -> hero().state == 12);
        waitFor("the ragdoll to land", 5000, () -> hero().state == 9);
        int crashX = hero().trackPos;
        // The bike is set back at the track position where the ragdoll landed, within 40 << 10 of
        // it in carX.
        waitFor("the bike to be set back on the track", 6000, () -> hero().isRiding() && hero().countdown < 0);
        assertEquals(crashX, hero().trackPos);
        assertTrue(Math.abs(hero().carX - crashX) < 40 << 10);
    }

    /**
     * Four particles of one burst leave their point evenly spread over a circle.
     */
    @Test
    public void aBurstOfParticlesSpreadsEvenlyAroundItsPoint() throws Exception {
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.config = new int[] { 0, 4, 0, 0, 10, 0, 0, 0, 1024, 1024, 512, 512 };
        emitter.emit(0, 0, 0, 0, 0, 0, 0);
        // prevPositions is private, so reflection reads it.
        Field field = ParticleEmitter.class.getDeclaredField("prevPositions");
        field.setAccessible(true);
        Vector3[] prev = (Vector3[]) field.get(emitter);
        // Four even steps around a circle of radius 512 in the x-z plane give these points,
        // starting at -x.
        int[][] expected = { { -512, 0 }, { 0, -512 }, { 512, 0 }, { 0, 512 } };
        for (int i = 0; i < 4; i++) {
            assertEquals("x of particle " + i, expected[i][0], prev[i].x);
            assertEquals("z of particle " + i, expected[i][1], prev[i].z);
        }
    }

    /**
     * The first edge of track piece 700 shortened to 20 units: a point 31 units under its middle
     * is set onto it, and the edge's direction is handed back.
     */
    @Test
    public void aPointUnderAVeryShortEdgeIsSetOntoIt() {
        TrackCollider track = new TrackCollider(5);
        track.load(720, false);
        track.active = true;
        short[] curve = DataTable.getShorts(700);
        // Table 700 is shared with the game, so a copy is written back in finally even when an
        // assertion fails.
        short[] kept = curve.clone();
        try {
            curve[2] = 20;
            curve[3] = 0;
            // Coordinates are shifted left by 5: the point is 10 units along x and 31 units below
            // the edge.
            Vector3 pos = new Vector3(10 << 5, -31 << 5, 0);
            Vector3 dir = new Vector3();
            // A negative result means contact; the point is lifted to y 0 at the same x, and dir
            // runs along +x to within 2 of 1024.
            assertTrue("contact", track.resolveCollision(pos, dir, 1024) < 0);
            assertEquals(0, pos.y);
            assertEquals(10 << 5, pos.x);
            assertEquals(1024, dir.x, 2);
            assertEquals(0, dir.y);
        } finally {
            System.arraycopy(kept, 0, curve, 0, curve.length);
        }
    }
}
