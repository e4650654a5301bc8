/*
 * Drives the game's screens from a single state value: 0 before start, 5 while a menu is shown, 2
 * during the race and 3 while a loading text is shown. init must run first; it loads DataTable,
 * builds per-menu slot lists from tables 62 and 63, packs table 64's soft-key rows into
 * GameRenderer.menuData, opens the saved stores and hands over to Config. Each frame, update
 * either passes the race to Config or moves and activates menu slots from GameRenderer's input.
 * runCommand turns a slot's or soft key's kind and id into a state change, a stat toggle or a
 * Config command. Stats are one int array rewritten whole into a record store on each change; each
 * stage's best score and recording is one record in a second store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game, runs the menus, switches between them and the race, and keeps the saved
 * progress. Menus come from table 62 (title, accept and back soft-key rows), their slots from
 * table 63 (menu, label, kind, id, flags) and the soft keys from table 64 (label, sprite, kind,
 * id). Kinds below 9 are run here; the others are Config's commands.
 */
public final class GameLoop {

    /**
     * x offset of the menu while it slides in; 0 once it stands.
     */
    public static int leftMargin;
    /**
     * Set by onScreenResized from the font height plus 6; menu rows start 4 pixels below it.
     */
    public static int barHeight;

    /**
     * The soft key Config labels on the right in the race.
     */
    private static final int RACE_BACK_KEY = 14;
    /**
     * Each slot takes five consecutive ints in its menu's row of slots: label as added, label
     * shown, kind, id and flags.
     */
    private static final int SLOT_FIELDS = 5;
    /**
     * A menu holds at most this many slots; addSlot does not check the bound.
     */
    private static final int MAX_SLOTS = 64;
    private static int state;
    private static int menu;
    /**
     * True while a menu stands over a running race; paint then draws the race HUD beneath it.
     */
    private static boolean overRace;
    /**
     * Horizontal offset of a sliding menu, shrunk on each menu update.
     */
    private static int slide;
    private static int cursorY;
    /**
     * First slot drawn, moved by paintMenu so that the selected slot stays in view.
     */
    private static int firstRow;
    /**
     * Text id for the loading screen, or -1 for none.
     */
    private static int loadingText = -1;
    private static int[][] slots;
    private static int[] slotCounts;
    /**
     * Per-menu title text id; a negative value draws no title.
     */
    private static int[] titles;
    /**
     * Per-menu selected slot, kept across visits until resetSelection.
     */
    private static int[] selections;
    /**
     * Per-menu target of a Back command (kind 3).
     */
    private static int[] parents;
    /**
     * Sized before the stores open, so readStat answers 0 for every stat if opening fails.
     */
    private static int[] stats;
    private static RecordStore statStore;
    private static RecordStore bestStore;

    private GameLoop() {
    }

    public static final void init() {
        // Tables must be loaded before the menu arrays can be sized from table 62's row count.
        DataTable.load(0);
        GameRenderer.initialize();
        boolean firstRun = openStores();
        int menus = DataTable.getRowCount(62);
        slots = new int[menus][MAX_SLOTS * SLOT_FIELDS];
        slotCounts = new int[menus];
        titles = new int[menus];
        selections = new int[menus];
        parents = new int[menus];
        for (int m = 0; m < menus; m++) {
            // Column 0 of table 62 is the menu's title text.
            titles[m] = DataTable.getValue(62, m, 0);
        }
        for (int row = 0; row < DataTable.getRowCount(63); row++) {
            // Rows append in table order, so the order of table 63 is the order slots are shown
            // and stepped through.
            addSlot(DataTable.getValue(63, row, 0), DataTable.getValue(63, row, 1), DataTable.getValue(63, row, 2), DataTable.getValue(63, row, 3), DataTable.getValue(63, row, 4));
        }
        byte[][] keys = new byte[DataTable.getRowCount(64)][];
        for (int row = 0; row < keys.length; row++) {
            int label = DataTable.getValue(64, row, 0);
            // The label is split high byte first so 16-bit labels survive; kind at index 3 and id
            // at index 4 are what runSoftKey reads, each cut to a byte.
            keys[row] = new byte[] { (byte) (label >> 8), (byte) label, (byte) DataTable.getValue(64, row, 1), (byte) DataTable.getValue(64, row, 2), (byte) DataTable.getValue(64, row, 3) };
        }
        GameRenderer.menuData = keys;
        // Orientation is restored from stat 9, the value kind-6 commands flip.
        GameRenderer.setOrientation(readStat(9));
        onScreenResized();
        Config.initGame();
        // Settings are reset only when the stores were created just now.
        if (firstRun) {
            Config.resetSettings();
        }
    }

