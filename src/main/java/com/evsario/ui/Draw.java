package com.evsario.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Float-coordinate shapes for the colour picker and the curve view, cut into
 * one-pixel row or column spans so they need no more of the game than fill.
 */
final class Draw {
    private static GuiGraphicsExtractor graphics;

    private Draw() {
    }

    /** Starts a batch on the graphics; every caller passes false, so true has no mode of its own. */
    static void begin(GuiGraphicsExtractor target, boolean ignored) {
        graphics = target;
    }

    static void end() {
        graphics = null;
    }

    /** Alpha 0..1 into the top byte of rgb. */
    static int argb(int rgb, float alpha) {
        return Math.round(alpha * 255) << 24 | rgb & 0xFFFFFF;
    }

    static void rect(float x0, float y0, float x1, float y1, int color) {
        for (int y = Math.round(y0); y < Math.round(y1); y++) row(y, x0, x1, color);
    }

    /** Vertical: top colour at y0, bottom colour at y1. */
    static void gradient(float x0, float y0, float x1, float y1, int top, int bottom) {
        for (int y = Math.round(y0); y < Math.round(y1); y++) {
            row(y, x0, x1, Colors.mix(top, bottom, (y + 0.5f - y0) / (y1 - y0)));
        }
    }

    /** Horizontal: left colour at x0, right colour at x1. */
    static void hGradient(float x0, float y0, float x1, float y1, int left, int right) {
        for (int x = Math.round(x0); x < Math.round(x1); x++) {
            column(x, y0, y1, Colors.mix(left, right, (x + 0.5f - x0) / (x1 - x0)));
        }
    }

    /** A circle outline whose thickness is centred on the radius. */
    static void ring(float cx, float cy, float radius, float thickness, int color) {
        float outer = radius + thickness / 2, inner = radius - thickness / 2;
        for (int y = (int) Math.floor(cy - outer); y < Math.ceil(cy + outer); y++) {
            float dy = Math.abs(y + 0.5f - cy);
            if (dy >= outer) continue;
            float out = halfChord(outer, dy);
            if (dy >= inner) {
                row(y, cx - out, cx + out, color);
            } else {
                float in = halfChord(inner, dy);
                row(y, cx - out, cx - in, color);
                row(y, cx + in, cx + out, color);
            }
        }
    }

    /** A filled circle shading from the centre colour to the edge colour. */
    static void disc(float cx, float cy, float radius, int centerColor, int edgeColor) {
        for (int y = (int) Math.floor(cy - radius); y < Math.ceil(cy + radius); y++) {
            for (int x = (int) Math.floor(cx - radius); x < Math.ceil(cx + radius); x++) {
                float distance = (float) Math.hypot(x + 0.5f - cx, y + 0.5f - cy);
                if (distance > radius) continue;
                graphics.fill(x, y, x + 1, y + 1, Colors.mix(centerColor, edgeColor, distance / radius));
            }
        }
    }

    /** A thick segment: a span across it for each pixel along its longer axis. */
    static void line(float x0, float y0, float x1, float y1, float width, int color) {
        float dx = x1 - x0, dy = y1 - y0;
        if (Math.abs(dx) >= Math.abs(dy)) {
            float half = width / 2 * (float) Math.hypot(1, dy / dx);
            for (int x = Math.round(Math.min(x0, x1)); x < Math.round(Math.max(x0, x1)); x++) {
                float y = y0 + dy * (x + 0.5f - x0) / dx;
                column(x, y - half, y + half, color);
            }
        } else {
            float half = width / 2 * (float) Math.hypot(1, dx / dy);
            for (int y = Math.round(Math.min(y0, y1)); y < Math.round(Math.max(y0, y1)); y++) {
                float x = x0 + dx * (y + 0.5f - y0) / dy;
                row(y, x - half, x + half, color);
            }
        }
    }

    private static float halfChord(float radius, float dy) {
        return (float) Math.sqrt(radius * radius - dy * dy);
    }

    /** At least a pixel, so thin shapes keep no gaps. */
    private static void row(int y, float x0, float x1, int color) {
        int left = Math.round(x0);
        graphics.fill(left, y, Math.max(left + 1, Math.round(x1)), y + 1, color);
    }

    private static void column(int x, float y0, float y1, int color) {
        int top = Math.round(y0);
        graphics.fill(x, top, x + 1, Math.max(top + 1, Math.round(y1)), color);
    }
}
