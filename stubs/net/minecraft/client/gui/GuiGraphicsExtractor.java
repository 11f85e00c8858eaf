// Stand-in for the game's GUI drawing context (Minecraft 26.x): only the calls cotiiui
// makes, painted onto a java.awt.Graphics2D that the host hands it.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private static final java.awt.Font TEXT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    private final Graphics2D graphics;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Rectangle> clips = new ArrayDeque<>();

    public GuiGraphicsExtractor(Graphics2D graphics) {
        this.graphics = graphics;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        paint(area(x0, y0, x1, y1), new Color(color, true));
    }

    /** Vertical: top colour at y0, bottom colour at y1. */
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        Rectangle area = area(x0, y0, x1, y1);
        paint(area, new GradientPaint(0, area.y, new Color(top, true), 0, area.y + area.height, new Color(bottom, true)));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (shadow) drawText(text, x + 1, y + 1, color & 0xFF000000 | (color & 0xFCFCFC) >> 2);
        drawText(text, x, y, color);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Rectangle area = area(x0, y0, x1, y1);
        clips.push(clips.isEmpty() ? area : area.intersection(clips.peek()));
        graphics.setClip(clips.peek());
    }

    public void disableScissor() {
        clips.pop();
        graphics.setClip(clips.peek());
    }

    /** Calls draw in order here, so later ones already land on top. */
    public void nextStratum() {
    }

    private void drawText(String text, int x, int y, int color) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        graphics.setFont(TEXT);
        graphics.setColor(new Color(color, true));
        // One 6-pixel cell a character, as Font measures it.
        for (int i = 0; i < text.length(); i++) {
            graphics.drawString(text.substring(i, i + 1), at.x + i * Font.CELL, at.y + 7);
        }
    }

    private void paint(Rectangle area, Paint paint) {
        graphics.setPaint(paint);
        graphics.fill(area);
    }

    /** The rectangle between two corners, moved by the pose. */
    private Rectangle area(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        int left = Math.round(Math.min(a.x, b.x)), top = Math.round(Math.min(a.y, b.y));
        return new Rectangle(left, top, Math.round(Math.max(a.x, b.x)) - left, Math.round(Math.max(a.y, b.y)) - top);
    }
}
