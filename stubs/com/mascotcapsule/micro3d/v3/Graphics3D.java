// Stand-in for the phone's MascotCapsule Micro3D v3 3D renderer, which no package registry serves.
// Draws no meshes, polygons or textures: only a 3x3 dot where each figure's origin, or the first
// vertex of each primitive call, lands on screen, so positions can be checked.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static final int FIGURE_COLOR = 0xFFFFFF;
    private static final int PRIMITIVE_COLOR = 0xFFE080;

    private Graphics g;

    public Graphics3D() {
    }

    public void bind(Graphics g) {
        this.g = g;
    }

    public void release(Graphics g) {
        this.g = null;
    }

    /**
     * Empty here; the library draws the queued renders on flush.
     */
    public void flush() {
    }

    /** Dot at the model origin, i.e. the translation of the layout's matrix. */
    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        AffineTrans t = layout.trans;
        if (figure == null || t == null) {
            return;
        }
        drawDot(layout, x, y, t.m03, t.m13, t.m23, FIGURE_COLOR);
    }

    /** Dot at the first vertex transformed by the layout's matrix. */
    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
        AffineTrans t = layout.trans;
        if (t == null || count <= 0 || vertices == null || vertices.length < 3) {
            return;
        }
        long vx = vertices[0];
        long vy = vertices[1];
        long vz = vertices[2];
        long px = (t.m00 * vx + t.m01 * vy + t.m02 * vz >> 12) + t.m03;
        long py = (t.m10 * vx + t.m11 * vy + t.m12 * vz >> 12) + t.m13;
        long pz = (t.m20 * vx + t.m21 * vy + t.m22 * vz >> 12) + t.m23;
        drawDot(layout, x, y, px, py, pz, PRIMITIVE_COLOR);
    }

    // Perspective with f = centreY / tan(angle / 2); skipped outside (zNear, zFar).
    private void drawDot(FigureLayout layout, int x, int y, long px, long py, long pz, int color) {
        if (g == null || pz <= layout.zNear || pz >= layout.zFar) {
            return;
        }
        double half = layout.angle * Math.PI / 4096.0;
        double f = layout.centerY / Math.tan(half);
        int sx = layout.centerX + x + (int) (px * f / pz);
        int sy = layout.centerY + y - (int) (py * f / pz);
        int old = g.getColor();
        g.setColor(color);
        g.fillRect(sx - 1, sy - 1, 3, 3);
        g.setColor(old);
    }
}
