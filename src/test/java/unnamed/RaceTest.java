package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {

    /**
     * Leans back while the nose is down and forward while it is up, as a rider keeps level.
     */
    private static void levelUntilLanding() {
        int held = 0;
        while (hero().stableFrames > 0) {
            int lean = hero().dirY < -150 ? LEFT : hero().dirY > 150 ? RIGHT : 0;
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

        waitFor("the jump off the first kicker", 10000, () -> hero().stableFrames >= 9);
        GameRenderer.handleKey('3');
        levelUntilLanding();
        GameRenderer.addPendingKeys('3');
        waitFor("the superman to score", 2000, () -> hero().runScore >= DataTable.getValue(534, 1, 10));
        assertEquals(1, hero().sessionCounts[1]);

        keys('*');
        waitFor("the rider to be thrown off", 3000, () -> hero().state == 12);
        waitFor("the ragdoll to land", 5000, () -> hero().state == 9);
        int crashX = hero().trackPos;
        waitFor("the bike to be set back on the track", 6000, () -> hero().isRiding() && hero().countdown < 0);
        assertEquals(crashX, hero().trackPos);
        assertTrue(Math.abs(hero().carX - crashX) < 40 << 10);
    }
}
