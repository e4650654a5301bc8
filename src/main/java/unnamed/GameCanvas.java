package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The screen: key presses and releases and size changes go to GameRenderer, which draws into this
 * canvas's graphics.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

    public GameCanvas() {
        // false leaves key events on, so keyPressed and keyReleased are still called.
        super(false);
        setFullScreenMode(true);
    }

    public final Graphics getCanvasGraphics() {
        return getGraphics();
    }

    protected final void keyPressed(int keyCode) {
        GameRenderer.handleKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        GameRenderer.addPendingKeys(keyCode);
    }

    protected final void sizeChanged(int w, int h) {
        GameRenderer.setSize(w, h);
    }
}
