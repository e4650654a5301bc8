/*
 * Runs a MIDP game. One background thread latches queued key input, calls GameLoop.update, paints
 * GameLoop's frame into an offscreen image, overlays soft-key labels, an FPS readout and a toast,
 * and hands the image to LayerRenderer. Canvas key callbacks turn key codes into bitmask bits and
 * event flags, which game code polls and consumes between ticks. All state is static and shared by
 * the canvas callbacks and the game thread, so the constructor (which sets the lock object) and
 * initCanvas must run before the thread, sizing or key handling are used. The class also measures
 * and draws text through either a system font or an encoded custom-font handle, keeps a clip
 * stack, and supplies fixed-point math helpers.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 1. Rendering to the display. 2. Input (key) processing. 3. Managing the
 * lifecycle of the main game thread.
 */
public final class GameRenderer implements Runnable {

	public static final int MBOOSTER_MAX_INSTANCES = 0;

	/**
	 * The run loop continues only while this and threadRunning are both true; if it ends with this
	 * false, the MIDlet is destroyed.
	 */
	public static volatile boolean active;

	/**
	 * 0 takes the canvas size as is; 1 swaps width and height, maps keys through data table 1 and
	 * moves the soft-key labels.
	 */
	private static int orientation;

	/**
	 * Passed to LayerRenderer.drawFrame: 3 in orientation 1, otherwise 0.
	 */
	private static int drawFlags;

	/**
	 * Incremented once per painted frame; handleKey compares it with lastEventFrame to raise
	 * soft-key events at most once per frame.
	 */
	private static int frameCount;

	/**
	 * Seeded with the wall-clock time when the thread starts, then advanced only by short gaps in
	 * updateFrameTime.
	 */
	private static long elapsedTime;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Once setSize has changed the size, applySize ignores every later call, including those from
	 * setOrientation.
	 */
	private static boolean sizeLatched;

	/**
	 * Bits queued by addPendingKeys; latchKeys removes them from keyBits. keyBits gathers mapped
	 * presses from handleKey, and keyState is the per-tick snapshot that the queries read.
	 */
	private static int pendingKeys;

	private static int keyBits;

	private static int keyState;

	private static Canvas canvas;

	private static Graphics graphics;

	/**
	 * Target of every drawing helper; paint sets it to the offscreen image's graphics.
	 */
	private static Graphics backBuffer;

	private static Graphics offscreenGraphics;

	private static Image offscreenImage;

	/**
	 * Fonts chosen by non-negative font handles 0 to 2.
	 */
	private static Font[] fonts;

	/**
	 * Bits 131072, 262144, 524288, 0x200000 and 0x400000 are set by handleKey and addPendingKeys
	 * and cleared by takeEventFlags or clearKeys.
	 */
	private static int eventFlags;

	public static int lastEventFrame = 0;

	public static byte[][] menuData;

	/**
	 * Row index into menuData for each soft-key label; -1 means no label is drawn.
	 */
	private static int leftSoftKey = -1;

	private static int rightSoftKey = -1;

	/**
	 * Font handle from selectFont, used for soft-key labels and for getContentHeight.
	 */
	private static int fontIndex;

	public static boolean softKeysHidden;

	public static boolean mirrorKeys;

	/**
	 * Up to eight nested saved clips, each {left, top, right, bottom}; clipStackTop -1 means empty
	 * and is reset at the start of every frame.
	 */
	private static final int[][] clipStack = new int[8][4];
	private static int clipStackTop = -1;

	public static long frameTime;

	private static long fpsWindowStart;

	private static long lastTickMillis;
	/**
	 * The FPS text is recomputed once every 16 painted frames.
	 */
	private static int fpsCountdown = 16;

	private static String fpsText;
	private static StringBuffer fpsBuilder;

	private static String toastText;
	/**
	 * Number of frames the toast still shows; showToast sets it to 30.
	 */
	private static int toastTimer;

	/**
	 * One bit per slot of data table 61, toggled through the key sequence below; bit 3 turns on
	 * the FPS overlay.
	 */
	private static int featureFlags;
	/**
	 * Mapped key bits that must arrive in this order. In portrait, mapKeyCode yields them for key
	 * codes 35, 50, 48 and 48.
	 */
	private static final int[] cheatCode = { 65536, 128, 32, 32 };
	private static int cheatIndex;

	private static long now;
	private static long lastFrameStart;
	private static long sleepMillis;

	/**
	 * Starts true, so handleKey spawns a thread only after stop has cleared it.
	 */
	public static volatile boolean threadRunning = true;

	/**
	 * resume acts only while this is false and then sets it; stop clears it again.
	 */
	public static volatile boolean paused;

	/**
	 * Number of live run loops, changed under the instance lock; run refuses to start a second
	 * loop.
	 */
	public static volatile int threadCount;

	private static GameRenderer instance;

	private static Random random;

	static {
		new StringBuffer().append(" ").append(String.valueOf('(')).append(
				String.valueOf(' ')).append(String.valueOf(')')).toString();
		new StringBuffer().append(" ").append(String.valueOf('(')).append(
				String.valueOf(' ')).append(String.valueOf(')')).toString();
		// Proportional face in MIDP Font constants: plain small, bold medium and bold large.
		fonts = new Font[3];
		fonts[0] = Font.getFont(64, 0, 8);
		fonts[1] = Font.getFont(64, 1, 0);
		fonts[2] = Font.getFont(64, 1, 16);
	}

