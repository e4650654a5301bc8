/*
 * Runs the game from the MIDlet lifecycle. The first startApp stores this instance statically,
 * binds the renderer's canvas, and initialises and then starts the game loop. Later starts only
 * resume rendering. Pausing stops the renderer, and destruction shuts the loop down.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
    public static GameMidlet instance;
    public static final int MBOOSTER_MAX_INSTANCES = 0;

    public void startApp()
            throws MIDletStateChangeException
    {
        if (instance == null)
        {
            instance = this;
            GameRenderer.initCanvas(this);
            initGame();
        }
        else
        {
            GameRenderer.resume();
        }
    }

    public static final void initGame()
    {
        GameLoop.init();
        GameLoop.start();
    }

    public void pauseApp()
    {
        GameRenderer.stop();
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException
    {
        GameLoop.shutdown();
    }
}
