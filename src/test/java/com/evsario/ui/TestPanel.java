package com.evsario.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A small mod screen, driven the way the game drives one: frames onto an image, input at the widgets. */
class TestPanel extends UiPanel {
    final BufferedImage image = new BufferedImage(480, 270, BufferedImage.TYPE_INT_ARGB);
    final Font font = new Font();
    int color = 0x123456;

    @Override protected int layout(int y) {
        header(y, "Colour");
        y += ROW;
        return colorRow(y, "color", () -> color, value -> color = value);
    }

    /** Sized and opened, then frames until the panel has slid in. */
    TestPanel show() {
        resize(image.getWidth(), image.getHeight());
        open();
        framesUntil(UiPanel::panelUsable);
        return this;
    }

    void frame() {
        Graphics2D graphics = image.createGraphics();
        render(new GuiGraphicsExtractor(graphics), font, mouseX, mouseY);
        graphics.dispose();
    }

    /** The slides follow the clock: frames until the condition holds, within two seconds. */
    void framesUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 2000;
        do frame(); while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }

    Widget widget(String key) {
        for (Widget widget : widgets) if (widget.key.equals(key)) return widget;
        throw new AssertionError("no widget " + key);
    }

    /** Clicks the widget's centre with the left button, then frames. */
    void click(String key) {
        Widget widget = widget(key);
        click(widget.x + widget.w / 2, widget.y + widget.h / 2, 0);
    }

    void click(int x, int y, int button) {
        mouseClicked(x, y, button);
        mouseReleased(x, y, button);
        frame();
    }

    void type(String text) {
        for (char c : text.toCharArray()) charTyped(c);
    }

    void key(int code) {
        keyPressed(code, 0, 0);
        frame();
    }
}
