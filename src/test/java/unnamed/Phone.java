package unnamed;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless phone, in this JVM, and presses its keys the way
 * the canvas hands them on.
 */
final class Phone {

    /**
     * These are the canvas's negative game-key codes. Digits are passed as characters, whose int
     * value is their key code ('5' is 53).
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int BACK = -7;

    private Phone() {
    }

    static void start() {
        // Only the first call starts the MIDlet. Later tests reuse it, so every class shares one
        // running game and its state.
        if (GameMidlet.instance == null) {
            // Loading the MIDlet through the system class loader makes its statics the same ones
            // the tests read.
            Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "com.ixtatec.fmx33d.FMX33D" });
            // A frame count above 1 makes sure the main menu has actually been drawn.
            waitFor("the main menu", 10000, () -> GameLoop.getState() == 5 && GameRenderer.getFrameCount() > 1);
        }
    }

    /**
     * Back on the main menu, with every menu's selection on its first row.
     */
    static void toMainMenu() {
        GameLoop.setState(5, 0);
        GameLoop.resetSelection();
    }

    static void press(int key) {
        hold(key, 150);
    }

    static void hold(int key, long millis) {
        // handleKey is the press and addPendingKeys the release, as the lean in RaceTest uses
        // them.
        GameRenderer.handleKey(key);
        sleep(millis);
        GameRenderer.addPendingKeys(key);
        // The pause after release lets the game see it before the next key is pressed.
        sleep(120);
    }

    /**
     * Presses the keys in turn, digits as their characters and the rest as key codes.
     */
    static void keys(Object... keys) {
        for (Object key : keys) {
            // A Character is widened to its code. Any type other than Character or Integer throws
            // ClassCastException.
            press(key instanceof Character ? (Character) key : (Integer) key);
        }
    }

    static int menu() {
        return GameLoop.getCurrentMenu();
    }

    static Kart hero() {
        return Config.getUnit(0);
    }

    static void waitFor(String what, long millis, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // The condition is tested before the deadline, so one that holds at time-out still
            // passes. It is polled every 20 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
