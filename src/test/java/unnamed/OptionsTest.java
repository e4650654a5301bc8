/*
 * Exercises the options menu, the cheat codes, the phone's pause and resume, and landscape mode
 * through simulated keys. Each test starts on the main menu with every selection reset.
 * startNewGame reaches a race from the main menu's second row. Settings read through readStat stay
 * in the one running phone from test to test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    @Before
    public void fromTheMainMenu() {
        toMainMenu();
    }

    private static void startNewGame() {
        toMainMenu();
        keys(DOWN, FIRE);
        waitFor("the race", 5000, () -> GameLoop.getState() == 2);
    }

    @Test
    public void autoPowerIsSwitchedOffSavedAndResetFromTheOptions() {
        // The fourth main-menu row opens options (menu 14), and its first row switches auto power
        // off.
        keys(DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(14, menu());
        assertEquals(0, GameLoop.readStat(7));
        startNewGame();
        int start = hero().carX;
        keys('5');
        sleep(1500);
        // carX is compared in steps of 1 << 10, so the bounds are 10 and 20 such steps.
        assertTrue("without auto power a tap of 5 only starts", hero().carX - start < 10 << 10);
        hold('5', 1500);
        assertTrue("holding 5 drives", hero().carX - start > 20 << 10);

        // The test jumps straight back to the options menu and turns auto power on again; stat 8
        // reads 1 afterwards.
        GameLoop.setState(5, 14);
        keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(1, GameLoop.readStat(7));
        assertEquals(1, GameLoop.readStat(8));
    }

    @Test
    public void theCheatKeysSwitchFeatures() {
        startNewGame();
        assertFalse(Config.isEnabled(7, 40));
        // A cheat is # followed by four digits, and entering the same code again switches its
        // feature back off.
        keys('#', '2', '0', '0', '1');
        assertTrue("feature 1 opens every stage", Config.isEnabled(7, 40));
        keys('#', '2', '0', '0', '2', '#', '2', '0', '0', '3', '#', '2', '0', '0', '7');
        assertTrue("feature 2 opens every bike", Config.isEnabled(18, 3));
        assertTrue(GameRenderer.isFeatureEnabled(3));
        assertTrue(GameRenderer.isFeatureEnabled(7));
        keys('#', '2', '0', '0', '1', '#', '2', '0', '0', '2');
        assertFalse(Config.isEnabled(7, 40));
        assertFalse(Config.isEnabled(18, 3));
        keys('#', '2', '0', '0', '8');
        assertEquals("feature 0 turns the screen", 1, GameRenderer.getOrientation());
        keys('#', '2', '0', '0', '8');
        assertEquals(0, GameRenderer.getOrientation());
    }

    @Test
    public void thePhonePausesTheRaceOnItsMenuAndResumesIt() throws Exception {
        startNewGame();
        keys('5');
        // pauseApp stops the game thread and leaves the race on its pause menu, so carX stays
        // still until startApp.
        GameMidlet.instance.pauseApp();
        sleep(300);
        assertFalse(GameRenderer.threadRunning);
        assertEquals("the race waits on its pause menu", 1, menu());
        int x = hero().carX;
        sleep(500);
        assertEquals(x, hero().carX);
        GameMidlet.instance.startApp();
        sleep(300);
        assertTrue(GameRenderer.threadRunning);
        // startApp restarts the thread but stays in state 5; only Resume returns to the race.
        assertEquals(5, GameLoop.getState());
        keys(FIRE);
        assertEquals("Resume", 2, GameLoop.getState());
        waitFor("the race to go on", 3000, () -> hero().carX != x);
    }

    @Test
    public void theScreenTurnsToLandscapeAndTheKeysTurnWithIt() {
        // Options row three switches to landscape, which swaps the logical size to 320 by 240.
        keys(DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
        assertEquals(1, GameRenderer.getOrientation());
        assertEquals(320, GameRenderer.getWidth2());
        assertEquals(240, GameRenderer.getHeight2());
        keys(LEFT, FIRE);
        // The keys turn with the screen, so left moves up the menu.
        assertEquals("the joystick's left is up the menu, to the ghost", 0, GameLoop.readStat(8));
        keys(FIRE, RIGHT, FIRE);
        assertEquals(1, GameLoop.readStat(8));
        assertEquals(0, GameRenderer.getOrientation());
        assertEquals(240, GameRenderer.getWidth2());
    }
}
