/*
 * Walks the menus with simulated key presses and checks the menu number after each step. One test
 * goes from Play through a rider and a stage group into a race, then pauses, resumes and backs out
 * to the main menu. The other checks that a locked stage cannot be started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    @Before
    public void fromTheMainMenu() {
        // The previous test must end on the main menu; otherwise this check fails before any keys
        // are pressed on the wrong screen.
        assertEquals(0, menu());
        GameLoop.resetSelection();
    }

    @Test
    public void aStageIsChosenThroughTheMenusRaceIsPausedAndLeft() {
        keys(FIRE);
        assertEquals("Play opens the riders", 4, menu());
        keys(DOWN, FIRE);
        assertEquals("a rider leads to the stage groups", 6, menu());
        assertEquals(1, GameLoop.readStat(21));
        keys(FIRE);
        assertEquals(7, menu());
        keys(DOWN, DOWN, FIRE);
        assertEquals("a stage opens its screen", 2, menu());
        keys(FIRE);
        waitFor("the race", 5000, () -> GameLoop.getState() == 2);
        assertEquals("only one bike is open, so Start skips the bike menu", 2, DataTable.getValue(542, 2, 1));

        keys(BACK);
        assertEquals(1, menu());
        assertEquals("the race stands under its pause menu", 0, GameLoop.isMenuOpaque());
        keys(FIRE);
        assertEquals("Resume", 2, GameLoop.getState());

        // The third row of the pause menu leaves the race for the stage list.
        keys(BACK, DOWN, DOWN, FIRE);
        waitFor("the stage list", 2000, () -> menu() == 7);
        keys(BACK);
        assertEquals(6, menu());
        keys(BACK, BACK);
        assertEquals(0, menu());
    }

    @Test
    public void aLockedStageCannotBeStarted() {
        // The second stage group opens menu 8, where slot 2 is still locked.
        keys(FIRE, FIRE, DOWN, FIRE);
        assertEquals(8, menu());
        assertFalse("stage 9 is locked at first", GameLoop.isSlotUnlocked(8, 2));
        keys(DOWN, DOWN, FIRE);
        assertEquals("choosing a locked stage does nothing", 8, menu());
        keys(BACK, BACK, BACK);
    }
}
