/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 renderer (served by no registry): a plain
 * renderer that draws the primitives' edges in one colour and each figure as a small box at its
 * origin, projected through the layout; no textures, no shading, no depth order.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics g;
    private final int[] sx = new int[4];
    private final int[] sy = new int[4];

    public void bind(Graphics g) {
        this.g = g;
    }

    public void release(Graphics g) {
        this.g = null;
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        int size = layout.project(0, 0, 0, sx, sy, 0);
        if (g != null && size > 0) {
            g.setColor(0xd02020);
            g.fillRect(sx[0] - size / 2, sy[0] - size / 4, size, size / 2);
        }
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
        // 1 points, 2 lines, 3 triangles, 4 quads, 5 point sprites
        int corners = command >> 24 & 7;
        if (corners == 5) {
            corners = 1;
        }
        if (g == null || corners == 0) {
            return;
        }
        g.setColor(corners == 1 ? 0xffffff : 0xa0a0a0);
        for (int p = 0; p < count; p++) {
            boolean visible = true;
            for (int c = 0; c < corners; c++) {
                int i = (p * corners + c) * 3;
                visible &= layout.project(vertices[i], vertices[i + 1], vertices[i + 2], sx, sy, c) > 0;
            }
            if (!visible) {
                continue;
            }
            if (corners == 1) {
                g.fillRect(sx[0] - 1, sy[0] - 1, 3, 3);
            }
            for (int c = 0; c < corners && corners > 1; c++) {
                int n = (c + 1) % corners;
                g.drawLine(sx[c], sy[c], sx[n], sy[n]);
            }
        }
    }
}
