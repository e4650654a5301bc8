/*
 * Draws and measures text using bitmap font sheets. init runs once and builds the character table.
 * For each of four fonts it reads a sheet id and a width table id from data table 10, then derives
 * the cell size from a sheet laid out as 16 columns by 9 rows. A character's position in charset
 * is both its index into the width table and its cell on the sheet, at column index & 15 and row
 * index >> 4. Measuring and drawing share this lookup, and init must run before either.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer
{
    private static char[] charset;
    private static byte[] cellW;
    private static byte[] cellH;
    private static byte[][] widths;

    public static void init()
    {
        if (charset == null)
        {
            // Order here fixes each glyph's cell and width entry, so inserting or moving a
            // character shifts every later one out of step with the sheets and width tables.
            String cs = " !\"#$%&\'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00A1\u00A3\u00A9\u00AA\u00AB\u00BA\u00BB\u00BF\u00C0\u00C1\u00C2\u00C4\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D1\u00D2\u00D3\u00D4\u00D6\u00D9\u00DA\u00DB\u00DC\u00DF\u00E0\u00E1\u00E2\u00E4\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F6\u00F9\u00FA\u00FB\u00FC\u201C\u201E\u20AC*\u00BD\u00BC\u00BE" +
                            "  \u0082\u200B\n\u00A0\u00AD";
            charset = cs.toCharArray();
            cellW = new byte[4];
            cellH = new byte[4];
            widths = new byte[4][];
            for (int i = 0; i < 4; i++)
            {
                int imageId = DataTable.getValue(10, i, 0);
                int widthTableId = DataTable.getValue(10, i, 1);
                // Cell width is the sheet width over 16 and cell height the sheet height over 9,
                // e.g. a 256 by 180 sheet gives 16 by 20 cells, both stored as bytes.
                byte imgW = (byte)(DataTable.getColumnCount(imageId) / 16);
                cellW[i] = imgW;
                byte imgH = (byte)(DataTable.getRowCount(imageId) / 9);
                cellH[i] = imgH;
                byte[] table = DataTable.getBytes(widthTableId);
                widths[i] = table;
            }
        }
    }

    public static final boolean isReady()
    {
        if (charset != null)
            return true;
        return false;
    }

    private static final int indexOf(char ch)
    {
        char[] fcharset = charset;
        for (int i = 0; i < fcharset.length; i++)
        {
            if (ch == fcharset[i])
                return i;
        }
        return -1;
    }

    public static final int getCellHeight(int font)
    {
        return cellH[font];
    }

    public static final int charWidth(int font, char ch)
    {
        byte advance = 0;
        int idx = 0;
        if (ch != '\u0093')
            idx = indexOf(ch);
        else
            idx = 0;
        switch (idx)
        {
            case 144:
            case 145:
            case 146:
            case 148:
                idx = -1;
                break;
            default:
                break;
        }
        if (idx != -1)
            advance = widths[font][idx];
        return advance;
    }

    public static final int stringWidth(int font, String str)
    {
        return stringWidthRange(font, str, 0, str.length());
    }

    public static final int stringWidthRange(int font, String str, int off, int count)
    {
        int width = 0;
        int len = str.length();
        int end = off + count;
        if (end > len)
            end = len;
        // The end is clamped to the string length, and width entries of zero or below add nothing.
        for (int i = off; i < end; i++)
        {
            int charWidth = charWidth(font, str.charAt(i));
            if (charWidth > 0)
                width += charWidth;
        }
        return width;
    }

    /**
     * Draws the whole string with no extra spacing between characters.
     */
    public static void drawString(Graphics g, int font, int color, String text, int x, int y, int align)
    {
        drawStringAligned(g, font, text, x, y, 0, 0, text.length(), align);
    }

    private static void drawStringAligned(Graphics g, int font, String str, int left, int top, int spacing, int start, int end, int align)
    {
        // Alignment is measured on the full string. HCENTER moves left by half its width, e.g. 40
        // pixels wide shifts 20. BOTTOM lifts by one cell height, and BASELINE by cell height
        // minus 2.
        if (align != 0)
        {
            if ((align & Graphics.HCENTER) != 0)
                left -= stringWidth(font, str) >> 1;
            else if ((align & Graphics.RIGHT) != 0)
                left -= stringWidth(font, str);
            if ((align & Graphics.BOTTOM) != 0)
                top -= getCellHeight(font);
            else if ((align & Graphics.BASELINE) != 0)
                top -= getCellHeight(font) - 2;
        }
        int fontImageIndex = DataTable.getValue(10, font, 0);
        Image img = DataTable.getImage(fontImageIndex);
        int cellWidth = cellW[font];
        int cellHeight = cellH[font];
        int textLen = str.length();
        byte[] cellWidthArray = widths[font];
        if (end > textLen)
            end = textLen;
        GameRenderer.pushClipOn(g);
        int currentX = left;
        for (int i = start; i < end; i++)
        {
            char ch = str.charAt(i);
            int charIndex;
            if (ch != '\u0093')
                charIndex = indexOf(ch);
            else
                charIndex = 0;
            // Each case falls into default, which only breaks, so the same four indices are
            // dropped as in charWidth.
            switch (charIndex)
            {
                case 144:
                case 145:
                case 146:
                case 148:
                    charIndex = -1;
                default:
                    break;
            }
            if (charIndex != -1)
            {
                int widthOffset = cellWidthArray[charIndex];
                // Glyphs with a width of zero or below are neither drawn nor advance the pen.
                if (widthOffset > 0)
                {
                    int charCol = charIndex & 0xF;
                    int charRow = charIndex >> 4;
                    // The whole sheet is offset so that the chosen cell lands at currentX, top.
                    // For example, index 35 with 8 by 10 cells is column 3, row 2, so the sheet
                    // goes to currentX - 24, top - 20. The draw is skipped when intersectClip
                    // returns false for that cell's rectangle.
                    if (GameRenderer.intersectClip(g, currentX, top, cellWidth, cellHeight))
                    {
                        int drawX = currentX - charCol * cellWidth;
                        int drawY = top - charRow * cellHeight;
                        g.drawImage(img, drawX, drawY, Graphics.LEFT | Graphics.TOP);
                    }
                    currentX += widthOffset + spacing;
                }
            }
        }
        GameRenderer.popClipOn(g);
    }

    /**
     * A font size of 0, the MIDP medium size, is raised to 1 so it can share a bit with the masks
     * in column 2. The first of the four fonts whose mask matches wins, and 0 is the result when
     * none does.
     */
    private static final int fontIndex(Font font)
    {
        int fontFlags = font.getSize();
        if (fontFlags == 0)
            fontFlags += 1;
        for (int i = 0; i < 4; i++)
        {
            if ((fontFlags & DataTable.getValue(10, i, 2)) != 0)
                return i;
        }
        return 0;
    }

    /**
     * Same size match as fontIndex, but a font also needs its column 3 value to equal color.
     */
    public static final int fontIndexFor(Font font, int color)
    {
        int flags = font.getSize();
        if (flags == 0)
            flags += 1;
        for (int i = 0; i < 4; i++)
        {
            int val = DataTable.getValue(10, i, 3);
            if (val == color && (flags & DataTable.getValue(10, i, 2)) != 0)
                return i;
        }
        // With no font of that colour, falls back to a size match alone, then to font 0.
        return fontIndex(font);
    }
}