	public GameRenderer() {
		instance = this;
	}

	public static final void setSize(int w, int h) {
		// The first real change is applied because sizeLatched is still false inside applySize;
		// setting it afterwards freezes the size.
		if (w != screenWidth || h != screenHeight) {
			applySize(w, h);
			sizeLatched = true;
		}
	}

	public static final void applySize(int w, int h) {
		if (!sizeLatched) {
			ensureBackBuffer(w, h);

			// Computed before screenWidth and screenHeight change, so a resize and an orientation
			// change made together stay consistent.
			drawFlags = (orientation == 1) ? 3 : 0;

			screenWidth = w;
			screenHeight = h;

			// GameLoop is told about the resize only after it has started; earlier sizes are
			// simply picked up when it starts.
			if (GameLoop.isStarted()) {
				GameLoop.onScreenResized();
				Config.resetViewport();
			}
		}
	}

	private static final void ensureBackBuffer(int w, int h) {
		// The existing image is reused when its size already matches, so repeated calls with the
		// same size allocate nothing.
		if (offscreenImage == null || offscreenImage.getWidth() != w
				|| offscreenImage.getHeight() != h) {
			offscreenImage = Image.createImage(w, h);

			offscreenGraphics = offscreenImage.getGraphics();
		}
	}

	public static final void setOrientation(int mode) {
		orientation = mode;

		int w;
		int h;
		// In orientation 1 the logical screen is the canvas turned on its side; for example, a
		// 240x320 canvas gives a 320x240 screen.
		if (orientation == 0) {
			w = canvas.getWidth();
			h = canvas.getHeight();
		} else {
			w = canvas.getHeight();
			h = canvas.getWidth();
		}
		applySize(w, h);
	}

	public static final void initCanvas(MIDlet app) {
		// Must run before any method that reads canvas, such as setOrientation, key mapping or
		// updateFrameTime.
		canvas = new GameCanvas();

		graphics = ((GameCanvas) canvas).getCanvasGraphics();

		Display.getDisplay(app).setCurrent(canvas);
	}

	public static final void initialize() {
		FontRenderer.init();

		// This is an encoded custom-font handle when FontRenderer is ready, otherwise system font
		// 0.
		fontIndex =

		selectFont(0, -1, false);
	}

	// Latch the buffered key bitmask into the active one read by the
	// isKeyHeld/consumeKey queries, then drop the released keys from the buffer.
	private static final void latchKeys() {
		// keyBits is copied before the queued bits are removed, so a key pressed and queued within
		// one tick still shows in keyState for that tick.
		keyState = keyBits;
		keyBits &= ~pendingKeys;

		pendingKeys = 0;
	}

	// Clear the event flags and all key bitmasks.
	public static final void clearKeys() {
		eventFlags = 0;

		pendingKeys = keyBits = keyState = 0;
	}

	// Return and clear the accumulated game-event bit-field.
	public static final int takeEventFlags() {
		int flags = eventFlags;

		eventFlags = 0;

		return flags;
	}

	public static final int getContentHeight() {
		// Reserves a soft-key strip of one font height plus 2 pixels; with a 320-pixel screen and
		// a 16-pixel font, the result is 302.
		return screenHeight - (2 + getFontHeight(fontIndex));
	}

	private static void paint(Graphics g) {
		// Painting is skipped while the loop is stopped. g is stored so repaint can reuse it
		// later.
		if (!threadRunning) {
			return;
		}

		graphics = g;
		backBuffer = offscreenGraphics;

		synchronized (g) {
			flushFrame();
		}
	}

	private static void flushFrame() {
		// Each frame starts with an empty clip stack, a full-screen clip and no translation,
		// whatever GameLoop left behind in the last frame.
		clipStackTop = -1;

		backBuffer.setClip(0, 0, screenWidth, screenHeight);
		backBuffer.translate(-backBuffer.getTranslateX(),
				-backBuffer.getTranslateY());
		try {
			GameLoop.paint(backBuffer);
		} catch (Throwable _ex) {
		}
		if (!softKeysHidden) {
			drawSoftKeys();
		}
		long currentTimeMillis = System.currentTimeMillis();
		if (isFeatureEnabled(3)) {
			if (--fpsCountdown == 0) {
				fpsCountdown = 16;
				// i is the milliseconds spent on the last 16 frames and j the milliseconds per
				// frame. If j is 0, the old text stays.
				int i = (int) (currentTimeMillis - fpsWindowStart);
				fpsWindowStart = currentTimeMillis;

				int j;

				if ((j = i >> 4) > 0) {
					// This is frames per second in 1/1024 units plus 512. For 16 frames in 800 ms:
					// j=50, i=20480+512=20992, k=20, frac=(10*512)>>10=5, giving "20.5".
					i = 1024000 / j + 512;

					int k = i >> 10;
					int frac = 10 * (i - (k << 10)) >> 10;

					if (fpsBuilder == null) {
						fpsBuilder = new StringBuffer();
					}

					fpsBuilder.setLength(0);
					fpsBuilder.append(k);
					fpsBuilder.append('.');
					fpsBuilder.append(frac);

					fpsText = fpsBuilder.toString();
				}
			}

			if (fpsText != null) {
				backBuffer.setColor(0xff000000);
				backBuffer.fillRect(0, 18, GameRenderer.getStringWidth(fpsText, 0) + 4,
						GameRenderer.getFontHeight(0) + 6);

				// Anchor 20 is TOP|LEFT in MIDP Graphics constants; the text sits 2 pixels inside
				// the box drawn from y 18.
				drawText(backBuffer, 0, -1, fpsText, 2, 20, 20);
			}
		}

		updateFrameTime(currentTimeMillis);

		if (toastTimer > 0) {
			backBuffer.setColor(0xff000000);
			backBuffer.fillRect(0, (screenHeight >> 1) - 2, screenWidth,
					GameRenderer.getFontHeight(0) + 4);

			// Anchor 17 is HCENTER|TOP, which centres the toast on the black band drawn across
			// mid-screen.
			drawText(backBuffer, 0, -1, toastText, screenWidth >> 1,
					screenHeight >> 1, 17);

			--toastTimer;
		}
		++frameCount;

		// Drawing is done only to the back buffer; this is the one point where the finished frame
		// reaches the real graphics.
		LayerRenderer.drawFrame(graphics, offscreenImage, drawFlags);
	}