    public static final void start() {
        // The renderer thread is started before menu 0 is opened.
        new Thread(new GameRenderer()).start();
        setState(5, 0);
    }

    public static final void shutdown() {
        // Clearing threadRunning lets the renderer loop end; errors closing the stores are
        // dropped.
        GameRenderer.threadRunning = false;
        try {
            statStore.closeRecordStore();
            bestStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final boolean isStarted() {
        return state != 0;
    }

    public static final int getState() {
        return state;
    }

    public static final void onScreenResized() {
        // Bar height follows the font size, so it is recomputed whenever the screen size changes.
        barHeight = GameRenderer.getFontHeight(GameRenderer.selectFont(1, -1138688, false)) + 6;
    }

    /**
     * The phone took the screen away: a running race stops on its pause menu.
     */
    public static final void onInterrupt() {
        if (state == 2) {
            // Runs the same soft key that the back event triggers in update, so an interruption
            // acts as if the player had paused.
            runSoftKey(RACE_BACK_KEY);
        }
    }

    public static final void onActivate() {
        // Drops keys queued before activation so they do not act on the screen that returns.
        GameRenderer.clearKeys();
        GameRenderer.refreshFrameTime();
    }

    public static final void onFeatureToggled() {
        // Refreshes only while the race is showing, alone or behind a menu.
        if (state == 2 || overRace) {
            Config.refresh(true);
        }
    }

    public static final void runFeatureAction(int action, int index) {
        runCommand(action, index);
    }

    /**
     * 63 the race starts, 64 the run ends, 65 the rider falls off: the phone buzzes, longest for a
     * fall.
     */
    public static final void vibrate(int event) {
        // 300 ms for a fall, 100 ms for any other event.
        Display.getDisplay(GameMidlet.instance).vibrate(event == 65 ? 300 : 100);
    }

    /**
     * 0 while a menu stands over the race, which then shows through.
     */
    public static final int isMenuOpaque() {
        return overRace ? 0 : 1;
    }

    // ---------------------------------------------------------------- states

    /**
     * 5 opens menu param, 6 and 7 slide forward and back to it, 8 loads the chosen stage and starts
     * the race.
     */
    public static final void setState(int newState, int param) {
        // State 8 is never stored: it closes the menus and loads the stage.
        if (newState == 8) {
            closeMenu(8);
            return;
        }
        // from is the menu being left, or -1 when coming from the race or loading screen.
        int from = state == 5 ? menu : -1;
        // Going back (7) must keep the parent: from menu 0, setState(6, 3) sets parents[3] to 0,
        // and Back then calls setState(7, 0), which must leave parents[0] as it was, or menu 0
        // would point back to 3.
        if (newState != 7 && from >= 0 && from != param) {
            parents[param] = from;
        }
        overRace = false;
        // A forward slide starts one screen width to the right, a back slide one to the left;
        // state 5 starts in place.
        slide = newState == 6 ? GameRenderer.getWidth2() : newState == 7 ? -GameRenderer.getWidth2() : 0;
        showMenu(param, from);
    }

    private static void showMenu(int m, int from) {
        state = 5;
        menu = m;
        // A newly shown menu starts scrolled to its top; settleSelection runs after
        // Config.onMenuOpen so it sees the slots as they stand once the menu is open.
        firstRow = 0;
        Config.onMenuOpen(m, from);
        settleSelection(m);
    }

    /**
     * Opens a menu over the race (pause, results).
     */
    public static final void openMenu(int m, boolean slideIn) {
        slide = slideIn ? GameRenderer.getWidth2() : 0;
        overRace = true;
        // Passes 2, the race state, as the screen being left.
        showMenu(m, 2);
    }

    /**
     * Leaves the menus: 8 loads the chosen stage and starts its race.
     */
    public static final void closeMenu(int newState) {
        // Any value other than 8 only ends the over-race menu.
        overRace = false;
        if (newState == 8) {
            Config.loadStage(true);
        }
    }

    public static final void showLoading(int text) {
        loadingText = text;
        // State 3 makes paint fill the screen black and centre this text; a repaint is asked for
        // at once.
        state = 3;
        GameRenderer.repaint();
    }

    public static final void enterRace() {
        loadingText = -1;
        state = 2;
        GameRenderer.clearKeys();
    }

    private static void runCommand(int kind, int id) {
        // Kinds: 1 resumes the race, 2 toggles stat id, 3 goes back to the parent, 4 clears
        // GameRenderer.active, 5 resets settings, 6 flips orientation, 7 opens menu id over the
        // race; any other kind goes to Config.
        switch (kind) {
            case 1:
                overRace = false;
                state = 2;
                GameRenderer.clearKeys();
                Config.refresh(true);
                break;
            case 2:
                // Any nonzero stat becomes 0 and 0 becomes 1.
                writeStat(id, readStat(id) == 0 ? 1 : 0);
                break;
            case 3:
                setState(7, parents[menu]);
                break;
            case 4:
                GameRenderer.active = false;
                break;
            case 5:
                Config.resetSettings();
                break;
            case 6:
                // 1 - orientation flips 0 and 1; the value is read back so the stored value is the
                // one applied.
                writeStat(9, 1 - GameRenderer.getOrientation());
                GameRenderer.setOrientation(readStat(9));
                break;
            case 7:
                openMenu(id, false);
                break;
            default:
                Config.handleCommand(kind, id);
        }
    }

    // ---------------------------------------------------------------- frame

    public static final void update() {
        if (state == 2) {
            // Bit 262144 is the same event that triggers a menu's back soft key; in the race it
            // runs the race's back key and skips this frame's Config update.
            if ((GameRenderer.takeEventFlags() & 262144) != 0) {
                runSoftKey(RACE_BACK_KEY);
                return;
            }
            Config.update();
        } else if (state == 5) {
            updateMenu();
        }
    }

    private static void runSoftKey(int row) {
        if (row >= 0) {
            byte[] key = GameRenderer.menuData[row];
            runCommand(key[3], key[4]);
        }
    }

    private static void updateMenu() {
        // Multiplies by 400/1024 each update, so a slide of 240 goes 93, 36, 14, 5, 1, 0.
        slide = slide * 400 >> 10;
        // Events are taken once per update, so bits not handled here are lost.
        int events = GameRenderer.takeEventFlags();
        int count = slotCounts[menu];
        // One input is handled per update, in this order: consumeSelect steps the selection back,
        // consumeSoftRight steps it forward, then side-page scrolling, then activation, then the
        // back soft key.
        if (GameRenderer.consumeSelect()) {
            moveSelection(menu, -1);
        } else if (GameRenderer.consumeSoftRight()) {
            moveSelection(menu, 1);
        } else if (GameRenderer.consumeDirection()) {
            if (Config.hasSidePage(menu)) {
                Config.scrollMenu(menu, -1);
            }
        } else if (GameRenderer.consumeSoftLeft()) {
            if (Config.hasSidePage(menu)) {
                Config.scrollMenu(menu, 1);
            }
        } else if (GameRenderer.consumeNavigation() || (events & (131072 | 0x200000)) != 0) {
            int slot = selections[menu];
            if (slot < count && getSlotKind(menu, slot) != 0 && isSlotUnlocked(menu, slot)) {
                runCommand(getSlotKind(menu, slot), getSlotId(menu, slot));
            }
        } else if ((events & 262144) != 0 && Config.isActionable(menu)) {
            // Column 2 of table 62 is the soft-key row the back event runs, and only when Config
            // says the menu can be acted on.
            runSoftKey(DataTable.getValue(62, menu, 2));
        }
    }

    private static void moveSelection(int m, int step) {
        int count = slotCounts[m];
        int slot = selections[m];
        for (int i = 0; i < count; i++) {
            // Adding count keeps the index non-negative when stepping back: from slot 0 in four
            // slots, (0 - 1 + 4) % 4 gives 3.
            slot = (slot + step + count) % count;
            // Slots of kind 0 are text rows and are skipped; if no slot has a kind, the selection
            // stays where it was.
            if (getSlotKind(m, slot) != 0) {
                selections[m] = slot;
                return;
            }
        }
    }

    public static final void paint(Graphics g) {
        if (state == 2 || overRace) {
            // The HUD is drawn first so a menu over the race paints on top of it.
            Config.paintHud(g);
        }
        if (state == 5) {
            paintMenu(g);
        } else if (state != 2) {
            g.setColor(0);
            g.fillRect(0, 0, GameRenderer.getWidth2(), GameRenderer.getHeight2());
            if (loadingText >= 0) {
                drawLine(g, DataTable.getString(loadingText), GameRenderer.getWidth2() >> 1, GameRenderer.getHeight2() >> 1, false);
            }
        }
    }

    private static void paintMenu(Graphics g) {
        // Published so Config draws its parts at the same slide offset.
        leftMargin = slide;
        int width = GameRenderer.getWidth2();
        int center = leftMargin + (width >> 1);
        GameRenderer.setSoftKeys(DataTable.getValue(62, menu, 1), Config.isActionable(menu) ? DataTable.getValue(62, menu, 2) : -1);
        Config.paintOverlay(g, menu, leftMargin);
        cursorY = getTopY();
        int count = slotCounts[menu];
        int selected = selections[menu];
        // A result of 1 from paintRow switches to result-row layout, anchored at the bottom of the
        // content area.
        boolean resultRows = Config.paintRow(g, menu, selected, leftMargin) == 1;
        if (titles[menu] >= 0) {
            drawLine(g, DataTable.getString(titles[menu]), center, 3, false);
        }
        int lineHeight = rowHeight();
        if (resultRows) {
            // Rows are stacked up from the bottom: 3 lines of 20 pixels in 220 pixels of content
            // start at 220 - 4 - 60 = 156.
            cursorY = GameRenderer.getContentHeight() - 4 - lines(0, count, true) * lineHeight;
        }
        // room is the number of whole lines that fit between cursorY and the content bottom.
        int room = (GameRenderer.getContentHeight() - cursorY) / lineHeight;
        if (selected < firstRow) {
            firstRow = selected;
        }
        // Advances the first row until the lines from it through the selected slot fit, never past
        // the selected slot itself.
        while (lines(firstRow, selected + 1, resultRows) > room && firstRow < selected) {
            firstRow++;
        }
        int y = cursorY;
        for (int slot = firstRow; slot < count; slot++) {
            String text = rowText(slot, resultRows);
            // Draws one line per '\n'-separated piece until the content bottom; from may equal the
            // length so an empty text still takes one line, and "A\nB" takes two.
            for (int from = 0; text != null && from <= text.length() && y + lineHeight <= GameRenderer.getContentHeight(); y += lineHeight) {
                int end = text.indexOf('\n', from);
                if (end < 0) {
                    end = text.length();
                }
                drawLine(g, text.substring(from, end), center, y + 2, slot == selected);
                from = end + 1;
            }
        }
    }

    /**
     * What a slot shows, or null when it shows nothing: a text row that is empty, or one standing
     * among result rows that Config has drawn already.
     */
    private static String rowText(int slot, boolean resultRows) {
        int kind = getSlotKind(menu, slot);
        if (resultRows && kind == 0) {
            return null;
        }
        int label = slots[menu][slot * SLOT_FIELDS + 1];
        if (kind == 2) {
            // A kind-2 slot shows its label with %0 set to text 134 when its stat is nonzero and
            // 135 when it is 0; this runs each time the row is drawn or counted.
            DataTable.setString(label, DataTable.getString(readStat(getSlotId(menu, slot)) != 0 ? 134 : 135));
        }
        // Locked slots show text 105 in place of their label.
        String text = DataTable.getString(isSlotUnlocked(menu, slot) ? label : 105);
        return text.length() == 0 && kind == 0 ? null : text;
    }

    private static int lines(int from, int to, boolean resultRows) {
        // Counts one line per row that shows something plus one per newline in it, through the
        // same rowText as drawing, so the scrolling room matches what paintMenu draws.
        int n = 0;
        for (int slot = from; slot < to; slot++) {
            String text = rowText(slot, resultRows);
            if (text != null) {
                n++;
                for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
                    n++;
                }
            }
        }
        return n;
    }

    private static void drawLine(Graphics g, String text, int x, int y, boolean selected) {
        // Unselected rows pass -1 as their colour.
        int color = selected ? 16701443 : -1;
        GameRenderer.drawText(g, GameRenderer.selectFont(0, color, false), color, text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    // ---------------------------------------------------------------- menu layout

    public static final int getTopY() {
        return barHeight + 4;
    }

    public static final int getBottomY() {
        // cursorY is the top of the menu rows, so this is 4 pixels above them: the lower edge for
        // what Config draws above the list.
        return cursorY - 4;
    }

    public static final void setCursorY(int y) {
        cursorY = y;
    }

    /**
     * Height of that many rows plus the soft-key bar below them.
     */
    public static final int getSlotSpan(int m, int lines) {
        // getHeight2 - getContentHeight is the bar beneath the content: 2 lines at a row height of
        // 20 on a 240-pixel screen with 220 of content give 40 + 20 + 4 = 64.
        return lines * rowHeight() + GameRenderer.getHeight2() - GameRenderer.getContentHeight() + 4;
    }

    private static int rowHeight() {
        return GameRenderer.getFontHeight(GameRenderer.selectFont(0, -1, false)) + 4;
    }

    // ---------------------------------------------------------------- slots

    /**
     * A slot keeps the label it was added with (findSlot looks for that one) beside the label it
     * shows, then its kind, id and flags.
     */
    public static final void addSlot(int m, int label, int kind, int id, int flags) {
        // The post-increment gives the new slot the old count as its index.
        int at = slotCounts[m]++ * SLOT_FIELDS;
        int[] list = slots[m];
        list[at] = label;
        // Both label fields start equal; setSlotLabel changes only the shown one, so findSlot
        // still matches the original.
        list[at + 1] = label;
        list[at + 2] = kind;
        list[at + 3] = id;
        list[at + 4] = flags;
    }

    /**
     * Drops every slot after the first keep.
     */
    public static final void clearSlots(int m, int keep) {
        // Never grows the count, so a keep above the count changes nothing.
        slotCounts[m] = Math.min(slotCounts[m], keep);
    }

    public static final int countSlots(int m) {
        return slotCounts[m];
    }

    /**
     * The slot first given this label, or -1.
     */
    public static final int findSlot(int m, int label) {
        for (int slot = 0; slot < slotCounts[m]; slot++) {
            if (slots[m][slot * SLOT_FIELDS] == label) {
                return slot;
            }
        }
        return -1;
    }

    public static final int indexOfSlot(int m, int id) {
        for (int slot = 0; slot < slotCounts[m]; slot++) {
            if (getSlotId(m, slot) == id) {
                return slot;
            }
        }
        return -1;
    }

    public static final int getSlotId(int m, int slot) {
        // A negative slot gives -1, so a -1 from findSlot or indexOfSlot can be passed straight
        // in.
        return slot < 0 ? -1 : slots[m][slot * SLOT_FIELDS + 3];
    }

    public static final int getSlotKind(int m, int slot) {
        return slots[m][slot * SLOT_FIELDS + 2];
    }

    public static final void setSlotLabel(int m, int slot, int label) {
        slots[m][slot * SLOT_FIELDS + 1] = label;
    }

    public static final void setSlotId(int m, int slot, int id) {
        slots[m][slot * SLOT_FIELDS + 3] = id;
    }

    public static final boolean isSlotUnlocked(int m, int slot) {
        // Whether a slot can be run is left to Config, from the slot's flags and id.
        return Config.isEnabled(slots[m][slot * SLOT_FIELDS + 4], getSlotId(m, slot));
    }

    /**
     * Whether the check passes for this value, as a slot with these flags would.
     */
    public static final boolean passesCheck(int flags, int id) {
        return Config.isEnabled(flags, id);
    }

    public static final void selectSlot(int m, int slot) {
        // A negative slot is ignored, so a failed findSlot leaves the selection as it was.
        if (slot >= 0) {
            selections[m] = slot;
        }
    }

    /**
     * Sets the menu's title.
     */
    public static final void setMenuTitle(int m, int title) {
        titles[m] = title;
    }

    /**
     * Sets where the menu's Back goes.
     */
    public static final void setMenuParent(int m, int parent) {
        parents[m] = parent;
    }

    /**
     * The menu shown, so the one a command is chosen in.
     */
    public static final int getCurrentMenu() {
        return menu;
    }

    /**
     * Moves the menu's selection off rows that cannot be chosen.
     */
    public static final void settleSelection(int m) {
        int slot = selections[m];
        // Starting from the last slot and stepping forward lands on the first slot with a kind,
        // wrapping to 0; with no slots the selection becomes -1.
        if (slot >= slotCounts[m] || getSlotKind(m, slot) == 0) {
            selections[m] = slotCounts[m] - 1;
            moveSelection(m, 1);
        }
    }

    public static final void refreshMenu() {
        GameRenderer.clearKeys();
        GameRenderer.repaint();
    }

    public static final void resetSelection() {
        for (int m = 0; m < selections.length; m++) {
            selections[m] = 0;
        }
    }

    // ---------------------------------------------------------------- saved progress

    /**
     * Returns true when the stores did not exist yet.
     */
    private static boolean openStores() {
        stats = new int[Config.getMaxIndex() + 1];
        try {
            statStore = RecordStore.openRecordStore("fmx33d-stats", true);
            bestStore = RecordStore.openRecordStore("fmx33d-best", true);
            // An empty stats store means a first run: one empty stats record and 47 empty best
            // records are added, stage s going to record s + 1.
            if (statStore.getNumRecords() == 0) {
                statStore.addRecord(null, 0, 0);
                for (int stage = 0; stage < 47; stage++) {
                    bestStore.addRecord(null, 0, 0);
                }
                return true;
            }
            // Record 1 holds the stats in writeStat's order; if it is shorter, the read stops by
            // exception and the remaining stats stay 0.
            DataInputStream in = DataTable.openStream(statStore.getRecord(1));
            for (int i = 0; i < stats.length; i++) {
                stats[i] = in.readInt();
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static final int readStat(int index) {
        return stats[index];
    }

    public static final void writeStat(int index, int value) {
        stats[index] = value;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // The whole array is rewritten on each change; a failed write is dropped and the value
            // stays in memory only.
            for (int i = 0; i < stats.length; i++) {
                out.writeInt(stats[i]);
            }
            byte[] data = buffer.toByteArray();
            statStore.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /**
     * Lists are bit sets over stats: value v of list L is bit v % 32 of stat L + v / 32.
     */
    public static final void addItem(int list, int value) {
        // List 20 with value 37 sets bit 5 of stat 21, since 37 >> 5 is 1 and 37 & 31 is 5.
        writeStat(list + (value >> 5), readStat(list + (value >> 5)) | 1 << (value & 31));
    }

    public static final boolean hasItem(int list, int value) {
        return (readStat(list + (value >> 5)) & 1 << (value & 31)) != 0;
    }

    /**
     * Stores score and recording as the stage's best when score * scale beats the stored one.
     */
    public static final boolean saveBest(int stage, int score, byte[] recording, int scale) {
        byte[] old = readBest(stage);
        // The sign of scale picks the direction: with -1 a lower score wins, so 4800 replaces a
        // stored 5000 because -4800 <= -5000 is false; ties keep the old best, and an empty record
        // accepts any score.
        if (old.length > 0 && score * scale <= getBestScore(stage, 0) * scale) {
            return false;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(score);
            if (recording != null) {
                out.write(recording);
            }
            byte[] data = buffer.toByteArray();
            // Record stage + 1, matching the layout openStores created.
            bestStore.setRecord(stage + 1, data, 0, data.length);
        } catch (Exception e) {
        }
        // Reports true even when the write itself failed.
        return true;
    }

    public static final int getBestScore(int stage, int slot) {
        byte[] data = readBest(stage);
        // Rebuilds the int that writeInt stored high byte first; -1 means no best yet.
        return data.length == 0 ? -1 : (data[0] << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF);
    }

    /**
     * The best run's recording, or null.
     */
    public static final byte[] getBestRecording(int stage, int slot) {
        byte[] data = readBest(stage);
        // A record of 4 bytes or fewer holds a score only.
        if (data.length <= 4) {
            return null;
        }
        byte[] recording = new byte[data.length - 4];
        System.arraycopy(data, 4, recording, 0, recording.length);
        return recording;
    }

    private static byte[] readBest(int stage) {
        try {
            byte[] data = bestStore.getRecord(stage + 1);
            // A null record and a failed read both give an empty array, which callers treat as no
            // best.
            if (data != null) {
                return data;
            }
        } catch (Exception e) {
        }
        return new byte[0];
    }
}
