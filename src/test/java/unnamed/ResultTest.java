/*
 * Plays whole races through the menus and checks what follows the finish. This covers the medal
 * result, the unlock and reward messages, stored bests and recordings, the ghost rider, runs that
 * end on their timer, and one-time rewards. race(group, slot) counts down presses from the first
 * row of the stage-group and stage lists. raceAfter starts the race and picks a bike when asked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResultTest {

    @BeforeClass
    public static void startPhone() {
        start();
    }

    @Before
    public void fromTheMainMenu() {
        toMainMenu();
    }

    private static void race(int group, int slot) {
        // Play, then the first rider, opens the stage groups.
        keys(FIRE, FIRE);
        for (int i = 0; i < group; i++) {
            keys(DOWN);
        }
        keys(FIRE);
        for (int i = 0; i < slot; i++) {
            keys(DOWN);
        }
        raceAfter(FIRE, FIRE);
    }

    /**
     * Presses the keys that start a race, and picks the bike when more than one is open.
     */
    private static void raceAfter(Object... keys) {
        keys(keys);
        // Menu 3 appears only when more than one bike is open; with one bike, Start goes straight
        // to the race.
        if (menu() == 3) {
            keys(FIRE);
        }
        waitFor("the race", 5000, () -> GameLoop.getState() == 2);
    }

    private static void waitForMenu(int m, long millis) {
        // The state is checked too, so a menu number seen while the race runs does not end the
        // wait.
        waitFor("menu " + m, millis, () -> GameLoop.getState() == 5 && menu() == m);
    }

    @Test
    public void aTierOpensTheNextStageStoresTheBestAndTheRunReplays() {
        assertFalse(Config.isEnabled(7, 9));
        race(1, 0);
        keys('5');
        // Riding with auto power alone ends this stage on silver, with a best between 200 and 260.
        waitForMenu(17, 20000);
        assertEquals("Silver", DataTable.getString(236));
        assertTrue("silver is stored", GameLoop.hasItem(13, 7));
        int best = GameLoop.getBestScore(7, 0);
        assertTrue(best > 200 && best <= 260);

        // After the result (17) come the unlock message (18) and the reward text (19), and then
        // menu 12.
        keys(FIRE);
        waitForMenu(18, 2000);
        assertTrue("a first silver opens one more stage", Config.isEnabled(7, 9));
        assertFalse(Config.isEnabled(7, 10));
        assertEquals("New stages open: 1", DataTable.getString(237));
        keys(FIRE);
        waitForMenu(19, 2000);
        assertTrue(DataTable.getString(30).startsWith("Silver: "));
        keys(FIRE);
        waitForMenu(12, 2000);

        // Row three of menu 12 replays the stored run, and the best stays unchanged afterwards.
        keys(DOWN, DOWN, FIRE);
        waitFor("the replay", 5000, () -> GameLoop.getState() == 2);
        assertNotNull("the hero plays the run back", hero().recording);
        keys('5');
        waitForMenu(12, 20000);
        assertEquals("the replay keeps the best", best, GameLoop.getBestScore(7, 0));

        keys(DOWN, DOWN, DOWN, FIRE);
        waitForMenu(8, 2000);
        keys(FIRE);
        assertEquals(2, menu());
        // The stage screen shows the best as a time, and formatTime takes best * 60.
        assertEquals("Time: " + DataTable.formatTime(best * 60), DataTable.getString(30));
    }

    @Test
    public void theBestRunOfARivalStageRidesAsAGhost() {
        // The first run stores a best recording; the retry adds it as unit 1, a ghost.
        race(0, 4);
        keys('5');
        waitForMenu(17, 20000);
        assertEquals(1, Config.getUnitCount());
        assertNotNull(GameLoop.getBestRecording(4, 0));
        raceAfter(DOWN, DOWN, FIRE);
        assertEquals("the ghost rides beside", 2, Config.getUnitCount());
        Kart ghost = Config.getUnit(1);
        assertTrue("shown while setting 8 is on", ghost.visible);
        assertNotNull(ghost.recording);
        keys('5');
        waitFor("the ghost to ride its run", 5000, () -> ghost.carX > hero().trackPos + (50 << 10));
        // From the pause menu, the options' second row switches setting 8 off, and the ghost hides
        // once the race resumes.
        keys(BACK, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
        assertEquals(0, GameLoop.readStat(8));
        keys(BACK, UP, UP, UP, FIRE);
        assertEquals("Resume", 2, GameLoop.getState());
        assertFalse("setting 8 hides the ghost", ghost.visible);
        // Setting 8 is switched back on for the tests that follow.
        GameLoop.setState(5, 14);
        keys(DOWN, FIRE);
    }

    @Test
    public void aRunThatMissesItsTargetEndsOnItsTimerAndSaysWhatWasNeeded() throws Exception {
        race(0, 3);
        // The run ends on its timer at menu 16 with a total time of 0, and texts 233 and 234 name
        // the missed target.
        keys('5', '8');
        waitForMenu(16, 20000);
        assertEquals(0, hero().totalTime);
        assertEquals("Wheelie", DataTable.getString(233));
        assertEquals("40", DataTable.getString(234));
        assertFalse(GameLoop.hasItem(11, 3));

        // A headline too wide for the screen, with no space to break it at, is drawn on one line.
        DataTable.setText(231, "Unfortunately-there-is-no-medal-for-this-run-this-time");
        // The game thread is paused while the test thread paints; paint must draw the unbreakable
        // headline without throwing.
        GameMidlet.instance.pauseApp();
        sleep(300);
        GameLoop.paint(Image.createImage(240, 320).getGraphics());
        GameMidlet.instance.startApp();
    }

    @Test
    public void aTierIsRaisedButNeverLowered() {
        race(0, 0);
        // Bronze, then gold, then silver on slot 0: the stored tier only rises, so silver after
        // gold is shown but not stored.
        keys('#', '2', '0', '0', '4', '5');
        waitForMenu(17, 3000);
        assertTrue("bronze", GameLoop.hasItem(11, 0));
        raceAfter(DOWN, DOWN, FIRE);
        keys('#', '2', '0', '0', '4', '#', '2', '0', '0', '6', '5');
        waitForMenu(17, 3000);
        assertTrue("gold", GameLoop.hasItem(15, 0));
        raceAfter(DOWN, DOWN, FIRE);
        keys('#', '2', '0', '0', '6', '#', '2', '0', '0', '5');
        waitForMenu(17, 3000);
        assertEquals("Silver", DataTable.getString(236));
        assertFalse("silver does not replace gold", GameLoop.hasItem(13, 0));
        keys('#', '2', '0', '0', '5');
    }

    @Test
    public void everyAchievementAndTheAllStagesRewardShowOnce() {
        // #2001 opens every stage, so race(3, 9) can reach the final stage.
        keys('#', '2', '0', '0', '1', DOWN);
        race(3, 9);
        keys('#', '2', '0', '0', '6');
        assertTrue("gold on the final stage gives gold on every stage", GameLoop.hasItem(15, 20));
        keys('5');
        waitForMenu(17, 3000);
        keys(FIRE);
        StringBuffer shown = new StringBuffer();
        // Each FIRE steps to the next message; the texts of menus 18 and 19 are joined with |
        // until another menu opens.
        while (menu() == 18 || menu() == 19) {
            shown.append(DataTable.getString(menu() == 18 ? 237 : 30)).append('|');
            keys(FIRE);
        }
        assertEquals(12, menu());
        String all = shown.toString();
        assertTrue(all, all.contains("New bike: Pro 500|"));
        assertTrue(all, all.contains("Bonus stage: "));
        assertTrue(all, all.endsWith("Every stage cleared!|"));
        assertEquals(1, GameLoop.readStat(23));
        assertTrue(GameLoop.hasItem(22, 3));
        assertTrue(GameLoop.hasItem(17, 45));

        // With more bikes open, a retry stops at menu 3, and right and left switch between it and
        // menu 5.
        keys('#', '2', '0', '0', '6', DOWN, '#', '2', '0', '0', '1', DOWN, FIRE);
        assertEquals("with the new bikes a retry asks for one", 3, menu());
        keys(RIGHT);
        assertEquals("right turns to the riders", 5, menu());
        keys(LEFT);
        assertEquals(3, menu());
        keys(DOWN, FIRE);
        assertEquals("the second bike", 1, GameLoop.readStat(20));
        waitFor("the retry", 5000, () -> GameLoop.getState() == 2);
        keys('#', '2', '0', '0', '6', '5');
        waitForMenu(17, 3000);
        keys(FIRE);
        // The second gold shows no messages, because each reward is shown once.
        assertEquals("each shows once", 12, menu());
        keys('#', '2', '0', '0', '6');
    }
}