	public static final void refreshFrameTime() {
		updateFrameTime(System.currentTimeMillis());
	}

	private static final void updateFrameTime(long nowMs) {
		// While the canvas is hidden, lastTickMillis is not updated either, so the first gap after
		// the canvas reappears is usually large and gets dropped.
		if (canvas.isShown()) {
			long delta = Math.abs(nowMs - lastTickMillis);
			// Gaps of 672 ms or more, such as stalls or clock jumps, are discarded, so elapsedTime
			// grows by at most 671 ms per call.
			if (delta < 672L) {
				elapsedTime += delta;
			}

			lastTickMillis = nowMs;
		}
	}

	// Render the soft-key labels using the sprite if one is defined,
	// otherwise fall back to a text label.
	private static void drawSoftKeys() {
		int bitmap;

		if (leftSoftKey != -1) {
			// Column 2 of the menu row is a sprite id; a negative value means the label text comes
			// from column 0 through DataTable.
			bitmap = menuData[leftSoftKey][2];

			int x = (getWidth2() >> 1);
			int y = (screenHeight - 1) + 0;
			// Anchor 33 is HCENTER|BOTTOM; in orientation 1 this becomes 36, LEFT|BOTTOM, at x 3.
			int anchor = 33;

			if (orientation == 1) {
				x = 3;
				y = (screenHeight - 1) + 0;
				anchor = 36;
			}

			if (bitmap < 0) {
				int labelId = DataTable.readValue(menuData[leftSoftKey], 0);
				drawText(backBuffer, fontIndex, -1, DataTable.getString(labelId), x, y,
						anchor);
			} else {
				drawBufferedSprite(bitmap, x, y, true, anchor);
			}
		}

		if (rightSoftKey != -1) {
			bitmap = menuData[rightSoftKey][2];

			int x = (screenWidth - 3);
			int y = (screenHeight - 1) + 0;
			// Anchor 40 is RIGHT|BOTTOM, 3 pixels from the right edge; in orientation 1 the label
			// moves to the left edge at mid-height with TOP|LEFT.
			int anchor = 40;

			if (orientation == 1) {
				x = 3;
				y = (screenHeight >> 1);
				anchor = 20;
			}

			if (bitmap < 0) {
				int labelId = DataTable.readValue(menuData[rightSoftKey], 0);
				drawText(backBuffer, fontIndex, -1, DataTable.getString(labelId), x, y,
						anchor);
			} else {
				drawBufferedSprite(bitmap, x, y, true, anchor);
			}
		}
	}

	public static final boolean isFeatureEnabled(int index) {
		if ((featureFlags & 1 << index) != 0) {
			return true;
		}

		return false;
	}

	public static final boolean hasFeatureMask(int mask) {
		if ((featureFlags & mask) != 0) {
			return true;
		}

		return false;
	}

	private static void showToast(String text) {
		toastText = text;
		toastTimer = 30;

		// The toast is painted right away from the caller's thread instead of waiting for the next
		// tick.
		repaint();

		Thread.yield();
	}

	public static final long getElapsedTime() {
		return elapsedTime;
	}

	private static void tick() {
		pollInput();

		repaint();

		now = System.currentTimeMillis();

		frameTime = Math.abs(now - lastFrameStart);

		// The frame budget is 74 ms in state 2 and 42 ms otherwise, with at least 2 ms of sleep. A
		// 30 ms frame in state 1 sleeps 12 ms.
		sleepMillis = Math.max(2L, (GameLoop.getState() == 2 ? 74L : 42L) - frameTime);

		sleep(sleepMillis);

		// Taken after the sleep, so the next frameTime covers only input, update and paint.
		lastFrameStart = System.currentTimeMillis();
	}

