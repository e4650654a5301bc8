/*
 * Runs one race session and the menus around it, all as static state shared between calls.
 * loadStage reads the stage's rules from the data tables and calls startGame, which sets up the
 * hero kart and, if a best recording exists, a second kart that plays it back. update polls keys,
 * feeds inputs to the hero and steps field and karts twice per call. When a run ends, a short
 * countdown leads to rateRace, which grades the score against bronze, silver and gold targets.
 * handleCommand and onMenuOpen turn menu choices into stage selection, unlocks and reward prompts,
 * writing display text into DataTable slots. initGame must run first, since it creates both karts
 * and the field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class Config {

    private Config() {
    }

    /**
     * menuActive is set by startGame and cleared by enterPlay, so this is true only once the start
     * prompt has been dismissed.
     */
    private static boolean isInGame() { return !menuActive; }
    private static boolean isSuspended() { return suspended; }

    /**
     * Menus 12, 16 and 17 are the three that openPauseMenu can open after a run; every other id is
     * actionable.
     */
    public static final boolean isActionable(int menuId) {
        switch (menuId) {
            case 12:
            case 16:
            case 17:
                return false;
            default:
                return true;
        }
    }

    /**
     * Null until initView has run with the data tables loaded.
     */
    public static final Solver getField() { return field; }

    /**
     * Draws the field inside a pushed clip, plus the start prompt while menuActive is set. It then
     * pops the clip and draws the hero's HUD, the message stack and, with feature 7, a coordinate
     * box. The painted flag set at the end lets update refresh the soft keys.
     */
    public static final void paintHud(Graphics g) {
        GameRenderer.pushClipOn(g);
        field.render(g);
        if (menuActive) {
            int font;
            int halfLine;
            int x;
            int y;
            String text = DataTable.getString(219);
            int screenWidth = GameRenderer.getWidth2();
            // The prompt is centred in the width left of sprite 5 plus a 4 px margin, not in the
            // whole screen.
            int left = 4 + GameRenderer.getSpriteWidth(5);
            int available = screenWidth - left;
            // The font is chosen inside the comparison, so the width test measures with font 0 in
            // colour -1138688, while drawCenteredText later picks its own colour.
            if (available < GameRenderer.getStringWidth(text, font = GameRenderer.selectFont(0, -1138688, false))) {
                // Example: screen 240, sprite 20 wide gives left 24, available 216, centerX 108 +
                // 24 = 132.
                int centerX = (available >> 1) + left;
                // 32 is the space character; splitting at the last space keeps everything before
                // it on the first line. With no space, the whole text stays on one line even
                // though it is too wide.
                int split = text.lastIndexOf(32);
                if (split != -1) {
                    String first = text.substring(0, split);
                    String second = text.substring(split + 1);
                    // The two lines are placed half a line above and half a line below the
                    // vertical centre; 17 is the MIDP HCENTER|TOP anchor value.
                    halfLine = GameRenderer.getFontHeight(font) >> 1;
                    Config.drawCenteredText(g, first, centerX, (GameRenderer.getHeight2() >> 1) - halfLine, 17);
                    text = second;
                    x = centerX;
                    y = (GameRenderer.getHeight2() >> 1) + halfLine;
                } else {
                    x = centerX;
                    y = GameRenderer.getHeight2() >> 1;
                }
            } else {
                x = (available >> 1) + left;
                y = GameRenderer.getHeight2() >> 1;
            }
            Config.drawCenteredText(g, text, x, y, 17);
        }
        GameRenderer.popClipOn(g);
        Config.paintUnit(g, units[0]);
        Config.drawMessages(g);
        if (GameRenderer.isFeatureEnabled(7)) {
            Kart unit = Config.getActiveUnit();
            // Kart bounds are fixed point with 10 fraction bits, so >> 10 gives whole pixels; 5120
            // >> 10 = 5.
            int posX = unit.boundsACenterX >> 10;
            int posY = unit.boundsACenterY >> 10;
            String coords = new StringBuffer().append(posX).append(", ").append(posY).toString();
            // The black box is 2 px wider than the text, which is then drawn in white at x 1 with
            // the LEFT|TOP anchor.
            int boxWidth = GameRenderer.getStringWidth(coords, 0) + 2;
            int boxHeight = GameRenderer.getFontHeight(0);
            g.setColor(0);
            g.fillRect(0, 0, boxWidth, boxHeight);
            g.setColor(-1);
            GameRenderer.drawText(g, 0, -1, coords, 1, 0, 4 | 0x10);
        }
        painted = true;
    }

    /**
     * Draws one vertical line per column of table 15, ending just left of right, so the strip's
     * width equals the column count. Entries of 0 leave their column undrawn.
     */
    private static void drawSparkline(Graphics g, int right, int top, int bottom) {
        int width = DataTable.getColumnCount(15);
        int index = 0;
        int start = right - width;
        int[] colors = DataTable.getInts(15);
        for (int x = start; x < right; ++x, ++index) {
            int color;
            if ((color = colors[index]) == 0) continue;
            g.setColor(color);
            g.drawLine(x, top, x, bottom);
        }
    }

    /**
     * Looks up the menu-6 slot found for the stage's group value (table 542, column 0) and returns
     * that slot's id; handleCommand uses the result as a menu id.
     */
    private static int getStageMenu(int stage) { return GameLoop.getSlotId(6, GameLoop.findSlot(6, DataTable.getValue(542, stage, 0))); }

    /**
     * Stacks live messages upward from above the bottom edge, right-aligned at viewWidth - 2
     * (anchor 24 is RIGHT|TOP). Slots are drawn from 15 down to 0, so screen order follows slot
     * number, not age.
     */
    private static final void drawMessages(Graphics graphics) {
        int y = viewHeight - 2;
        y -= 24;
        int font = GameRenderer.selectFont(0, 16701443, false);
        int lineHeight = GameRenderer.getFontHeight(font);
        int x = viewWidth - 2;
        y -= lineHeight;
        int index = 15;
        while (index >= 0) {
            byte timer = messageTimers[index];
            if (timer > 0) {
                Config.drawCenteredText(graphics, messages[index], x, y, 24);
                // Each paint takes 2 off the timer; addMessage starts it at 80, so a message shows
                // for 40 paints and then reaches exactly 0.
                messageTimers[index] = (byte)(timer - 2);
                y -= lineHeight + 2;
            }
            --index;
        }
    }

    /**
     * Only the hero reacts: a vibration cue and auto mode switched off.
     */
    public static final void onHeroSelected(Kart unit) {
        if (unit == units[0]) {
            GameLoop.vibrate(65);
            Config.setAutoMode(false);
        }
    }

    /**
     * Action codes: 1 adds a reset and 16 boost, 2 pauses the kart, and 3 to 6 start effects 1, 2,
     * 0 and 3. Any other code changes nothing. The return value only reports whether the kart is
     * the hero.
     */
    public static final boolean applyAction(Kart unit, int action) {
        switch (action) {
            case 1: {
                ++unit.resetCount;
                unit.boostsLeft += 16;
                break;
            }
            case 2: {
                unit.pause();
                if (unit == units[0]) {
                    // Only the hero's pause starts the end-of-run countdown.
                    Config.onHeroDeath();
                    break;
                }
                break;
            }
            case 3: {
                unit.startEffect(1);
                break;
            }
            case 4: {
                unit.startEffect(2);
                break;
            }
            case 5: {
                unit.startEffect(0);
                break;
            }
            case 6: {
                unit.startEffect(3);
            }
        }
        return unit == units[0];
    }

    /**
     * Menu 3 always has a side page; menu 5 has one only while check 17 passes.
     */
    public static final boolean hasSidePage(int menuId) {
        if (menuId != 3 && (menuId != 5 || !GameLoop.passesCheck(17, -1))) {
            return false;
        }
        return true;
    }

    /**
     * A negative direction uses state 7, anything else state 6. Menu 3 flips to menu 5 and menu 5
     * back to 3, both with parent 2, so the pair pages between each other.
     */
    public static final void scrollMenu(int menuId, int direction) {
        int state = direction < 0 ? 7 : 6;
        if (menuId == 3) {
            GameLoop.setMenuParent(menuId, 2);
            GameLoop.setState(state, 5);
        }
        if (menuId == 5 && GameLoop.passesCheck(17, -1)) {
            GameLoop.setMenuParent(menuId, 2);
            GameLoop.setState(state, 3);
        }
    }

    /**
     * The projected position is scaled to 0..191, despite the name.
     */
    public static final int getUnitPercent(Kart unit) { return Config.clampPercent(field.projectX(unit.carX)); }

    /**
     * peakValue comes from countMatchingItems and stays at Integer.MIN_VALUE when no kind-2 row
     * matched; clampPercent then returns 0 unless the projection maps it elsewhere.
     */
    public static final int getPeakPercent() { return Config.clampPercent(field.projectX(peakValue)); }

    /**
     * Off the track the field's root position is used instead of the kart's. Subtraction binds
     * before the shifts, so the distance from stageOffset is made whole (>> 10) and then divided
     * by 32 (>> 5). Example: 65536 past the offset gives 64, then 2.
     */
    private static int getUnitLevel(Kart unit) {
        int position = unit.isRiding() ? unit.carX : field.getRootX();
        return position - stageOffset >> 10 >> 5;
    }

    /**
     * Clears peakValue, then matches each row's item id (column 0) against column 2 of table 546.
     * Kind 1 matches are counted for bonusCount. A kind 2 match sets peakValue to the row's column
     * 1 times 32, and the last such match wins. A negative table id returns 0 with peakValue left
     * at its minimum.
     */
    private static int countMatchingItems(int table) {
        peakValue = Integer.MIN_VALUE;
        if (table < 0) {
            return 0;
        }
        int rows = DataTable.getRowCount(table);
        int itemRows = DataTable.getRowCount(546);
        int matches = 0;
        for (int row = 0; row < rows; ++row) {
            int itemId = DataTable.getValue(table, row, 0);
            for (int itemRow = 0; itemRow < itemRows; ++itemRow) {
                if (itemId != DataTable.getValue(546, itemRow, 2)) continue;
                int kind;
                if ((kind = DataTable.getValue(546, itemRow, 3)) == 1) {
                    ++matches;
                }
                if (kind != 2) continue;
                peakValue = DataTable.getValue(table, row, 1) << 5;
            }
        }
        return matches;
    }

    /**
     * selectedItem is the table-545 row whose column 3 names the selected stage, or -1 when the
     * stage has none.
     */
    private static final boolean hasSelection() { return selectedItem >= 0; }

    /**
     * Grades the hero's finished run and fills the result texts. It returns true for a medal
     * (pause menu 17) and false for no medal (menu 16). Tier numbers run the other way from
     * quality: 1 gold, 2 silver, 3 bronze, 0 none.
     */
    private static final boolean rateRace() {
        // The stage type's goal (table 541, column 3) picks the table-540 row that gives the
        // target format, result format, scale and label.
        int goal = DataTable.getValue(541, stageType, 3);
        int bronze = DataTable.getValue(542, currentStage, 7);
        int silver = DataTable.getValue(542, currentStage, 8);
        int gold = DataTable.getValue(542, currentStage, 9);
        int targetFormat = DataTable.getValue(540, goal, 2);
        int resultFormat = DataTable.getValue(540, goal, 0);
        int scale = DataTable.getValue(540, goal, 1);
        int label = DataTable.getValue(540, goal, 3);
        Kart unit = units[0];
        int score;
        // Goals 1, 4 and 5 score points, 2 counts resets, 3 uses the jumps field, and any other
        // goal uses the run time.
        switch (goal) {
            case 1:
            case 4:
            case 5: {
                score = unit.runScore;
                break;
            }
            case 2: {
                score = unit.resetCount;
                break;
            }
            case 3: {
                score = unit.jumps;
                break;
            }
            default: {
                score = Config.fixedToInt(unit.totalTime);
            }
        }
        int shown = score;
        int rated = score;
        String missing = null;
        // Stage types 4 and 10 need items: bit i is set for each item the hero picked up this run,
        // and any required item not collected blocks a medal.
        if (stageType == 4 || stageType == 10) {
            int collected = 0;
            for (int item = 0; item < 18; ++item) {
                if (unit.sessionCounts[item] <= 0) continue;
                collected |= 1 << item;
            }
            StringBuffer list = Config.buildItemList(currentStage, collected, false);
            if (list.length() > 0) {
                missing = list.toString();
            }
        } else if (stageType == 3) {
            // For type 3, column 10 is a time limit; running over it blocks a medal and shows the
            // limit as the reason.
            int limit = DataTable.getValue(542, currentStage, 10);
            if (Config.fixedToInt(unit.totalTime) > limit) {
                missing = Config.formatValue(limit, 0);
            }
        }
        // Features 6, 5 and 4 force a gold, silver or bronze result and clear any missing
        // requirement; gold is checked first.
        if (GameRenderer.isFeatureEnabled(6)) {
            rated = gold;
            shown = gold;
            missing = null;
        } else if (GameRenderer.isFeatureEnabled(5)) {
            rated = silver;
            shown = silver;
            missing = null;
        } else if (GameRenderer.isFeatureEnabled(4)) {
            rated = bronze;
            shown = bronze;
            missing = null;
        }
        int tier = 0;
        // Multiplying both sides by scale lets one comparison serve both directions; with scale
        // -1, lower is better. Example: bronze 60, silver 45, gold 30, score 40: -40 >= -60 and
        // -40 >= -45 pass, -40 >= -30 fails, so tier 2 (silver). The multiply only happens when
        // nothing is missing, because of the short-circuit.
        if (missing == null && (rated *= scale) >= bronze * scale) {
            tier = 3;
            if (rated >= silver * scale) {
                tier = 2;
                if (rated >= gold * scale) {
                    tier = 1;
                }
            }
        }
        String result = Config.formatValue(shown, resultFormat);
        DataTable.setText(233, DataTable.getString(label));
        DataTable.setText(235, result);
        // Cleared before saveBest may set it again, so a run without a medal never leaves a
        // pending action.
        hasPendingAction = false;
        if (tier == 0) {
            // Text 234 shows the missing requirement if there is one, otherwise the bronze target.
            String target = missing;
            if (missing == null) {
                target = Config.formatValue(bronze, targetFormat);
            }
            DataTable.setText(234, target);
            GameLoop.selectSlot(12, GameLoop.findSlot(12, 206));
            return false;
        }
        String tierName = DataTable.getString(DataTable.getValue(536, tier, 0));
        DataTable.setText(236, tierName);
        // Records the medal only if it beats the stored one; lastRewardTier keeps this run's tier
        // for handleCommand case 12.
        setLevelTier(currentStage, tier);
        lastRewardTier = tier;
        byte[] recording = null;
        // The replay is passed along only when the stage has a rival and the hero's recording was
        // kept by onHeroDeath.
        if (hasRival && savedUnitState != null) {
            recording = savedUnitState;
        }
        // saveBest's result is stored as hasPendingAction; when it returns true, text 30 is filled
        // with the tier name and result, and case 12 later opens state 5, 19.
        if (hasPendingAction = GameLoop.saveBest(currentStage, shown, recording, scale)) {
            DataTable.setTexts(30, tierName, result);
        }
        GameLoop.selectSlot(12, GameLoop.findSlot(12, 207));
        return true;
    }

    /**
     * Reward rows in table 543 have a kind (column 1); column 2 of that kind's table-539 row marks
     * one-time rewards. A one-time reward is added to set 19 as it is shown, so it is skipped ever
     * after. Negative reward ids return false without doing anything.
     */
    private static final boolean tryOpenDialog(int reward) {
        if (reward >= 0) {
            boolean once = DataTable.getValue(539, DataTable.getValue(543, reward, 1), 2) != 0;
            if (!once || !GameLoop.hasItem(19, reward)) {
                if (once) {
                    GameLoop.addItem(19, reward);
                }
                Config.showItemPrompt(reward);
                GameLoop.setState(5, 18);
                return true;
            }
        }
        return false;
    }

    /**
     * Two camera steps per call, matching the two unit sub-steps that update runs each frame.
     */
    private static final void tickField() {
        for (int i = 0; i < 2; ++i) {
            field.updateCamera(false);
        }
    }

    /**
     * One sub-step. In stage mode 1 it caps riding karts' totalTime, applies the finish rule for
     * jumps > 0, and recomputes jumps from track position for unpaused karts. The finish check
     * therefore sees the value from the previous sub-step. Then come bodies and timers, and
     * frameCount advances.
     */
    private static final void tickUnits() {
        if (stageMode == 1) {
            for (int index = 0; index < unitCount; ++index) {
                Kart unit = units[index];
                if (unit.isRiding()) {
                    // Riding karts in state 12 are capped at 85, others at 75.
                    if (unit.state == 12) {
                        if (unit.totalTime > 85) {
                            unit.totalTime = 85;
                        }
                    } else if (unit.totalTime > 75) {
                        unit.totalTime = 75;
                    }
                }
                // With the special rule, a positive jumps value marks the kart finished; it is
                // paused and the end-of-run countdown starts only once it is stable and still
                // riding.
                if (hasSpecialRule) {
                    if (unit.jumps > 0) {
                        unit.finished = true;
                        if (unit.isStable() && unit.isRiding()) {
                            unit.pause();
                            Config.onHeroDeath();
                        }
                    }
                } else if (unit.jumps > 0 && unit.isRiding()) {
                    // Without the special rule, input 9 is forced on each sub-step while jumps
                    // stays positive and the kart is riding.
                    unit.forceInput(9);
                }
                if (unit.paused) continue;
                unit.jumps = Config.getUnitLevel(unit);
            }
        }
        field.updateBodies();
        Config.tickUnitTimers();
        ++frameCount;
    }

    /**
     * Turns the kart's pending per-item pickup counts into score. Points and multiplier are summed
     * from table 534 columns 10 and 11 times the count. Every slot of the events array is zeroed,
     * including items filtered out by the goal mask. Only the hero gets pickup messages.
     */
    public static final void collectItems(Kart unit) {
        int[] pending = unit.events;
        int multiplier = 0;
        int points = 0;
        int oldMessageCount = messageCount;
        int mask = -1;
        int goal;
        // Goal 4 counts only item 14 (1 << 14 = 16384) and goal 5 only item 15 (1 << 15 = 32768);
        // other goals count all 18.
        if ((goal = DataTable.getValue(541, stageType, 3)) == 4) {
            mask = 16384;
        }
        if (goal == 5) {
            mask = 32768;
        }
        for (int item = 0; item < 18; ++item) {
            int count;
            if ((count = pending[item]) > 0 && (mask & 1 << item) != 0) {
                multiplier += DataTable.getValue(534, item, 11) * count;
                points += DataTable.getValue(534, item, 10) * count;
                // The multiplier becomes at least 1 once any item counts, and later items add to
                // it. Example: item A (multiplier 0, 5 points) twice gives 1 and 10; item B
                // (multiplier 2) once makes 3, so the gain is 30.
                if (multiplier == 0) {
                    multiplier = 1;
                }
                boolean single = DataTable.getValue(534, item, 8) != 0;
                unit.sessionCounts[item] += count;
                int nameId;
                if (unit == units[0] && (nameId = DataTable.getValue(534, item, 0)) != -1) {
                    String name = DataTable.getString(nameId);
                    String text;
                    // Counts above 1 use template 1 with the count and name, unless column 8 marks
                    // the item as single.
                    if (count > 1 && !single) {
                        DataTable.setTexts(1, String.valueOf(count), name);
                        text = DataTable.getString(1);
                    } else {
                        text = name;
                    }
                    Config.addMessage(text);
                }
            }
            pending[item] = 0;
        }
        if (unit == units[0]) {
            if (multiplier > 1) {
                DataTable.setString(3, String.valueOf(multiplier));
                Config.addMessage(DataTable.getString(3));
            }
            if (points > 0) {
                DataTable.setString(2, String.valueOf(points));
                Config.addMessage(DataTable.getString(2));
            }
            if (oldMessageCount != messageCount) {
                lastMessageCount = 0;
            }
        }
        // Boost grows by an eighth of the gain (gained * 128 >> 10) and is clamped to 0..256.
        // Example: gain 30 gives 3840 >> 10 = 3.
        int gained = points * multiplier;
        unit.runScore += gained;
        unit.boostsLeft = GameRenderer.clamp(unit.boostsLeft + (gained * 128 >> 10), 0, 256);
    }

    /**
     * messageCount only grows; its low 4 bits pick one of 16 slots, so the 17th message overwrites
     * the first.
     */
    private static void addMessage(String text) {
        int slot = messageCount++ & 0xF;
        messageTimers[slot] = 80;
        messages[slot] = text;
    }

    /**
     * Groups 200 to 203 fill stage menus 7 to 10 in mode 0 and group 204 fills menu 11 in mode 1.
     * Menu 26 gets the first 7 rows of table 546 (kind 36, id = row) followed by a slot labelled
     * 107 with kind 3 and id -1.
     */
    private static final void buildMenus() {
        Config.fillStageMenu(200, 7, 0);
        Config.fillStageMenu(201, 8, 0);
        Config.fillStageMenu(202, 9, 0);
        Config.fillStageMenu(203, 10, 0);
        Config.fillStageMenu(204, 11, 1);
        int row = 0;
        while (row < 7) {
            GameLoop.addSlot(26, DataTable.getValue(546, row, 0), 36, row, 0);
            ++row;
        }
        GameLoop.addSlot(26, 107, 3, -1, 0);
    }

    /**
     * For groups below 204 it returns the menu-6 slot id found for the next group value (group 201
     * looks up 202). Group 204 and above return 6.
     */
    private static int getNextGroupMenu(int stage) {
        int group;
        if ((group = DataTable.getValue(542, stage, 0)) < 204) {
            return GameLoop.getSlotId(6, GameLoop.findSlot(6, group + 1));
        }
        return 6;
    }

    /**
     * Stage 46 is the last stage, so it is always last on its menu. The early return also keeps
     * getStageMenu from reading stage row 47.
     */
    private static boolean isLastOnMenu(int stage) {
        if (stage == 46) {
            return true;
        }
        if (Config.getStageMenu(stage) != Config.getStageMenu(stage + 1)) {
            return true;
        }
        return false;
    }

    /**
     * Adds every stage of the group in stage-number order. The label is the stage type's name from
     * table 541, replaced by column 0 of the stage's table-545 row when one exists. A final slot
     * labelled 107 with kind 3 and id -1 ends the menu.
     */
    private static void fillStageMenu(int group, int menuId, int mode) {
        GameLoop.clearSlots(menuId, mode);
        int stage = 0;
        while (stage < 47) {
            int stageGroup;
            if ((stageGroup = DataTable.getValue(542, stage, 0)) == group) {
                int label = DataTable.getValue(541, DataTable.getValue(542, stage, 1), 0);
                int row;
                if ((row = DataTable.findRow(545, 3, stage)) >= 0) {
                    label = DataTable.getValue(545, row, 0);
                }
                GameLoop.addSlot(menuId, label, 46, stage, 7);
            }
            ++stage;
        }
        GameLoop.addSlot(menuId, 107, 3, -1, 0);
    }

    /**
     * Menu 27 shows one table-546 row: title from column 0, slot text from column 1, slot id from
     * column 2. Slot 0 is created only while the menu is empty and is relabelled on later calls.
     */
    private static final void fillPickupMenu(int row) {
        int label = DataTable.getValue(546, row, 0);
        int text = DataTable.getValue(546, row, 1);
        int itemId = DataTable.getValue(546, row, 2);
        GameLoop.setMenuTitle(27, label);
        if (GameLoop.countSlots(27) == 0) {
            GameLoop.addSlot(27, -1, 3, itemId, 0);
        }
        GameLoop.setSlotLabel(27, 0, text);
        GameLoop.setSlotId(27, 0, itemId);
        GameLoop.setSlotLabel(27, 0, text);
    }

    /**
     * Sets the HUD panel to the full screen; the view is only recomputed once the field exists.
     */
    public static final void resetViewport() {
        HudPanel.setBounds(0, 0, GameRenderer.getWidth2(), GameRenderer.getHeight2());
        if (field != null) {
            Config.initView();
        }
    }

    /**
     * Makes pendingStage the current stage and reads its rules before handing over to startGame
     * without a second loading cue. When withCue is set it shows loading text 195 first and calls
     * enterRace at the end.
     */
    public static final void loadStage(boolean withCue) {
        if (withCue) {
            GameLoop.showLoading(195);
        }
        // Compared before currentStage is overwritten: a replay kept from a different stage is
        // dropped.
        if (currentStage != pendingStage) {
            savedUnitState = null;
        }
        GameLoop.resetSelection();
        currentStage = pendingStage;
        // Snapshot of the medal held before this run; handleCommand case 12 compares it with the
        // new result to decide unlocks.
        rewardTier = Config.getRequirementTier(currentStage);
        stageType = DataTable.getValue(542, currentStage, 1);
        field.setLevel(currentStage);
        stageOffset = 0;
        stageMode = DataTable.getValue(541, stageType, 6);
        hasSpecialRule = DataTable.getValue(541, stageType, 7) != 0;
        // Stage mode 1 measures progress from stageOffset: the field's level offset 1 with the
        // special rule, otherwise column 1 of the first row of the layout's table (table 538,
        // column 8) times 32. With neither, it stays 0.
        if (stageMode == 1) {
            int layout = DataTable.getValue(542, currentStage, 2);
            if (hasSpecialRule) {
                stageOffset = field.getLevelOffset(1);
            } else {
                int table;
                if ((table = DataTable.getValue(538, layout, 8)) >= 0 && DataTable.getRowCount(table) > 0) {
                    stageOffset = DataTable.getValue(table, 0, 1) << 5;
                }
            }
        }
        // A rival recording is only used on stage types that allow it (column 8) and never on
        // stages that have a table-545 row.
        hasRival = DataTable.getValue(541, stageType, 8) != 0 && !Config.hasSelection();
        canSaveState = DataTable.getValue(541, stageType, 9) != 0;
        hasSaveable = hasRival | canSaveState;
        bonusCount = Config.countMatchingItems(DataTable.getValue(542, currentStage, 4));
        Config.startGame(false);
        if (withCue) {
            GameLoop.enterRace();
        }
    }

    /**
     * Stores a medal only if it is better (lower) than the stored one or the first one. Gold goes
     * into set 15, silver 13, bronze 11. Example: stored bronze (3), new silver (2) adds the stage
     * to set 13.
     */
    private static void setLevelTier(int stage, int tier) {
        int flag;
        int current = Config.getRequirementTier(stage);
        if (tier != 0 && (tier < current || current == 0)) {
            switch (tier) {
                case 1: {
                    flag = 15;
                    break;
                }
                case 2: {
                    flag = 13;
                    break;
                }
                case 3: {
                    flag = 11;
                    break;
                }
                default: {
                    return;
                }
            }
            GameLoop.addItem(flag, stage);
        }
    }

    /**
     * Checks gold, silver, bronze in that order, so a stage in several sets reports its best tier;
     * 0 means no medal.
     */
    private static int getRequirementTier(int stage) {
        boolean reached;
        if (reached = GameLoop.hasItem(15, stage)) {
            return 1;
        }
        if (reached = GameLoop.hasItem(13, stage)) {
            return 2;
        }
        if (reached = GameLoop.hasItem(11, stage)) {
            return 3;
        }
        return 0;
    }

    /**
     * Format 0 is a time, with negative values shown as string 244 and the value multiplied by 60
     * before formatTime. Format 1 is the plain number, 2 fills template 33, and 3 maps 3, 2, 1 to
     * strings 151, 152, 153. Any other format, or another value under format 3, returns null.
     */
    private static String formatValue(int value, int format) {
        String text = null;
        switch (format) {
            case 0: {
                if (value < 0) {
                    value = 244;
                    return DataTable.getString(value);
                }
                return DataTable.formatTime(value * 60);
            }
            case 1: {
                return String.valueOf(value);
            }
            case 2: {
                DataTable.setString(33, String.valueOf(value));
                return DataTable.getString(33);
            }
            case 3: {
                switch (value) {
                    case 3: {
                        String third = DataTable.getString(151);
                        return third;
                    }
                    case 2: {
                        String second = DataTable.getString(152);
                        return second;
                    }
                    case 1: {
                        String first = DataTable.getString(153);
                        return first;
                    }
                }
                return text;
            }
        }
        return text;
    }

    /**
     * Only time mode 2 presets the time, from stage column 6; << 10 then / 1024 gives the same
     * number for values that do not overflow. Other modes keep whatever reset() left.
     */
    private static final void setStartTimes() {
        int timeMode = DataTable.getValue(541, stageType, 4);
        int index = 0;
        while (index < unitCount) {
            Kart unit = units[index];
            switch (timeMode) {
                case 2: {
                    unit.totalTime = (DataTable.getValue(542, currentStage, 6) << 10) / 1024;
                    break;
                }
            }
            ++index;
        }
    }

    /**
     * For stages with a table-545 row, column 4 is a bitmask of blocked action codes; a blocked
     * code becomes -1 (no action). Example: mask 4 blocks action 2.
     */
    private static final int filterDisabled(int input) {
        if (Config.hasSelection() && (1 << input & DataTable.getValue(545, selectedItem, 4)) != 0) {
            input = -1;
        }
        return input;
    }

    /**
     * Returns 192, 128, 64 or 0 as the move input. With stat 7 set, holding key 1040 gives 192 and
     * turns auto on, a tap gives 128 and toggles auto, and holding 8196 gives 64 (only when
     * stable) and turns auto off. With no key, auto mode gives 128. With stat 7 clear, only held
     * keys count.
     */
    private static int pollMoveDirection(Kart unit) {
        int input = 0;
        if (GameLoop.readStat(7) != 0) {
            if (GameRenderer.isKeyHeld(1040)) {
                input = 192;
                Config.setAutoMode(true);
            } else if (GameRenderer.consumeKey(1040)) {
                input = 128;
                Config.setAutoMode(!autoMode);
            } else if (GameRenderer.isKeyHeld(8196)) {
                if (unit.isStable()) {
                    input = 64;
                }
                Config.setAutoMode(false);
            } else if (autoMode) {
                input = 128;
            }
        } else if (GameRenderer.isKeyHeld(1040)) {
            input = 192;
        } else if (GameRenderer.isKeyHeld(1040)) {
            input = 128;
        } else if (GameRenderer.isKeyHeld(8196) && unit.isStable()) {
            input = 64;
        }
        return input;
    }

    /**
     * Codes are returned for filterDisabled and forceInput, -1 meaning none. When stable only key
     * 129 (code 7) is read; otherwise the first consumed key of the chain wins, and later keys
     * stay unconsumed.
     */
    private static int pollAction(Kart unit) {
        int input = -1;
        if (unit.isStable()) {
            if (GameRenderer.consumeKey(129)) {
                input = 7;
            }
        } else if (GameRenderer.consumeKey(256)) {
            input = 1;
        } else if (GameRenderer.consumeKey(4096)) {
            input = 3;
        } else if (GameRenderer.consumeKey(16384)) {
            input = 2;
        } else if (GameRenderer.consumeKey(64)) {
            input = 6;
        } else if (GameRenderer.consumeKey(32)) {
            input = 4;
        } else if (GameRenderer.consumeKey(65536)) {
            input = 5;
        }
        // Settling plus key 129 replaces the earlier choice with 8, and key 32768 replaces
        // anything with 10, since these checks come last.
        if (unit.isSettling() && GameRenderer.consumeKey(129)) {
            input = 8;
        }
        if (GameRenderer.consumeKey(32768)) {
            input = 10;
        }
        return input;
    }

    public static final void update() {
        Config.tickField();
        // Soft keys are set again after a change marks the HUD dirty, once paintHud has run.
        if (dirtyMask != 0 && painted) {
            dirtyMask = 0;
            GameRenderer.setSoftKeys(6, 14);
        }
        // Once onHeroDeath sets delayTimer, play freezes: each call returns early, and when the
        // count reaches 0 the result menu opens and the timer drops to -1.
        if (delayTimer >= 0) {
            if (delayTimer == 0) {
                Config.openPauseMenu();
            }
            --delayTimer;
            return;
        }
        // While the start prompt shows, nothing ticks; key 1040 starts play.
        if (menuActive) {
            if (GameRenderer.consumeKey(1040)) {
                Config.enterPlay();
            }
            return;
        }
        Kart unit = units[0];
        int extraInput = 0;
        int action = Config.filterDisabled(Config.pollAction(unit));
        int move = Config.pollMoveDirection(unit);
        if (GameRenderer.isDirectionHeld()) {
            extraInput = 16;
        }
        if (GameRenderer.isSoftLeftHeld()) {
            extraInput = 32;
        }
        // Two sub-steps per update. The action is forced once on the first sub-step, while move
        // and extra input are added on both. When suspended, no input is given and the hero runs
        // from the playback started in startGame.
        for (int step = 0; step < 2; ++step) {
            if (!suspended) {
                if (action >= 0) {
                    unit.forceInput(action);
                    action = -1;
                }
                unit.addInput(move);
                unit.addInput(extraInput);
            }
            Config.tickUnits();
        }
    }

    /**
     * A replay opens menu 12 without grading; otherwise rateRace chooses 17 for a medal and 16 for
     * none.
     */
    private static void openPauseMenu() {
        GameLoop.openMenu(suspended ? 12 : (Config.rateRace() ? 17 : 16), false);
    }

    /**
     * Features 4 to 6 skip the race entirely and open the result menu at once, where rateRace
     * forces the matching tier.
     */
    private static final void enterPlay() {
        menuActive = false;
        Config.setAutoMode(true);
        GameLoop.vibrate(63);
        if (GameRenderer.isFeatureEnabled(6) || GameRenderer.isFeatureEnabled(5) || GameRenderer.isFeatureEnabled(4)) {
            Config.openPauseMenu();
        }
    }

    /**
     * Creates both karts once; startGame reuses them for every run. reserveA and reserveB come
     * from stats 20 and 21.
     */
    public static final void initGame() {
        for (int i = 0; i < 2; ++i) {
            units[i] = new Kart();
            units[i].init();
        }
        Config.initView();
        field.initResources();
        Config.resetViewport();
        reserveA = GameLoop.readStat(20);
        reserveB = GameLoop.readStat(21);
        Config.buildMenus();
    }

    /**
     * Only a normal run on a rival stage loads the best recording; unitCount is 2 when one is
     * found, else 1.
     */
    private static void setupUnits() {
        int extra = 0;
        savedTeam = null;
        if (!suspended && hasRival) {
            savedTeam = GameLoop.getBestRecording(currentStage, 0);
        }
        if (savedTeam != null) {
            extra++;
        }
        unitCount = GameRenderer.clamp(extra + 1, 1, 2);
        units[0].setTuning(reserveA);
        units[0].trackId = reserveB;
    }

    /**
     * Resets per-run state, places each active kart at level offset 0, and sets up playback or
     * recording. Play starts paused behind the start prompt (menuActive) with no countdown
     * (delayTimer -1).
     */
    public static final void startGame(boolean withCue) {
        if (withCue) {
            GameLoop.showLoading(195);
        }
        Config.setupUnits();
        field.startLevel();
        menuActive = true;
        frameCount = 0;
        delayTimer = -1;
        Config.setAutoMode(false);
        messages = new String[16];
        messageTimers = new byte[16];
        int startPos = field.getLevelOffset(0);
        for (int i = 0; i < unitCount; ++i) {
            Kart unit;
            (unit = units[i]).visible = true;
            unit.stuck = false;
            unit.start(currentStage);
            unit.trackPos = startPos;
            unit.reset();
            // In stage mode 1 without the special rule, karts start already marked finished.
            if (stageMode != 1 || hasSpecialRule) continue;
            unit.finished = true;
        }
        int index = 0;
        // -1 never equals a real stat, so the first updateStats rewrites every digit.
        while (index < lastStatValues.length) {
            lastStatValues[index] = -1;
            ++index;
        }
        Config.markDirty(65535);
        Config.setStartTimes();
        Kart hero = units[0];
        // A suspended run replays the hero's saved bytes. Otherwise the rival, if any, is frozen
        // in place (stuck) and plays the best recording, and the hero records when the stage can
        // save a run.
        if (suspended) {
            hero.load(savedUnitState);
            hero.startPlayback();
        } else {
            if (hasRival && savedTeam != null) {
                Kart rival;
                (rival = units[1]).stuck = true;
                Config.applyGhostSetting();
                rival.load(savedTeam);
                rival.startPlayback();
            }
            if (hasSaveable) {
                hero.startRecording();
            }
        }
        field.updateCamera(true);
        if (withCue) {
            GameLoop.enterRace();
        }
    }

    /**
     * Dirty bit 64 is set only when the mode actually changes.
     */
    private static final void setAutoMode(boolean enabled) {
        if (enabled != autoMode) {
            Config.markDirty(64);
        }
        autoMode = enabled;
    }

    /**
     * Stat 8 decides whether the rival kart is drawn; it only applies when a recording was loaded.
     */
    private static final void applyGhostSetting() {
        if (savedTeam != null) {
            units[1].visible = GameLoop.readStat(8) != 0;
        }
    }

    public static final int getUnitCount() { return unitCount; }

    /**
     * An unknown kart yields 0, the same as the hero.
     */
    public static final int indexOfUnit(Kart unit) {
        int result = 0;
        int count = unitCount;
        for (int i = 0; i < count; ++i) {
            if (units[i] != unit) continue;
            result = i;
            break;
        }
        return result;
    }

    public static final Kart getUnit(int index) { return units[index]; }

    /**
     * Returns units[0] whenever at least one unit is active.
     */
    public static final Kart getActiveUnit() {
        int index = 0;
        if (0 >= unitCount) {
            index = unitCount - 1;
        }
        return units[index];
    }

    /**
     * Multiplying by 1024 and shifting back by 10 returns the input for magnitudes below 2^21;
     * larger ones overflow in the multiply.
     */
    private static final int fixedToInt(int value) { return value * 1024 >> 10; }

    /**
     * Starts the 30-update countdown to the result menu. A recording in progress is stopped, and
     * its bytes are kept for replay only on stages that allow saving state.
     */
    private static final void onHeroDeath() {
        delayTimer = 30;
        GameLoop.vibrate(64);
        Kart hero;
        if (hasSaveable && (hero = units[0]).isRecording()) {
            hero.stopRecording(false);
            if (canSaveState) {
                savedUnitState = hero.toByteArray();
            }
        }
    }

    /**
     * Fills six stats (minutes, seconds, hundredths, score, bonus count, resets) and writes
     * changed ones as digits into digitBuffer. Table 40 row s gives digit count (column 4), dirty
     * bits (column 2) and maximum (column 5). The offset advances for unchanged stats too, so each
     * stat keeps fixed positions.
     */
    private static void updateStats(Kart unit) {
        int time = Config.fixedToInt(unit.totalTime) * 60;
        statValues[0] = GameRenderer.toMinutes(time);
        statValues[1] = GameRenderer.toSeconds(time);
        statValues[2] = GameRenderer.toHundredths(time);
        statValues[3] = unit.runScore;
        statValues[4] = bonusCount;
        statValues[5] = unit.resetCount;
        int offset = 0;
        int stat = 0;
        while (stat < 6) {
            int digits = DataTable.getValue(40, stat, 4);
            int value = statValues[stat];
            if (value != lastStatValues[stat]) {
                lastStatValues[stat] = value;
                Config.markDirty(DataTable.getValue(40, stat, 2));
                int max = DataTable.getValue(40, stat, 5);
                // Values above the maximum show as the maximum. Example: max 999, 3 digits gives
                // divisor 100; 42 gives 0, 4, 2 and 1234 gives 9, 9, 9.
                int remaining = value < max ? value : max;
                int divisor = (max + 1) / 10;
                int position = offset;
                int digit = 0;
                while (digit < digits) {
                    int current = remaining / divisor;
                    remaining -= current * divisor;
                    divisor /= 10;
                    digitBuffer[position++] = current;
                    ++digit;
                }
            }
            offset += digits;
            ++stat;
        }
    }

    /**
     * Shows one status bar by priority: the first running effect, then a jumps bar, then long
     * front-only or rear-only frames, then the name of the kart's state with no bar. If the effect
     * flag is set but no timer is positive, nothing is drawn.
     */
    private static void drawUnitStatus(Graphics graphics, Kart unit, int y) {
        if (unit.effectActive) {
            for (int effect = 0; effect < 5; ++effect) {
                int timer;
                if ((timer = unit.getEffectTime(effect)) <= 0) continue;
                Config.drawStatBar(graphics, GameRenderer.getWidth2() >> 1, y, Kart.effectTable[effect][0], timer, Kart.effectTable[effect][1]);
                return;
            }
        } else if (unit.jumps != 0 && unit.jumps > -15) {
            // Shows 15 + jumps out of 15 for jumps between -14 and -1 or above 0; jumps -5 fills
            // 10 of 15.
            Config.drawStatBar(graphics, GameRenderer.getWidth2() >> 1, y, 150, 15 + unit.jumps, 15);
        } else if (unit.frontOnlyFrames > 15) {
            Config.drawStatBar(graphics, GameRenderer.getWidth2() >> 1, y, 39, unit.frontOnlyFrames, 35);
        } else if (unit.rearOnlyFrames > 15) {
            Config.drawStatBar(graphics, GameRenderer.getWidth2() >> 1, y, 40, unit.rearOnlyFrames, 30);
        } else {
            int label;
            // A negative state or one whose table-534 name is -1 draws nothing; max -1 makes
            // drawStatBar show only the label.
            if ((label = unit.state) < 0 || (label = DataTable.getValue(534, label, 0)) == -1) {
                return;
            }
            Config.drawStatBar(graphics, GameRenderer.getWidth2() >> 1, y, label, 0, -1);
        }
    }

    private static void drawUnitBars(Kart unit, int x, int y) {
        // blinks while the unit is on the track
        if (unit.isRiding() && (frameCount & 1) != 0) {
            return;
        }
        // Each row is capped at 5 icons and drawn left to right with a 1 px gap: pending (frame
        // 1), balance (frame 0), then last (frame 2).
        int balance = Math.min(unit.balance, 5);
        int pending = Math.min(unit.pendingTally, 5);
        int last = Math.min(unit.lastTally, 5);
        int iconWidth = GameRenderer.getSpriteWidth(7);
        GameRenderer.getSpriteHeight(7);
        int iconX = x + (iconWidth >> 1);
        for (int i = 0; i < pending; ++i) {
            GameRenderer.drawRegion(7, iconX, y, 1);
            iconX += iconWidth + 1;
        }
        for (int i = 0; i < balance; ++i) {
            GameRenderer.drawRegion(7, iconX, y, 0);
            iconX += iconWidth + 1;
        }
        for (int i = 0; i < last; ++i) {
            GameRenderer.drawRegion(7, iconX, y, 2);
            iconX += iconWidth + 1;
        }
    }

    /**
     * Draws the label centred at x with a 2 px bar below it as wide as the label. A value above
     * max prints the excess instead, unless max is -1; labelId -1 draws nothing.
     */
    private static final void drawStatBar(Graphics graphics, int x, int y, int labelId, int value, int max) {
        if (labelId == -1) {
            return;
        }
        String label = DataTable.getString(labelId);
        int font = GameRenderer.selectFont(0, -1138688, false);
        int labelWidth = GameRenderer.getStringWidth(label, font);
        Config.drawCenteredText(graphics, label, x, y, 17);
        int barY = y + (GameRenderer.getFontHeight(font) + 2);
        if (value <= max) {
            // Fixed-point fill: width 60, max 15, value 5 gives 61440 / 15 = 4096, 5 * 4096 >> 10
            // = 20 px.
            int filled = value * ((labelWidth << 10) / max) >> 10;
            int barX = x - (labelWidth >> 1);
            graphics.setColor(-16119286);
            // The dark copy, offset by 1 px, acts as a shadow under the filled part.
            graphics.fillRect(barX + 1, barY + 1, labelWidth, 2);
            graphics.setColor(-864252);
            graphics.fillRect(barX, barY, filled, 2);
        } else if (max != -1) {
            Config.drawCenteredText(graphics, String.valueOf(value - max), x, barY, 17);
        }
    }

    /**
     * Always uses font 0 in colour 16701443; the anchor decides the alignment, so callers also
     * pass RIGHT|TOP here.
     */
    private static final void drawCenteredText(Graphics graphics, String text, int x, int y, int anchor) {
        GameRenderer.drawText(graphics, GameRenderer.selectFont(0, 16701443, false), 16701443, text, x, y, anchor);
    }

    /**
     * Stats are refreshed before HudPanel paints.
     */
    private static final void paintUnit(Graphics graphics, Kart unit) {
        Config.updateStats(unit);
        int font = GameRenderer.selectFont(0, 10270191, false);
        GameRenderer.getFontHeight(font);
        HudPanel.paint(graphics);
        HudPanel.drawArrows();
        HudPanel.drawBoostBar(graphics, unit);
        Config.drawUnitStatus(graphics, unit, HudPanel.getSliderWidth());
        Config.drawUnitBars(unit, HudPanel.getLabelEnd(), HudPanel.getBaseline());
        // During a replay sprite 37 blinks, 5 frames on and 5 off, at least 20 px from the top.
        if (suspended && (frameCount / 5 & 1) != 0) {
            GameRenderer.drawSpriteAnchored(37, GameRenderer.getWidth2() - 4, Math.max(20, field.getClipBuffer()[1] + 2), 24);
        }
    }

    /**
     * Maps a 10-bit fraction onto 0..191: 512 gives 95, and 1024 or more gives 191.
     */
    private static int clampPercent(int value) {
        return GameRenderer.clamp(value * 191 >> 10, 0, 191);
    }

    /**
     * Paused karts keep their time. Mode 4 counts up, mode 5 counts down and pauses the kart at 0;
     * only the hero's timeout starts the end-of-run countdown.
     */
    private static void tickUnitTimers() {
        int timeMode = DataTable.getValue(541, stageType, 5);
        int index = 0;
        while (index < unitCount) {
            Kart unit;
            if (!(unit = units[index]).paused) {
                switch (timeMode) {
                    case 4: {
                        ++unit.totalTime;
                        break;
                    }
                    case 5: {
                        --unit.totalTime;
                        if (unit.totalTime <= 0) {
                            unit.totalTime = 0;
                            unit.pause();
                            if (index == 0) {
                                Config.onHeroDeath();
                            }
                        }
                    }
                }
            }
            ++index;
        }
    }

    /**
     * Bits accumulate until update clears them after the next paint.
     */
    private static final void markDirty(int mask) { dirtyMask |= mask; }

    /**
     * A partial refresh does nothing.
     */
    public static final void refresh(boolean full) {
        if (full) {
            Config.markDirty(65535);
            field.refreshIfNeeded(full);
            Config.applyGhostSetting();
        }
    }

    /**
     * Stat 22 is left with a single bit, so check 17 fails until another bit is added or feature 2
     * is on.
     */
    public static final void resetSettings() {
        GameLoop.writeStat(7, 1);
        GameLoop.writeStat(8, 1);
        GameLoop.writeStat(17, 511);
        GameLoop.writeStat(22, 1);
        reserveA = 0;
        reserveB = 0;
        GameLoop.writeStat(20, reserveA);
        GameLoop.writeStat(21, reserveB);
    }

    /**
     * Each case either returns early or sets state and param for the single setState call at the
     * end.
     */
    public static final void handleCommand(int command, int arg) {
        int state;
        int param;
        switch (command) {
            case 10:
                // Case 10 first restores the current stage's details if another stage was being
                // browsed, then continues as case 9.
                if (pendingStage != currentStage) {
                    Config.selectStage(currentStage);
                }
                // falls through
            case 9:
                suspended = false;
                // Unless check 17 passes (more than one bike is open), the bike choice is reset and
                // the menu closes instead of opening the next one.
                if (!GameLoop.passesCheck(17, -1)) {
                    reserveA = 0;
                    GameLoop.closeMenu(8);
                    return;
                }
                state = 5;
                param = 3;
                break;
            case 11:
                // Case 11 sets replay mode; startGame will load the hero from savedUnitState.
                suspended = true;
                if (pendingStage != currentStage) {
                    Config.selectStage(currentStage);
                }
                GameLoop.closeMenu(8);
                return;
            case 12: {
                // Unlocks are granted only for stages 7 to 36, and only when this run's medal is
                // better than the one held before it (rewardTier). One stage unlocks, or two on a
                // first clear with gold. Example: stage 10, no earlier medal, gold now unlocks the
                // first two locked stages from 11 upward.
                if (lastRewardTier != 0 && currentStage >= 7 && currentStage < 37 && (rewardTier == 0 || rewardTier > lastRewardTier)) {
                    int toUnlock = 1;
                    if (rewardTier == 0 && lastRewardTier == 1) {
                        toUnlock = 2;
                    }
                    int unlocked = 0;
                    for (int stage = currentStage + 1; stage < 37; stage++) {
                        if (!Config.isEnabled(7, stage)) {
                            GameLoop.addItem(17, stage);
                            if (++unlocked >= toUnlock) {
                                break;
                            }
                        }
                    }
                    // Raising rewardTier makes a repeated command grant nothing more for the same
                    // result.
                    rewardTier = lastRewardTier;
                    if (unlocked > 0 && Config.tryOpenDialog(unlocked > 1 ? 1 : 0)) {
                        return;
                    }
                }
                // Each of the 14 table-544 rows is a goal over a stage group (-1 meaning all
                // stages outside groups 200 and 204) with a required tier; a reached goal offers
                // its reward through tryOpenDialog.
                for (int row = 0; row < 14; row++) {
                    int group = DataTable.getValue(544, row, 0);
                    int tier = DataTable.getValue(544, row, 1);
                    boolean reached = true;
                    for (int stage = 0; stage < 47; stage++) {
                        int stageGroup = DataTable.getValue(542, stage, 0);
                        if (group == -1 && stageGroup != 200 && stageGroup != 204 || group != -1 && group == stageGroup) {
                            if (tier != 0) {
                                int stageTier;
                                // A stage counts as reached only with a medal at least as good as
                                // the row's tier (numerically no larger).
                                if ((stageTier = Config.getRequirementTier(stage)) == 0 || stageTier == 4 || stageTier > tier) {
                                    reached = false;
                                    break;
                                }
                            } else {
                                // With tier 0 the scan stops at the first stage of the group: the
                                // goal counts as reached exactly when that stage is in set 17.
                                if (GameLoop.hasItem(17, stage)) {
                                    break;
                                }
                                reached = false;
                            }
                        }
                    }
                    // Rewards already shown once make tryOpenDialog return false, so the scan
                    // moves on to the next goal.
                    if (reached && Config.tryOpenDialog(DataTable.getValue(544, row, 2))) {
                        return;
                    }
                }
                if (hasPendingAction) {
                    hasPendingAction = false;
                    GameLoop.setState(5, 19);
                    GameLoop.refreshMenu();
                    return;
                }
                // Stat 23 marks that all 37 stages 0..36 hold a medal; the one-time message reuses
                // state 5, 18 with text 220.
                if (GameLoop.readStat(23) == 0) {
                    int completed = 0;
                    for (int stage = 0; stage < 37; stage++) {
                        int stageTier;
                        if ((stageTier = Config.getRequirementTier(stage)) > 0 && stageTier < 4) {
                            completed++;
                        }
                    }
                    if (completed == 37) {
                        GameLoop.writeStat(23, 1);
                        DataTable.setText(237, DataTable.getString(220));
                        state = 5;
                        param = 18;
                        break;
                    }
                }
                GameLoop.resetSelection();
                // With no medal on the current stage the command ends without a state change.
                if (Config.getRequirementTier(currentStage) != 0) {
                    state = 6;
                    param = 12;
                    break;
                }
                return;
            }
            case 15:
                state = 7;
                param = Config.getStageMenu(currentStage);
                break;
            case 16: {
                // On the last stage of its menu the cursor moves to the next group in menu 6;
                // otherwise the next unlocked stage is selected in the current stage menu.
                if (Config.isLastOnMenu(currentStage)) {
                    GameLoop.selectSlot(6, GameLoop.indexOfSlot(6, Config.getNextGroupMenu(currentStage)));
                    state = 6;
                    param = 6;
                    break;
                }
                int menuId = Config.getStageMenu(currentStage);
                int slot = GameLoop.indexOfSlot(menuId, Config.findNextUnlocked(currentStage));
                GameLoop.selectSlot(menuId, slot);
                state = 6;
                param = menuId;
                break;
            }
            case 36:
                Config.fillPickupMenu(arg);
                state = 5;
                param = 27;
                break;
            case 45:
                field.markDirty();
                state = 5;
                param = arg;
                break;
            case 46:
                // The parent of menu 16 becomes the menu the stage was picked from.
                selectedItem = -1;
                Config.selectStage(arg);
                GameLoop.setMenuParent(16, GameLoop.getCurrentMenu());
                state = 5;
                param = 2;
                break;
            case 47:
                // The backups hold the choice highlighted in menus 3 to 5, since paintRow updates
                // them as the cursor moves; here they become the stored choice in stats 20 and 21.
                reserveA = backupReserveA;
                reserveB = backupReserveB;
                GameLoop.writeStat(20, reserveA);
                GameLoop.writeStat(21, reserveB);
                if (GameLoop.getCurrentMenu() == 4) {
                    state = 5;
                    param = 6;
                    break;
                }
                GameLoop.closeMenu(8);
                return;
            case 53:
                field.getCameraPos(selectionBuffer);
                return;
            case 65: {
                // Only when stage 36 is both current and pending: arg 4 grants bronze, 5 silver,
                // and any other value gold to stages 0 to 36, each through setLevelTier so stored
                // medals are never lowered.
                if (currentStage == pendingStage && currentStage == 36) {
                    int tier = 1;
                    switch (arg) {
                        case 4:
                            tier = 3;
                            break;
                        case 5:
                            tier = 2;
                            break;
                        default:
                            break;
                    }
                    for (int stage = 0; stage < 37; stage++) {
                        Config.setLevelTier(stage, tier);
                    }
                    return;
                }
                return;
            }
            case 67:
                selectedItem = -1;
                System.gc();
                Config.selectStage(7);
                GameLoop.setMenuParent(16, 0);
                reserveA = 0;
                reserveB = 0;
                state = 8;
                param = -1;
                break;
            default:
                return;
        }
        GameLoop.setState(state, param);
    }

    /**
     * Fills prompt text 237 for a table-543 reward row. Kind 1 shows the number in column 2. Kind
     * 2 unlocks the stage in column 2 (set 17) and names it by its table-545 row or stage type.
     * Kind 3 adds the item in column 2 to set 22 and shows the row's label. The kind's table-539
     * row gives the text slot.
     */
    private static final void showItemPrompt(int reward) {
        int kind = DataTable.getValue(543, reward, 1);
        int label = DataTable.getValue(543, reward, 0);
        int textId = DataTable.getValue(539, kind, 0);
        switch (kind) {
            case 1:
                DataTable.setString(textId, String.valueOf(DataTable.getValue(543, reward, 2)));
                break;
            case 2: {
                int stage = DataTable.getValue(543, reward, 2);
                int type = DataTable.getValue(542, stage, 1);
                GameLoop.addItem(17, stage);
                int row;
                int table;
                int index;
                if ((row = DataTable.findRow(545, 3, stage)) >= 0) {
                    table = 545;
                    index = row;
                } else {
                    table = 541;
                    index = type;
                }
                DataTable.setString(textId, DataTable.getString(DataTable.getValue(table, index, 0)));
                break;
            }
            case 3:
                lastItemId = DataTable.getValue(543, reward, 2);
                GameLoop.addItem(22, lastItemId);
                DataTable.setString(textId, DataTable.getString(label));
                break;
            default:
                break;
        }
        DataTable.setText(237, DataTable.getString(textId));
    }

    /**
     * Makes the stage pending and writes its description texts: 76 type name, 77 goal, 78 and 79
     * special title and description (empty without a table-545 row), strings 6 for the three
     * targets, and text 30 for the best result.
     */
    private static final void selectStage(int stage) {
        pendingStage = stage;
        selectedItem = -1;
        selectedItem = DataTable.findRow(545, 3, stage);
        int type = DataTable.getValue(542, stage, 1);
        int bronze = DataTable.getValue(542, stage, 7);
        int silver = DataTable.getValue(542, stage, 8);
        int gold = DataTable.getValue(542, stage, 9);
        int format = DataTable.getValue(540, DataTable.getValue(541, type, 3), 2);
        if (Config.hasSelection()) {
            int title = DataTable.getValue(545, selectedItem, 1);
            int description = DataTable.getValue(545, selectedItem, 2);
            DataTable.setText(78, DataTable.getString(title));
            DataTable.setText(79, DataTable.getString(description));
        } else {
            DataTable.setText(78, "");
            DataTable.setText(79, "");
        }
        DataTable.setText(76, DataTable.getString(DataTable.getValue(541, type, 0)));
        int goalText = DataTable.getValue(541, type, 2);
        // Column 10 means different things by type: a time limit for type 3 and a required-item
        // bitmask for types 4 and 10.
        if (type == 3) {
            DataTable.setString(goalText, Config.formatValue(DataTable.getValue(542, stage, 10), 0));
        } else if (type == 4 || type == 10) {
            StringBuffer list = Config.buildItemList(stage, 0, true);
            DataTable.setString(goalText, list.toString());
        }
        DataTable.setText(77, DataTable.getString(goalText));
        String[] targets;
        (targets = new String[3])[0] = Config.formatValue(bronze, format);
        targets[1] = Config.formatValue(silver, format);
        targets[2] = Config.formatValue(gold, format);
        DataTable.setStrings(6, targets);
        DataTable.setText(7, "");
        Config.updateBestText(stage);
    }

    /**
     * Lists each item set in the stage's required mask (column 10) but not in collected, one per
     * line, with a trailing newline. Example: required 0b101, collected 0b001 lists only item 2.
     * longNames chooses name column 1 over column 0.
     */
    private static StringBuffer buildItemList(int stage, int collected, boolean longNames) {
        StringBuffer list = new StringBuffer();
        int required = DataTable.getValue(542, stage, 10);
        for (int item = 0; item < 18; item++) {
            int bit = 1 << item;
            if ((required & bit) != 0 && (collected & bit) == 0) {
                list.append(DataTable.getString(DataTable.getValue(534, item, longNames ? 1 : 0)));
                list.append('\n');
            }
        }
        return list;
    }

    /**
     * Menus 3 to 5 label their slots from tables 535 (reserveA) and 548 (reserveB) and highlight
     * the current choice. Menu 12 with arg 2 restores the current stage's details. Menu 14 writes
     * string 10 from stat 8, and menu 1 refreshes the stage details.
     */
    public static final void onMenuOpen(int menuId, int arg) {
        switch (menuId) {
            case 3:
            case 4:
            case 5:
                if (!Config.hasSidePage(arg)) {
                    // Backups are taken only when not coming from a side page. Command 47 later
                    // restores from them, undoing any preview made with the cursor.
                    backupReserveA = reserveA;
                    backupReserveB = reserveB;
                    // With null graphics and parkOnly, this only moves both preview sprites to
                    // their start points so the next paints slide them in.
                    Config.animatePreview(null, true, true, GameLoop.leftMargin);
                }
                if (menuId == 4) {
                    Config.fillMenuLabels(4, 548, 0, backupReserveB);
                    return;
                }
                GameLoop.setMenuParent(menuId, 2);
                Config.fillMenuLabels(5, 548, 0, backupReserveB);
                Config.fillMenuLabels(3, 535, 0, backupReserveA);
                return;
            case 12:
                if (arg == 2 && pendingStage != currentStage) {
                    Config.selectStage(currentStage);
                }
                GameLoop.settleSelection(menuId);
                return;
            default:
                if (menuId == 14) {
                    DataTable.setString(10, DataTable.getString(GameLoop.readStat(8) != 0 ? 134 : 135));
                    return;
                }
                if (menuId == 1) {
                    Config.selectStage(currentStage);
                }
                return;
        }
    }

    /**
     * The check reads pendingStage, not the argument, and so does the best score lookup; without a
     * medal, text 30 shows strings 154 and 244.
     */
    private static void updateBestText(int stage) {
        if (Config.isEnabled(9, stage)) {
            int goal = DataTable.getValue(541, DataTable.getValue(542, pendingStage, 1), 3);
            int format = DataTable.getValue(540, goal, 0);
            int label = DataTable.getValue(540, goal, 3);
            String best = Config.formatValue(GameLoop.getBestScore(pendingStage, 0), format);
            DataTable.setTexts(30, DataTable.getString(label), best);
        } else {
            DataTable.setTexts(30, DataTable.getString(154), DataTable.getString(244));
        }
    }

    /**
     * Slots with id -1 are left alone. Locked slots show label 105; unlocked ones take column
     * column of row id in table and are selected when their id equals selected.
     */
    private static void fillMenuLabels(int menuId, int table, int column, int selected) {
        int count = GameLoop.countSlots(menuId);
        for (int slot = 0; slot < count; slot++) {
            int id;
            if ((id = GameLoop.getSlotId(menuId, slot)) != -1) {
                if (GameLoop.isSlotUnlocked(menuId, slot)) {
                    GameLoop.setSlotLabel(menuId, slot, DataTable.getValue(table, id, column));
                    if (selected >= 0 && id == selected) {
                        GameLoop.selectSlot(menuId, slot);
                    }
                } else {
                    GameLoop.setSlotLabel(menuId, slot, 105);
                }
            }
        }
    }

    /**
     * Answers numbered menu conditions. 6: the menu has an unlocked stage slot. 7: stage below 47
     * that is unlocked or feature 1. 8: a later stage is unlocked. 9: the pending stage has a
     * medal. 13: a replay exists. 16: a rival recording is loaded. 17: stat 22 has more than one
     * bit or feature 2. 18: item in set 22 or feature 2. Unknown codes return true.
     */
    public static final boolean isEnabled(int check, int value) {
        switch (check) {
            case 6: {
                int menuId = value;
                int count = GameLoop.countSlots(value);
                for (int slot = 0; slot < count; slot++) {
                    if (GameLoop.getSlotKind(menuId, slot) == 46 && Config.isEnabled(7, GameLoop.getSlotId(menuId, slot))) {
                        return true;
                    }
                }
                return false;
            }
            case 7:
                if (value < 47 && (GameRenderer.isFeatureEnabled(1) || GameLoop.hasItem(17, value))) {
                    return true;
                }
                return false;
            case 8:
                if (Config.findNextUnlocked(currentStage) > -1) {
                    return true;
                }
                return false;
            case 9:
                if (Config.getRequirementTier(pendingStage) != 0) {
                    return true;
                }
                return false;
            case 11:
                return Config.isInGame();
            case 12:
                return true;
            case 13:
                if (savedUnitState != null) {
                    return true;
                }
                return false;
            case 14:
                return Config.isSuspended();
            case 15:
                if (!Config.isSuspended()) {
                    return true;
                }
                return false;
            case 16:
                if (savedTeam != null) {
                    return true;
                }
                return false;
            case 17: {
                int flags = GameLoop.readStat(22);
                if (!GameRenderer.isFeatureEnabled(2) && GameRenderer.bitCount(flags) <= 1) {
                    return false;
                }
                return true;
            }
            case 18:
                if (!GameRenderer.isFeatureEnabled(2) && !GameLoop.hasItem(22, value)) {
                    return false;
                }
                return true;
            case 19:
                return true;
            default:
                return true;
        }
    }

    /**
     * Returns the first stage after the given one that passes check 7, or -1; stage 46 always
     * gives -1.
     */
    private static final int findNextUnlocked(int stage) {
        stage++;
        for (int next = stage; next < 47; next++) {
            if (Config.isEnabled(7, next)) {
                return next;
            }
        }
        return -1;
    }

    /**
     * Nothing is drawn for non-opaque menus, and only the clip fill before the data tables are
     * ready. Otherwise it draws the top bar, bottom strip and, with offsetX > 0, a left strip,
     * then icon 16 (anchor LEFT|BOTTOM), the sparkline along the right edge.
     */
    public static final void paintOverlay(Graphics graphics, int menuId, int offsetX) {
        if (GameLoop.isMenuOpaque() == 0) {
            return;
        }
        GameRenderer.fillClip(-11534336);
        if (DataTable.isReady() == 0) {
            return;
        }
        int height = GameRenderer.getHeight2();
        int width = GameRenderer.getWidth2();
        int barHeight = GameLoop.barHeight;
        int bottom = GameRenderer.getContentHeight() - 4;
        graphics.setColor(-12451840);
        graphics.fillRect(0, 0, width, barHeight);
        graphics.fillRect(0, bottom, width, height - bottom);
        if (offsetX > 0) {
            graphics.fillRect(0, 0, offsetX, height);
        }
        int showIcon = 1;
        switch (menuId) {
            case 3:
            case 5:
            case 16:
            case 17: {
                showIcon = 0;
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                showIcon = 0;
            }
        }
        if (showIcon != 0) {
            GameRenderer.drawSpriteAnchored(16, offsetX, GameRenderer.getContentHeight(), 4 | 0x20);
        }
        Config.drawSparkline(graphics, width, barHeight, bottom);
    }

    /**
     * Draws per-menu extras and returns 1 only when a result panel was drawn (menu 17, or menu 16
     * unless stage type 4).
     */
    public static final int paintRow(Graphics graphics, int nodeId, int rowIndex, int offsetX) {
        boolean mode = false;
        switch (nodeId) {
            case 27: {
                int lines = 3;
                if (GameRenderer.isLandscape()) {
                    lines = 2;
                }
                // The cursor is placed so the span of the last 3 slots (2 in landscape) ends at
                // the screen bottom.
                GameLoop.setCursorY(GameRenderer.getHeight2() - GameLoop.getSlotSpan(nodeId, lines));
                int itemId = GameLoop.getSlotId(nodeId, 0);
                field.paint(graphics, itemId);
                break;
            }
            case 3:
            case 4:
            case 5:
                GameLoop.setCursorY(GameRenderer.getHeight2() - GameLoop.getSlotSpan(nodeId, 3));
                // Painting a highlighted kind-47 slot stores its id as the previewed choice, which
                // is how moving the cursor changes the preview.
                if (GameLoop.getSlotKind(nodeId, rowIndex) == 47) {
                    if (nodeId == 3) {
                        backupReserveA = GameLoop.getSlotId(nodeId, rowIndex);
                    }
                    if (nodeId == 5 || nodeId == 4) {
                        backupReserveB = GameLoop.getSlotId(nodeId, rowIndex);
                    }
                    Config.animatePreview(graphics, nodeId == 3, false, offsetX);
                }
                if (Config.hasSidePage(nodeId)) {
                    int arrowWidth = GameRenderer.getSpriteWidth(1);
                    int arrowHeight = GameRenderer.getSpriteHeight(1);
                    GameRenderer.drawRegion(1, arrowWidth + offsetX, GameLoop.barHeight + arrowHeight, 0);
                    GameRenderer.drawRegion(1, GameRenderer.getWidth2() - arrowWidth, GameLoop.barHeight + arrowHeight, 1);
                    break;
                }
                break;
            case 17:
                Config.drawLabelRow(graphics);
                mode = true;
                break;
            case 16:
                if (stageType != 4) {
                    Config.drawLabelRowAlt(graphics);
                    mode = true;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                Config.drawSlotRow(graphics, nodeId, rowIndex, offsetX);
        }
        return mode ? 1 : 0;
    }

    /**
     * Only stage slots (kind 46) draw a preview. The view is clipped between the menu top and 4 px
     * above the content bottom, shifted by xOffset, and then the type and medal icons are added.
     */
    private static void drawSlotRow(Graphics g, int menuId, int slotIndex, int xOffset) {
        GameLoop.setCursorY(GameRenderer.getHeight2() - GameLoop.getSlotSpan(menuId, 3));
        if (GameLoop.getSlotKind(menuId, slotIndex) == 46) {
            int stage = GameLoop.getSlotId(menuId, slotIndex);
            GameRenderer.pushClipOn(g);
            int top = GameLoop.getTopY();
            int bottom = GameRenderer.getContentHeight() - 4;
            GameRenderer.clipIntersects(g.getClipX() + xOffset, top, g.getClipWidth(), bottom - top);
            field.renderView(g, stage);
            GameRenderer.popClipOn(g);
            Config.drawSlotExtras(stage);
        }
    }

    /**
     * Slides the two preview sprites toward target points, a quarter of the remaining distance per
     * call (256/1024) in 10-bit fixed point. Example: 0 toward 100 reaches 25, then 43.75. scroll1
     * always carries the table-535 sprite and scroll2 the table-548 sprite; bikeFirst swaps their
     * targets.
     */
    private static void animatePreview(Graphics g, boolean bikeFirst, boolean parkOnly, int startX) {
        int originX = 0;
        int originY = 0;
        if (g != null) {
            originX = g.getTranslateX();
            originY = g.getTranslateY();
            // Translation is undone so positions are absolute; it is restored at the end.
            g.translate(-originX, -originY);
        }
        int top = GameLoop.getTopY() + 4;
        int bottom = GameLoop.getBottomY();
        int carSprite = DataTable.getValue(535, backupReserveA, 1);
        int riderSprite = DataTable.getValue(548, backupReserveB, 1);
        int first;
        int second;
        if (bikeFirst) {
            first = carSprite;
            second = riderSprite;
        } else {
            first = riderSprite;
            second = carSprite;
        }
        int availableWidth = GameRenderer.getWidth2() - startX;
        int availableHeight = bottom - top;
        int firstHeight = DataTable.getRowCount(first);
        int secondHeight = DataTable.getRowCount(second);
        // Sprite tables give height as row count and width as column count. The first sprite's
        // target is about 6% (60/1024) in from startX and a quarter of the spare height below the
        // top, never above it.
        int startStartX = startX + (availableWidth * 60 >> 10);
        int startStartY;
        if ((startStartY = top + (availableHeight - firstHeight >> 2)) < top) {
            startStartY = top;
        }
        // The second sprite's target sits right-aligned about 5% (50/1024) from the edge, a
        // quarter of the spare height above the bottom, and never above y 4.
        int startEndX = startX + availableWidth - DataTable.getColumnCount(second) - (availableWidth * 50 >> 10);
        int startEndY;
        if ((startEndY = bottom - secondHeight - (availableHeight - secondHeight >> 2)) > bottom - secondHeight) {
            startEndY = bottom - secondHeight;
        }
        if (startEndY < 4) {
            startEndY = 4;
        }
        int firstX = startStartX << 10;
        int firstY = startStartY << 10;
        int secondX = startEndX << 10;
        int secondY = startEndY << 10;
        // With parkOnly the sprites are parked off target and nothing is drawn. The first sprite
        // sits one sprite width to the left of its target, and the second sits its own height
        // above y 0.
        if (parkOnly) {
            scrollX1 = firstX - (DataTable.getColumnCount(first) << 10);
            scrollY1 = firstY;
            scrollX2 = secondX;
            scrollY2 = -(DataTable.getRowCount(second) << 10);
        } else {
            int sprite;
            int spriteX;
            int spriteY;
            if (bikeFirst) {
                scrollX1 += (firstX - scrollX1) * 256 >> 10;
                scrollY1 += (firstY - scrollY1) * 256 >> 10;
                scrollX2 += (secondX - scrollX2) * 256 >> 10;
                scrollY2 += (secondY - scrollY2) * 256 >> 10;
                // The focused sprite is drawn last, over its extra column-2 layer, so it appears
                // on top.
                GameRenderer.drawSpriteAt(riderSprite, scrollX2 >> 10, scrollY2 >> 10);
                GameRenderer.drawSpriteAt(DataTable.getValue(535, backupReserveA, 2), scrollX1 >> 10, scrollY1 >> 10);
                sprite = carSprite;
                spriteX = scrollX1 >> 10;
                spriteY = scrollY1;
            } else {
                scrollX1 += (secondX - scrollX1) * 256 >> 10;
                scrollY1 += (secondY - scrollY1) * 256 >> 10;
                scrollX2 += (firstX - scrollX2) * 256 >> 10;
                scrollY2 += (firstY - scrollY2) * 256 >> 10;
                GameRenderer.drawSpriteAt(carSprite, scrollX1 >> 10, scrollY1 >> 10);
                GameRenderer.drawSpriteAt(DataTable.getValue(548, backupReserveB, 2), scrollX2 >> 10, scrollY2 >> 10);
                sprite = riderSprite;
                spriteX = scrollX2 >> 10;
                spriteY = scrollY2;
            }
            GameRenderer.drawSpriteAt(sprite, spriteX, spriteY >> 10);
        }
        if (g != null) {
            g.translate(originX, originY);
        }
    }

    /**
     * Icon 3 takes its frame from the stage type's column 1; a medal adds icon 4 below it with
     * frame tier - 1.
     */
    private static void drawSlotExtras(int slotValue) {
        int iconY = GameLoop.barHeight;
        int behavior = DataTable.getValue(541, DataTable.getValue(542, slotValue, 1), 1);
        int tier = Config.getRequirementTier(slotValue);
        int halfWidth = Math.max(GameRenderer.getSpriteWidth(3), GameRenderer.getSpriteWidth(4)) >> 1;
        int iconHeight = GameRenderer.getSpriteHeight(3);
        int iconX = GameRenderer.getWidth2() - halfWidth - 4;
        GameRenderer.drawRegion(3, iconX, iconY, behavior);
        if (tier > 0) {
            GameRenderer.drawRegion(4, iconX, iconY + (iconHeight + 4), tier - 1);
        }
    }

    /**
     * Medal result panel. The text rows are right-aligned by drawTextAt, so centerX is the right
     * edge of texts 233 and 235, and texts 232 and 236 end at 950/1024 of the width. The 548
     * sprite sits below the rows with the medal icon at its right.
     */
    private static final void drawLabelRow(Graphics graphics) {
        int sprite = DataTable.getValue(548, reserveB, 1);
        int font = GameRenderer.selectFont(1, -1138688, false);
        int rowWidth = GameRenderer.getFontHeight(font) + 2;
        int stackHeight = DataTable.getRowCount(sprite);
        int sectionHeight = 6 * rowWidth;
        int space = GameRenderer.getContentHeight() - GameLoop.getTopY();
        int labelY;
        // Centres the six text rows plus sprite in the space below the menu top, never starting
        // above it.
        if ((labelY = GameLoop.getTopY() + (space - stackHeight - sectionHeight >> 1) + (rowWidth >> 1)) < GameLoop.getTopY()) {
            labelY = GameLoop.getTopY();
        }
        int centerX = GameLoop.leftMargin + (GameRenderer.getWidth2() - GameLoop.leftMargin >> 1);
        int rightX = GameLoop.leftMargin + (GameRenderer.getWidth2() - GameLoop.leftMargin - DataTable.getColumnCount(sprite) - GameRenderer.getSpriteWidth(4) >> 1);
        int barY = Math.min(labelY + (rowWidth << 2) + (rowWidth >> 1), GameRenderer.getHeight2() - stackHeight - 4);
        GameRenderer.drawSpriteAt(sprite, rightX, barY);
        GameRenderer.drawRegion(4, rightX + DataTable.getColumnCount(sprite) + (GameRenderer.getSpriteWidth(4) >> 1), barY + (stackHeight >> 1), lastRewardTier - 1);
        Config.drawLabelText(graphics, labelY, centerX, 233);
        labelY += rowWidth;
        Config.drawLabelText(graphics, labelY, centerX, 235);
        labelY += rowWidth;
        int zoneWidth = GameLoop.leftMargin + ((GameRenderer.getWidth2() - GameLoop.leftMargin) * 950 >> 10);
        Config.drawLabelText(graphics, labelY, zoneWidth, 232);
        Config.drawLabelText(graphics, labelY + rowWidth, zoneWidth, 236);
    }

    /**
     * No-medal panel: headline 231 wraps at its first space when wider than the content, which
     * also pushes the sprite down one row. The missing requirement or target (234) goes last.
     */
    private static final void drawLabelRowAlt(Graphics graphics) {
        int sprite = DataTable.getValue(548, reserveB, 1);
        int font = GameRenderer.selectFont(1, -1138688, false);
        int rowWidth = GameRenderer.getFontHeight(font) + 2;
        int stackHeight = DataTable.getRowCount(sprite);
        int sectionHeight = 6 * rowWidth;
        int rightLimit = GameRenderer.getContentHeight() - GameLoop.getTopY();
        int labelY;
        if ((labelY = GameLoop.getTopY() + (rightLimit - stackHeight - sectionHeight >> 1) + (rowWidth >> 1)) < GameLoop.getTopY()) {
            labelY = GameLoop.getTopY();
        }
        int centerX = GameLoop.leftMargin + (GameRenderer.getWidth2() - GameLoop.leftMargin >> 1);
        String headline;
        int wrapHint = GameRenderer.getStringWidth(headline = DataTable.getString(231), font) > GameRenderer.getWidth2() - GameLoop.leftMargin - 4 && headline.indexOf(32) >= 0 ? 1 : 0;
        int anchorY = Math.min(labelY + (rowWidth << 2) + (rowWidth >> 1) + (wrapHint != 0 ? rowWidth : 0), GameRenderer.getHeight2() - stackHeight - 4);
        GameRenderer.drawSpriteAt(sprite, GameLoop.leftMargin + (GameRenderer.getWidth2() - GameLoop.leftMargin - DataTable.getColumnCount(sprite) >> 1), anchorY);
        Config.drawLabelText(graphics, labelY, centerX, 233);
        labelY += rowWidth;
        Config.drawLabelText(graphics, labelY, centerX, 235);
        labelY += rowWidth;
        int zoneWidth = GameLoop.leftMargin + ((GameRenderer.getWidth2() - GameLoop.leftMargin) * 950 >> 10);
        if (wrapHint != 0) {
            int splitPos = headline.indexOf(32);
            String prefix = headline.substring(0, splitPos);
            String suffix = headline.substring(splitPos + 1);
            Config.drawTextAt(graphics, labelY, zoneWidth, prefix);
            labelY += rowWidth;
            headline = suffix;
        }
        Config.drawTextAt(graphics, labelY, zoneWidth, headline);
        Config.drawTextAt(graphics, labelY + rowWidth, zoneWidth, DataTable.getString(234));
    }

    private static void drawLabelText(Graphics graphics, int y, int right, int textId) { Config.drawTextAt(graphics, y, right, DataTable.getString(textId)); }

    /**
     * Right-aligns text so it ends at right, but never starts left of leftMargin + 2; anchor 20 is
     * LEFT|TOP.
     */
    private static void drawTextAt(Graphics graphics, int y, int right, String text) {
        int font = GameRenderer.selectFont(1, -1138688, false);
        int x = right - GameRenderer.getStringWidth(text, font);
        int minX = GameLoop.leftMargin + 2;
        if (x < minX) {
            x = minX;
        }
        GameRenderer.drawText(graphics, font, -1138688, text, x, y, 20);
    }

    /**
     * Does nothing until the data tables are loaded; the field is created on first use and always
     * given the full screen.
     */
    private static void initView() {
        if (DataTable.getLoadState() == 0) {
            return;
        }
        if (field == null) {
            Config.createField();
        }
        viewTop = 0;
        viewLeft = 0;
        viewWidth = GameRenderer.getWidth2();
        viewHeight = GameRenderer.getHeight2();
        field.setViewport(viewLeft, viewTop, viewWidth - viewLeft, viewHeight - viewTop);
    }

    public static final int getMaxIndex() { return 63; }

    private static final void createField() { field = new Solver(); }

    public static final int MBOOSTER_MAX_INSTANCES = 0;
    public static int frameCount;
    private static boolean menuActive = true;
    private static int delayTimer;
    private static boolean needsRefresh;
    private static boolean painted;
    private static boolean suspended;
    private static boolean hasPendingAction;
    private static int currentStage;
    private static int lastRewardTier;
    private static int rewardTier;
    private static int pendingStage;
    private static int reserveA;
    private static int reserveB;
    private static int lastItemId;
    private static int stageType;
    private static int stageMode;
    private static int stageOffset;
    private static boolean hasSpecialRule;
    private static int bonusCount;
    private static int unitCount;
    private static final Kart[] units = new Kart[2];
    private static Solver field;
    private static int messageCount;
    private static String[] messages;
    private static byte[] messageTimers;
    private static int lastMessageCount;
    private static final int[] statValues = new int[6];
    private static final int[] lastStatValues = new int[6];
    public static final int[] digitBuffer = new int[14];
    private static int dirtyMask;
    public static boolean autoMode;
    private static final int[] selectionBuffer = new int[2];
    private static boolean hasRival;
    private static boolean canSaveState;
    private static boolean hasSaveable;
    private static byte[] savedUnitState;
    private static byte[] savedTeam;
    private static int peakValue;
    private static int backupReserveA;
    private static int backupReserveB;
    private static int scrollX1;
    private static int scrollY1;
    private static int scrollX2;
    private static int scrollY2;
    private static int selectedItem = -1;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
}
