/*
 * Lays out and paints the race HUD from sprite sizes held in the data table. setBounds must run
 * first. It stores the panel rectangle and a text origin that centres sprite 27 horizontally and
 * rests it on the panel's bottom edge. Every paint method and layout getter then reads these
 * statics. paint draws three sprites under a clip, then the kart markers and the digit grid, while
 * drawArrows and drawBoostBar are called on their own.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HudPanel
{
    private static int left;
    private static int top;
    private static int right;
    private static int bottom;
    private static int textX;
    private static int textY;

    public static final void setBounds(int x, int y, int w, int h)
    {
        int panelW = DataTable.getColumnCount(27);
        int panelH = DataTable.getRowCount(27);
        int width = w;
        int height = h;
        left = x;
        int rightEdge = x + width;
        right = rightEdge;
        top = y;
        int bottomEdge = y + height;
        bottom = bottomEdge;
        // Subtraction binds tighter than the shift, so this is (width - panelW) / 2, e.g. width
        // 240 and sprite width 200 give x + 20. textY puts sprite 27 flush with the bottom edge.
        textX = x + (width - panelW >> 1);
        textY = y + (height - panelH);
    }

    public static final int getSliderWidth()
    {
        return 2 * (6 + DataTable.getRowCount(29));
    }

    public static final int getLabelEnd()
    {
        return textX + 15 + DataTable.getColumnCount(28) + DataTable.getColumnCount(35);
    }

    public static final int getBaseline()
    {
        return textY - DataTable.getRowCount(28);
    }

    public static final void paint(Graphics g)
    {
        int screenW = GameRenderer.getWidth2();
        int textH = DataTable.getRowCount(28);
        int hudTextY = textY;
        int hudTextX = textX + 15;
        int baseY = hudTextY - textH;
        int panelY = 6;
        // Centres sprite 29 across the screen width, again as (screenW - spriteWidth) >> 1, at a
        // fixed y of 6.
        int baseX = screenW - DataTable.getColumnCount(29) >> 1;
        GameRenderer.pushClipOn(g);
        // The panel clip covers only these three sprites; markers and the grid are drawn after it
        // is popped.
        GameRenderer.clipIntersects(left, top, right - left, bottom - top);
        GameRenderer.drawSpriteAt(27, textX, textY);
        GameRenderer.drawSpriteAt(28, hudTextX, baseY);
        GameRenderer.drawSpriteAt(29, baseX, panelY);
        GameRenderer.popClipOn(g);
        drawMarkers(g, baseX, panelY);
        drawGrid();
    }

    private static void drawMarkers(Graphics g, int baseX, int baseY)
    {
        int startX = baseX + 3;
        int startY = baseY + 2;
        // A value of zero or below draws no arrow and leaves paused karts at their own positions.
        int playerArrowPos = Config.getPeakPercent();
        if (playerArrowPos > 0)
            GameRenderer.drawSpriteAnchored(36, startX + playerArrowPos, startY - 1, Graphics.HCENTER | Graphics.TOP);
        int kartCount = Config.getUnitCount();
        // Walking from the last kart to kart 0 draws kart 0 last, so its white cross sits above
        // the red ones. Two overlapping rectangles of 4x2 and 2x4 form each cross.
        for (int i = kartCount - 1; i >= 0; i--)
        {
            Kart kart = Config.getUnit(i);
            if (!kart.visible)
                continue;
            int kartMarkX = Config.getUnitPercent(kart);
            // A paused kart is drawn 2 pixels left of the arrow rather than at its own percent.
            if (playerArrowPos != 0 && kart.paused)
                kartMarkX = playerArrowPos - 2;
            int color;
            if (i == 0)
                color = 0xFFFFFF;
            else
                color = 0xFF0000;
            g.setColor(color);
            g.fillRect(startX + kartMarkX, startY + 1, 4, 2);
            g.fillRect(startX + kartMarkX + 1, startY, 2, 4);
        }
    }

    public static void drawArrows()
    {
        int panelW = DataTable.getColumnCount(27);
        int textX = HudPanel.textX;
        int textY = HudPanel.textY;
        // mirrorKeys swaps sprites 38 and 39 between the two sides.
        int leftSprite = GameRenderer.mirrorKeys ? 39 : 38;
        int rightSprite = GameRenderer.mirrorKeys ? 38 : 39;
        int startX = textX + 3;
        int endX = textX + panelW - 3;
        // When the panel starts left of the screen, both ends move inward by the overhang, e.g.
        // textX -10 puts startX at 3.
        if (textX < 0)
        {
            startX -= textX;
            endX += textX;
        }
        // Orientation 1 stacks both arrows at startX with anchor 20 (TOP | LEFT). Otherwise they
        // sit at opposite ends, the right one anchored by 24 (TOP | RIGHT).
        if (GameRenderer.getOrientation() == 1)
        {
            GameRenderer.drawSpriteAnchored(leftSprite, startX, 11, 20);
            GameRenderer.drawSpriteAnchored(rightSprite, startX, textY + 11, 20);
            return;
        }
        GameRenderer.drawSpriteAt(leftSprite, startX, textY + 11);
        GameRenderer.drawSpriteAnchored(rightSprite, endX, textY + 11, 24);
    }

    private static void drawGrid()
    {
        int origX = textX;
        int origY = textY;
        int cellX = 0;
        int cellY = 0;
        int cellW = DataTable.getColumnCount(33);
        // Sprite 33 holds 10 stacked cell frames; the digit picks one by shifting the
        // sprite up.
        int cellH = DataTable.getRowCount(33) / 10;
        // Each row of table 40 gives an x and y offset from the text origin, a start index into
        // the digit buffer in column 3, and a run length in column 4.
        int desiredLen = DataTable.getRowCount(40);
        int[] digits = Config.digitBuffer;
        GameRenderer.pushClip();
        for (int i = 0; i < desiredLen; i++)
        {
            cellX = origX + DataTable.getValue(40, i, 0);
            cellY = origY + DataTable.getValue(40, i, 1);
            int s = DataTable.getValue(40, i, 3);
            int j = DataTable.getValue(40, i, 4);
            for (int k = 0; k < j; k++)
            {
                GameRenderer.clipIntersects(cellX, cellY, cellW, cellH);
                // s walks Config.digitBuffer along a run, so table 40 must keep each run within
                // that array.
                GameRenderer.drawSpriteAt(33, cellX, cellY - cellH * digits[s++]);
                cellX += cellW;
            }
        }
        GameRenderer.popClip();
    }

    /**
     * The reserved height is the larger of two sprite sums. The track takes 800/1024 of what is
     * left, e.g. 100 gives 78. Fill height is boostsLeft * trackBarH / 256, clamped to the track,
     * e.g. 128 boosts on a 78-pixel track gives 39.
     */
    public static final void drawBoostBar(Graphics g, Kart kart)
    {
        int sliderH = DataTable.getRowCount(29);
        int textH = DataTable.getRowCount(27);
        int spriteTop = GameRenderer.getSpriteHeight(5);
        int spriteBottom = GameRenderer.getSpriteHeight(6);
        int minHeight = spriteTop * 2 + textH + spriteBottom;
        int labelH = DataTable.getRowCount(28);
        int panelH = textH + labelH;
        panelH += spriteTop * 2 + spriteBottom;
        if (minHeight < panelH)
            minHeight = panelH;
        int fullH = bottom - top;
        fullH -= sliderH;
        fullH -= textH;
        int trackH = fullH - minHeight;
        int usableH = 800;
        int trackBarH = trackH * usableH >> 10;
        int barY = bottom;
        barY -= minHeight;
        int startY = barY - trackBarH;
        int boosts = kart.boostsLeft;
        int maxBoosts = 256;
        int barFillH = boosts * trackBarH << 10;
        barFillH /= maxBoosts;
        barFillH >>= 10;
        if (barFillH > trackBarH)
            barFillH = trackBarH;
        int innerW = GameRenderer.getSpriteWidth(5);
        int startX = left + 2;
        int endX = startX + innerW;
        GameRenderer.drawRegion(5, startX, startY - spriteTop, 0);
        GameRenderer.drawRegion(5, startX, barY, 1);
        if (Config.autoMode)
            GameRenderer.drawRegion(6, startX, barY + spriteTop + 1, 0);
        // One colour per pixel column, so tables 31 and 32 need at least as many entries as sprite
        // 5 is wide. The empty part runs from startY to emptyEnd, and the filled part is drawn
        // only when fill height is positive.
        int[] colors = DataTable.getInts(31);
        int n = 0;
        int emptyEnd = barY - barFillH;
        for (int x = startX; x < endX; x++)
        {
            g.setColor(colors[n++]);
            g.drawLine(x, startY, x, emptyEnd);
        }
        if (emptyEnd < barY)
        {
            int[] colors2 = DataTable.getInts(32);
            int m = 0;
            for (int x = startX; x < endX; x++)
            {
                g.setColor(colors2[m++]);
                g.drawLine(x, emptyEnd, x, barY);
            }
        }
    }
}