	// Drain the queued key input, then let the game logic react to it.
	private static void pollInput() {
		// A failing update is swallowed so the loop keeps ticking.
		try {

			latchKeys();

			GameLoop.update();
		} catch (Throwable _ex) {
		}
	}

	public static final void repaint() {
		paint(graphics);

		LayerRenderer.flushCanvas(canvas);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException _ex) {
		}
	}

	private static final void startThread() {

		// Called on every activation, even when a loop is already running.
		GameLoop.onActivate();

		if (!threadRunning) {
			// If an old loop is still winding down, this waits once for the notify that run sends
			// as it exits, so two loops never overlap.
			synchronized (instance) {
				if (threadCount > 0) {
					try {
						instance.wait();
					} catch (InterruptedException _ex) {
					}
				}
				threadRunning = true;
			}

			Thread thread = new Thread(instance);

			thread.start();
		}
	}

	public static final void handleKey(int keyCode) {
		if (!threadRunning) {
			startThread();
		}

		int mapped = 0;

		// In state 2 both -5 and -13 act as bit 16. Codes -5, 0, -7 and -11 are never passed
		// through mapKey here; they feed the soft-key events below.
		if (GameLoop.getState() == 2
				&& (keyCode == -5 || keyCode == -13)) {
			mapped = 16;
		}

		if (mapped == 0 && keyCode != -5 && keyCode != 0 && keyCode != -7
				&& keyCode != -11) {
			mapped = mapKey(keyCode);
		}

		if (GameLoop.getState() != 0) {
			// After the whole sequence has matched, the next mapped key selects the table-61 slot
			// whose column 0 (low 16 bits) equals it. For example, 65536,128,32,32 followed by a
			// slot's value toggles that slot; the index then restarts and is compared again.
			if (cheatIndex == cheatCode.length) {
				for (int slot = 0; slot < 8; ++slot) {
					if (mapped == (DataTable.getValue(61, slot, 0) & 65535)) {
						toggleFeature(slot);
						break;
					}
				}

				cheatIndex = 0;
			}

			cheatIndex = cheatCode[cheatIndex] == mapped ? (cheatIndex + 1) : 0;
		}

		// Mapped keys become held bits and skip the event logic, so only unmapped codes raise
		// soft-key events.
		if (mapped != 0) {
			keyBits |= mapped;

			return;
		}

		if (isLandscape()) {
			if (keyCode == -13) {
				keyCode = -5;
			}

			if (keyCode == -14) {
				keyCode = -7;
			}
		}

		// Without mirrorKeys, -5 raises 131072 and -7 raises 262144; with mirrorKeys the two swap.
		// 131072 is limited to once per frame.
		if ((keyCode != -5 || mirrorKeys)
				&& (keyCode != -7 || !mirrorKeys)) {
			if ((keyCode == -5 && mirrorKeys)
					|| (keyCode == -7 && !mirrorKeys)) {

				eventFlags |= 262144;
			}
		} else {
			if (frameCount - lastEventFrame > 0) {
				eventFlags |= 131072;

				lastEventFrame = frameCount;
			}
		}

		// Without mirrorKeys, -6 raises 0x200000 and 0 raises 0x400000; with mirrorKeys they swap.
		// This shares lastEventFrame with 131072, so only one of the two limited events fires per
		// frame.
		if ((keyCode != -6 || mirrorKeys)
				&& (keyCode != 0 || !mirrorKeys)) {
			if ((keyCode == -6 && mirrorKeys)
					|| (keyCode == 0 && !mirrorKeys)) {

				eventFlags |= 0x400000;
			}
		} else {
			if (frameCount - lastEventFrame > 0) {
				eventFlags |= 0x200000;

				lastEventFrame = frameCount;
			}
		}
	}

	private static void setSpecialEvent() {
		eventFlags |= 524288;
	}

	public static final boolean isLandscape() {
		if (orientation == 1) {
			return true;
		}

		return false;
	}

	private static void toggleFeature(int index) {
		int msgId = -1;

		int bit = 1 << index;

		// Turning a slot off always clears its bit and chooses message 135.
		if ((featureFlags & bit) != 0) {
			featureFlags &= ~bit;

			msgId = 135;
		} else {
			// If column 2 is non-zero, only that action runs; the bit stays clear and msgId stays
			// -1, so no toast appears.
			int init = DataTable.getValue(61, index, 2);
			if (init != 0) {
				GameLoop.runFeatureAction(init, index);
			} else {
				int enableAction = DataTable.getValue(61, index, 3);
				if (enableAction != 0) {
					GameLoop.runFeatureAction(enableAction, index);
				}

				featureFlags |= bit;

				msgId = 134;
			}
		}

		int titleId = DataTable.getValue(61, index, 1);
		// The toast reads the slot title, a space, and the on or off message; it is skipped when
		// the title id is -1.
		if (titleId != -1 && msgId != -1) {
			showToast(new StringBuffer().append(DataTable.getString(titleId)).append(" ").append(
					DataTable.getString(msgId)).toString());

			GameLoop.onFeatureToggled();
		}
	}

	public static final void addPendingKeys(int keyCode) {
		// This mirrors handleKey's state-2 handling, so the same bit 16 that was pressed is the
		// one queued for removal.
		if (GameLoop.getState() == 2) {
			if (keyCode == -5) {
				pendingKeys |= 16;
			} else if (keyCode == -13) {
				pendingKeys |= 16;
			} else {
				pendingKeys |= mapKey(keyCode);
			}
		} else {
			pendingKeys |= mapKey(keyCode);
		}

		// -11 raises event bit 524288 through setSpecialEvent.
		if (keyCode == -11) {
			setSpecialEvent();
		}
	}

	public static final boolean isKeyHeld(int keyMask) {
		if ((keyState & keyMask) != 0) {
			return true;
		}

		return false;
	}

	// Check whether the key is held; if it is, consume it by clearing its bits
	// from the buffered key mask.
	public static final boolean consumeKey(int keyMask) {
		if (isKeyHeld(keyMask)) {
			// Only keyBits is cleared. keyState keeps the bit, so isKeyHeld stays true for the
			// rest of this tick, and the key comes back only on the next handleKey.
			keyBits &= ~keyMask;

			return true;
		}

		return false;
	}

	public static final boolean consumeSelect() {
		if (isSelectHeld()) {
			// Each consume method clears exactly the bits its matching is*Held method tests. Here
			// that is bit 1 (game action 1) and bit 128 (key code 50 in portrait).
			keyBits &= ~129;

			return true;
		}

		return false;
	}

	public static final boolean consumeSoftRight() {
		if (isSoftRightHeld()) {
			keyBits &= ~8196;

			return true;
		}

		return false;
	}

	public static final boolean consumeDirection() {
		if (isDirectionHeld()) {
			keyBits &= ~520;

			return true;
		}

		return false;
	}

	public static final boolean consumeSoftLeft() {
		if (isSoftLeftHeld()) {
			keyBits &= ~2050;

			return true;
		}

		return false;
	}

	public static final boolean consumeNavigation() {
		if (isNavHeld()) {
			keyBits &= ~1040;

			return true;
		}

		return false;
	}

	private static boolean isSelectHeld() {
		if ((0x81 & keyState) != 0) {
			return true;
		}

		return false;
	}

	private static boolean isSoftRightHeld() {
		if ((0x2004 & keyState) != 0) {
			return true;
		}

		return false;
	}

	public static final boolean isDirectionHeld() {
		if ((0x208 & keyState) != 0) {
			return true;
		}

		return false;
	}

	private static boolean isNavHeld() {
		if ((0x410 & keyState) != 0) {
			return true;
		}

		return false;
	}

	public static final boolean isSoftLeftHeld() {
		if ((0x802 & keyState) != 0) {
			return true;
		}

		return false;
	}

	private static final int mapKeyCode(int keyCode) {
		if (orientation == 1) {
			// Data table 1 is loaded on first use. If there are no resources, nothing is mapped in
			// orientation 1.
			if (!DataTable.isLoaded(1)) {
				if (DataTable.getResourceCount() > 0) {
					DataTable.load(1);
				} else {
					return 0;
				}
			}

			// Looks up the row whose column 0 equals the key code and returns column 1. If that
			// gives -1, the code falls back to a game-action lookup in the same table.
			int mapped = DataTable.getValue(1, DataTable.findRow(1, 0, keyCode), 1);

			if (mapped != -1) {
				return mapped;
			}

			return mapGameActionTable(keyCode, 1, 0, 1);
		}
		// In portrait, the digit, star and pound codes each map to a single bit from 32 to 65536.
		switch (keyCode) {
		case 35:
			return 65536;
		case 42:
			return 32768;
		case 48:
			return 32;
		case 49:
			return 64;
		case 50:
			return 128;
		case 51:
			return 256;
		case 52:
			return 512;
		case 53:
			return 1024;
		case 54:
			return 2048;
		case 55:
			return 4096;
		case 56:
			return 8192;
		case 57:
			return 16384;
		}
		return 0;
	}

	private static final int mapGameAction(int keyCode) {
		int action = 0;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (Exception _ex) {
		}

		// In MIDP terms, UP becomes bit 1, RIGHT 2, DOWN 4, LEFT 8 and FIRE 16. Any failure from
		// getGameAction leaves action 0, which maps to no bit.
		switch (action) {
		case 1:
			return 1;
		case 6:
			return 4;
		case 5:
			return 2;
		case 2:
			return 8;
		case 8:
			return 16;
		}
		return 0;
	}

	private static final int mapGameActionTable(int keyCode, int tableIndex,
			int keyColumn, int column) {
		int action = 0;

		try {
			action = canvas.getGameAction(keyCode);
		} catch (Exception _ex) {
		}

		int actionKey = 0;
		// Each of the five game actions picks a fixed key to search for in keyColumn; other
		// actions return 0 without a lookup.
		switch (action) {
		case 1 : actionKey = 232644061; break;
		case 2 : actionKey = 178956970; break;
		case 5 : actionKey = 214748364; break;
		case 6 : actionKey = 196852667; break;
		case 8 : actionKey = 250539758; break;
		default: break;
		}

		if (actionKey != 0) {
			int result = DataTable.getValue(tableIndex, DataTable.findRow(tableIndex, keyColumn, actionKey), column);

			if (result != -1) {
				return result;
			}
		}

		return 0;
	}

	private static final int mapKey(int keyCode) {
		int mapped = mapKeyCode(keyCode);
		if (mapped != 0) {
			return mapped;
		}

		// -5 and -7 never fall back to game actions. Orientation 1 also skips this fallback
		// because mapKeyCode already tried its table.
		if (keyCode != -5 && keyCode != -7) {
			if (orientation == 1) {
				return 0;
			}

			return mapGameAction(keyCode);
		}
		return 0;
	}

	public static final void stop() {
		try {
			synchronized (instance) {
				// Clearing this under the lock lets run finish its current tick and exit, and
				// makes startThread wait for it.
				threadRunning = false;
			}

			GameLoop.onInterrupt();
		} catch (Exception _ex) {
		}

		// Cleared so that the next resume acts again.
		paused = false;
	}

	public static final void resume() {
		// Only the first resume after a stop restarts the thread; later calls do nothing until
		// stop runs again.
		if (!paused) {
			paused = true;
			try {
				GameLoop.onInterrupt();
				startThread();
			} catch (Exception _ex) {
			}
		}
	}

	public final void run() {
		synchronized (instance) {
			// A second thread started while a loop is live returns at once.
			if (threadCount > 0) {
				return;
			}
			++threadCount;
		}

		active = true;

		long startTime = System.currentTimeMillis();
		lastTickMillis = startTime;

		lastFrameStart = startTime;
		elapsedTime = startTime;
		while (active && threadRunning) {
			tick();
		}
		// A loop that ended with active false destroys the MIDlet. Otherwise it releases its slot
		// and wakes a waiting startThread.
		if (!active) {
			GameMidlet.instance.notifyDestroyed();
		}
		if (active) {
			synchronized (instance) {
				--threadCount;
				instance.notify();
			}
			return;
		}
	}

	private static final int stripSign(int v) {
		// Clears bit 31, turning a selectFont handle back into a custom font index; 0x80000002
		// becomes 2.
		return v & 2147483647;
	}

	public static final int getFontHeight(int encodedFont) {
		if (encodedFont < 0) {
			return FontRenderer.getCellHeight(stripSign(encodedFont));
		} else {
			return fonts[encodedFont].getHeight();
		}
	}

	// Width of a substring in the given font. Negative (encoded) font handles
	// are measured by the custom font renderer, others by the system font.
	public static final int getSubstringWidth(String s, int offset, int length,
			int encodedFont) {
		if (encodedFont < 0) {
			return FontRenderer.stringWidthRange(stripSign(encodedFont), s, offset, length);
		}
		return fonts[encodedFont].substringWidth(s, offset, length);
	}

	public static final int getCharWidth(char ch, int encodedFont) {
		if (encodedFont < 0) {
			return FontRenderer.charWidth(stripSign(encodedFont), ch);
		} else {
			return fonts[encodedFont].charWidth(ch);
		}
	}

	public static final int getStringWidth(String s, int encodedFont) {
		if (encodedFont < 0) {
			return FontRenderer.stringWidth(stripSign(encodedFont), s);
		}
		return fonts[encodedFont].stringWidth(s);
	}



	public static final int getMessageWidth(int messageId, int encodedFont) {
		return getStringWidth(DataTable.getString(messageId), encodedFont);
	}

	public static final void setSoftKeys(int left, int right) {
		// The handles swap when exactly one of mirrorKeys and landscape is true. In landscape
		// without mirroring, the left argument is drawn in the right-hand slot.
		boolean swap = mirrorKeys;
		if (isLandscape()) {
			swap = !swap;
		}

		leftSoftKey = swap ? right : left;
		rightSoftKey = swap ? left : right;
	}

	public static final void fillClip(int color) {
		backBuffer.setColor(color);
		// Fills only the current clip, not the whole screen.
		backBuffer.fillRect(backBuffer.getClipX(), backBuffer.getClipY(),
				backBuffer.getClipWidth(), backBuffer.getClipHeight());
	}

	public static final void drawSpriteAt(int spriteId, int x, int y) {
		drawSpriteAnchored(spriteId, x, y, 20);
	}

	public static final void drawSpriteAnchored(int spriteId, int x, int y,
			int anchor) {
		drawSpriteOn(backBuffer, spriteId, x, y, true, anchor);
	}

	private static void drawBufferedSprite(int spriteId, int x, int y, boolean processAlpha,
			int anchor) {
		drawSpriteOn(backBuffer, spriteId, x, y, processAlpha, anchor);
	}

	private static void drawSpriteOn(Graphics g, int spriteId, int x, int y,
			boolean processAlpha, int anchor) {
		int kind;
		int width;
		// Type 1 draws an image and type 4 draws raw ARGB ints whose width is the column count.
		// Any other type draws nothing.
		if ((kind = DataTable.getType(spriteId)) == 1) {
			g.drawImage(DataTable.getImage(spriteId), x, y,
					anchor);
		} else if (kind == 4) {
			width = DataTable.getColumnCount(spriteId);

			LayerRenderer.drawPixels(g, DataTable.getInts(spriteId), x, y,
					width, DataTable.getRowCount(spriteId), width, processAlpha, anchor);
		} else {
			if (kind == 5) {
				return;
			}
		}
	}

	// Draw text on the given graphics. Negative (encoded) font handles render
	// through the custom font renderer; others use a system font.
	public static final void drawText(Graphics g, int encodedFont, int color,
			String text, int x, int y, int anchor) {
		if (encodedFont < 0) {
			FontRenderer.drawString(g, stripSign(encodedFont), color, text, x, y, anchor);
		} else {
			g.setFont(getFont(encodedFont));
			g.setColor(color);

			g.drawString(text, x + 0, y + 0, anchor);
		}
	}

	public static final void drawRegion(int regionIndex, int alignX, int alignY,
			int row) {
		drawRegionOn(backBuffer, regionIndex, alignX, alignY, row);
	}

	private static void drawRegionOn(Graphics g, int regionIndex, int alignX,
			int alignY, int row) {
		// A table-44 row gives the sprite (column 0), the x and y offsets (columns 2 and 3), and
		// the height of one frame row (column 4).
		int spriteId = DataTable.getValue(44, regionIndex, 0);

		int offsetX = DataTable.getValue(44, regionIndex, 2);
		int offsetY = DataTable.getValue(44, regionIndex, 3);
		int rowHeight = DataTable.getValue(44, regionIndex, 4);

		int spriteWidth = DataTable.getColumnCount(spriteId);

		int drawX = alignX - offsetX;
		int drawY = alignY - offsetY;

		// For graphics other than the back buffer, the same clip stack is used with explicit g.
		// Both paths restore the clip afterwards.
		if (g != backBuffer) {
			pushClipOn(g);
			if (intersectClip(g, drawX, drawY, spriteWidth, rowHeight)) {
				drawSpriteOn(g, spriteId, drawX, drawY - row * rowHeight, true, 20);
			}
			popClipOn(g);

			return;
		}

		pushClip();
		if (clipIntersects(drawX, drawY, spriteWidth, rowHeight)) {
			// The sprite is moved up by row*rowHeight while the clip shows one row. With rowHeight
			// 16 and row 2, sprite pixels 32 to 47 appear at drawY.
			drawSpriteAnchored(spriteId, drawX, drawY - row * rowHeight, 20);
		}
		popClip();
	}

	// Width of one grid row of a sprite region.
	public static final int getSpriteWidth(int regionIndex) {
		return DataTable.getColumnCount(DataTable.getValue(44, regionIndex, 0));
	}

	// Height of one grid row of a sprite region.
	public static final int getSpriteHeight(int regionIndex) {
		return DataTable.getValue(44, regionIndex, 4);
	}

	private static final int sqrtBits(int value) {
		// Bit-by-bit integer square root. The result is floor(sqrt(value)), rounded up when the
		// remainder exceeds the root, then shifted left 5. If 1024 stands for 1.0, an input with
		// 10 fraction bits gives a root with 10 fraction bits.
		int result = 0;

		int input = value;

		int bit = 1 << 30;
		do {
			int trial = result + bit;
			result >>= 1;

			if (trial <= input) {
				input -= trial;
				result += bit;
			}

			bit >>= 2;
		} while (bit != 0);

		// A remainder larger than the root means value lies above root*root+root, which is nearer
		// (root+1) squared.
		if (result < input) {
			++result;
		}

		return result << 5;
	}

	public static final long sqrtBitsLong(long value) {
		// Same steps as sqrtBits in long arithmetic.
		long result = 0L;
		long input = value;

		long bit = 1L << 30;
		do {
			long trial = result + bit;
			result >>= 1L;

			if (trial <= input) {
				input -= trial;
				result += bit;
			}

			bit >>= 2L;
		} while (bit != 0L);

		if (result < input) {
			result += 1L;
		}

		return result << 5L;
	}

	public static final int fixedSqrt(int value) {
		return sqrtBits(value);
	}

	public static final int sinFixed(int angle) {
		// 1024 steps make one turn, and table 11 holds the first quarter, entries 0 to 256. Angle
		// 300 reads entry 212; angle 600 reads minus entry 88.
		int i = angle & 1023;
		int quarter = i & 1023;
		if (quarter <= 256) {
			return DataTable.getEntry(11, quarter);
		}
		if (quarter <= 512) {
			return DataTable.getEntry(11, 512 - quarter);
		}
		if (quarter <= 768) {
			return -DataTable.getEntry(11, quarter - 512);
		}
		return -DataTable.getEntry(11, 1024 - quarter);
	}

	public static final int cosFixed(int angle) {
		// Adding a quarter turn (256 steps) turns sine into cosine.
		return sinFixed(angle + 256);
	}

	public static final int randomRange(int min, int max) {
		int v;

		if (random == null) {
			random = new Random();
		}
		if (max == min) {
			return min;
		}
		// The result lies from min to max-1; min 5 and max 8 give 5 + v%3, that is 5 to 7.
		if ((v = random.nextInt()) < 0) {
			v = -v;
		}
		return (min) + (v % (max - min));
	}

	public static final int fixedDistance(int dx, int dy) {
		long lx = dx;
		long ly = dy;

		// The squared length is computed in long so that 1024-scaled inputs do not overflow.
		// dx=3072 and dy=4096 give 26214400>>10=25600, root 160, <<5 = 5120.
		return fixedSqrt((int) (lx * lx + ly * ly >> 10));
	}

	public static final int inverseDistance(int dx, int dy) {
		long lx = dx;
		long ly = dy;
		int sq;

		// A zero length returns 1 instead of dividing by zero.
		if ((sq = (int) (lx * lx + ly * ly >> 10)) == 0) {
			return 1;
		}

		int root;

		if ((root = fixedSqrt(sq)) > 0) {
			// Gives 1/length with 1024 standing for 1.0; for the 3072,4096 example, 1048576/5120 =
			// 204.
			return 1048576 / root;
		}

		// Reached only when fixedSqrt returns 0 or less, which sqrtBits does for a negative input,
		// such as when the int cast wraps to a negative value.
		return approxInverseDistance(dx, dy);
	}

	private static int approxInverseDistance(int dx, int dy) {
		int x = dx;

		int y = dy;

		if (x < 0) {
			x = -x;
		}

		int swap;

		if (y < 0) {
			y = -y;
		}

		if (x < y) {
			swap = x;
			x = y;
			y = swap;
		}

		// Approximates length*1024 as 1007*max + 441*min, less 40*max unless max is at least 16
		// times min. For x=4096 and y=3072 this gives 5315584, then 5191 after rounding, then
		// 1048576/5191 = 201.
		int length = x * 1007 + y * 441;

		if (x < y << 4) {
			length -= x * 40;
		}

		return 1048576 / (length + 512 >> 10);
	}

	public static final int bitCount(int value) {
		int n = value;

		// Parallel bit counting: pairs, then nibbles, then bytes are summed in place; 0xF0 gives
		// 4.
		n -= (n >>> 1) & 0x55555555;
		n = ((n >>> 2) & 0x33333333) + (n & 0x33333333);
		n = ((n >>> 4) + n) & 0x0f0f0f0f;
		n += n >>> 8;
		n += n >>> 16;

		return n & 0x3f;
	}

	public static final int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}

		if (value > max) {
			return max;
		}

		return value;
	}

	public static final int toMinutes(int milliseconds) {
		// 125430 ms splits into 2 minutes, 5 seconds and 43 hundredths using these three methods.
		return milliseconds / 60000;
	}

	public static final int toSeconds(int milliseconds) {
		return milliseconds % 60000 / 1000;
	}

	public static final int toHundredths(int milliseconds) {
		return milliseconds % 1000 / 10;
	}



	public static final int selectFont(int systemFont, int color,
			boolean forceSystem) {
		if (FontRenderer.isReady() && !forceSystem) {
			int index;

			index = FontRenderer.fontIndexFor(fonts[systemFont],
					color);

			// Custom-font handles carry bit 31, so they are negative, and every font helper tests
			// the sign to choose a renderer. Index 2 becomes 0x80000002.
			return index | 0x80000000;
		} else {
			
			return systemFont;
		}
	}

	private static final Font getFont(int index) {
		return fonts[index];
	}

	public static final int getOrientation() {
		return orientation;
	}

	public static final int getFrameCount() {
		return frameCount;
	}

	public static final int getWidth2() {
		return screenWidth;
	}

	public static final int getHeight2() {
		return screenHeight;
	}

	public static final void pushClip() {
		pushClipOn(backBuffer);
	}

	public static final void pushClipOn(Graphics g) {
		// Stores absolute bounds rather than width and height, which lets intersectClip compare
		// edges directly.
		int[] entry = clipStack[++clipStackTop];

		int clipX = g.getClipX();
		int clipY = g.getClipY();

		entry[0] = clipX;
		entry[2] = clipX + g.getClipWidth();

		entry[1] = clipY;
		entry[3] = clipY + g.getClipHeight();
	}

	public static final boolean clipIntersects(int x, int y, int w, int h) {
		return intersectClip(backBuffer, x, y, w, h);
	}

	public static final boolean intersectClip(Graphics g, int x, int y, int w,
			int h) {
		// Intersects with the saved top entry, not with g's current clip. A push must come first.
		int[] clip = clipStack[clipStackTop];

		int left = clip[0];
		int top = clip[1];
		int right = clip[2];
		int bottom = clip[3];

		int rx = x + w;
		int by = y + h;

		if (left < x) {
			left = x;
		}

		if (top < y) {
			top = y;
		}

		if (right > rx) {
			right = rx;
		}

		if (bottom > by) {
			bottom = by;
		}

		// An empty overlap leaves g's clip unchanged and returns false. A saved clip of 0,0 to
		// 240,320 with a rectangle at 230,10 sized 20x20 sets the clip to 230,10 sized 10x20.
		if (right > left && bottom > top) {
			g.setClip(left, top, right - left, bottom - top);

			return true;
		}

		return false;
	}

	public static final void popClip() {
		popClipOn(backBuffer);
	}

	public static final void popClipOn(Graphics g) {
		// Restores the saved clip and pops it, so every pushClipOn needs exactly one matching pop.
		setClipFromArray(g, clipStack[clipStackTop--]);
	}

	private static void setClipFromArray(Graphics g, int[] clip) {
		int cx = clip[0];
		int cy = clip[1];

		g.setClip(cx, cy, clip[2] - cx, clip[3] - cy);
	}
}
