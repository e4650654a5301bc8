/*
 * Static MIDP drawing helpers. drawFrame maps a type code from 0 to 6 onto a Sprite transform.
 * drawPixels blits an int colour buffer cut to the current clip. flushCanvas pushes a GameCanvas
 * off-screen buffer to the display. A type outside 0 to 6 keeps transform 0, TRANS_NONE.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class LayerRenderer
{
    /**
     * Reused by every drawPixels call as the clip-and-target rectangle.
     */
    private static final int[] clipRect = new int[4];

    public static final void drawFrame(Graphics g, Image img, int type)
    {
        int transform = 0;
        switch (type)
        {
            case 0:
                break;
            case 1:
                transform = Sprite.TRANS_ROT90;
                break;
            case 2:
                transform = Sprite.TRANS_ROT180;
                break;
            case 3:
                transform = Sprite.TRANS_ROT270;
                break;
            case 4:
                transform = Sprite.TRANS_MIRROR_ROT90;
                break;
            case 5:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 6:
                transform = Sprite.TRANS_MIRROR_ROT270;
                break;
        }
        // The whole image is drawn at the current translated origin.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The bits of anchor shift the origin, e.g. RIGHT with width 32 moves x left by 32
     * and HCENTER by 16. frameW is the row stride of cellFrame.
     */
    public static final void drawPixels(Graphics g, int[] cellFrame, int x, int y, int width, int height, int frameW, boolean processAlpha, int anchor)
    {
        if ((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        if ((anchor & Graphics.HCENTER) != 0)
            x -= width >> 1;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        // Translation is removed first, so the clip read next and drawRGB both work in absolute
        // coordinates; it is restored after the draw, even when drawRGB throws.
        int transX = g.getTranslateX();
        int transY = g.getTranslateY();
        g.translate(-transX, -transY);
        int absX = x + transX;
        int absY = y + transY;
        int[] rect = clipRect;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        DataTable.setRect(rect, clipX, clipY, clipW, clipH);
        // After intersection the rectangle is read as corners, with x2 - x1 giving the width.
        DataTable.intersectRect(rect, absX, absY, width, height);
        if (!DataTable.isRectEmpty(rect))
        {
            int x1 = rect[0];
            int y1 = rect[1];
            int x2 = rect[2];
            int y2 = rect[3];
            int dx = x1 - absX;
            int dy = y1 - absY;
            // The offset skips the clipped-off rows and columns of the source, e.g. dx 3, dy 2 and
            // frameW 32 give 67.
            int off = dx + dy * frameW;
            int w = x2 - x1;
            int h = y2 - y1;
            try
            {
                g.drawRGB(cellFrame, off, frameW, x1, y1, w, h, processAlpha);
            }
                catch (Exception e)
            {
            }
        }
        g.translate(transX, transY);
    }

    public static final void flushCanvas(Canvas c)
    {
        // The cast throws ClassCastException for any Canvas that is not a GameCanvas.
        GameCanvas gc = (GameCanvas)c;
        gc.flushGraphics();
    }
}
