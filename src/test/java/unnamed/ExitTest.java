/*
 * Starts the phone, chooses the main menu's exit with up then fire, and waits up to two seconds
 * for the game thread to stop.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static unnamed.Phone.*;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        start();
        keys(UP, FIRE);
        waitFor("the game thread to end", 2000, () -> GameRenderer.getFrameCount() == GameRenderer.getFrameCount() && !GameRenderer.active);
        assertFalse(GameRenderer.active);
    }
}
