/*
 * Wins gold on the first stage through a cheat and switches the ghost setting off. It then shuts
 * the game down and starts it again in this same JVM, checking that the unlocks, the medal, the
 * best score and both settings are read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

public class ProgressTest {

    @Test
    public void progressWrittenInOneRunIsReadBackAfterANewStart() {
        start();
        keys(FIRE, FIRE, DOWN, FIRE, FIRE, FIRE);
        waitFor("the race", 5000, () -> GameLoop.getState() == 2);
        keys('#', '2', '0', '0', '6', '5');
        waitFor("the result", 3000, () -> menu() == 17);
        keys(FIRE, FIRE, FIRE);
        assertTrue("a first gold opens two stages", Config.isEnabled(7, 10));
        int best = GameLoop.getBestScore(7, 0);
        GameLoop.setState(5, 14);
        keys(DOWN, FIRE);
        assertEquals("the ghost is switched off", 0, GameLoop.readStat(8));

        // Everything checked after init must have survived the restart; none of it is set again by
        // the test.
        GameLoop.shutdown();
        GameLoop.init();
        assertTrue(Config.isEnabled(7, 9));
        assertTrue(Config.isEnabled(7, 10));
        assertTrue("gold", GameLoop.hasItem(15, 7));
        assertEquals(best, GameLoop.getBestScore(7, 0));
        assertEquals(0, GameLoop.readStat(8));
        assertEquals(1, GameLoop.readStat(7));
    }
}
