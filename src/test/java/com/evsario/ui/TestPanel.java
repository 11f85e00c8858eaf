package com.evsario.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A small mod screen, driven the way the game drives one: frames onto an image, input at the widgets. */
class TestPanel extends UiPanel {
    static final List<String> WORDS = List.of("amber", "birch", "cobble", "dune", "ember", "fern", "glow", "harbor",
            "iris", "jade", "kelp", "lantern", "moss", "obsidian");
    /**
     * Frames render onto this image, and show() sizes the panel to it, so every screen coordinate
     * in the tests is within 640 by 300.
     */
    final BufferedImage image = new BufferedImage(640, 300, BufferedImage.TYPE_INT_ARGB);
    final Font font = new Font();
    boolean flag, locked;
    double size = 2;
    String name = "", other = "", word = "moss";
    int color = 0x123456, acted, rights, windowClicks, painted, extra;
    final List<String> events = new ArrayList<>();

    @Override protected int layout(int y) {
        // Rows before the first header belong to no section, so they always show.
        toggle("flag", LEFT, y, HALF, "Flag", () -> flag, value -> flag = value);
        // disabled() reads locked when layout runs, so a test that sets locked must frame before
        // it clicks.
        button("act", RIGHT, y, HALF, "Act", false, () -> acted++).disabled(locked).onRight = () -> rights++;
        // Soft range 0 to 10 sets the drag scale and hard limits -5 and 20 clamp it, in steps of
        // 0.1, with reset to 2; the slider tests expect all of these.
        y = slider(y + ROW, LEFT, INNER, "size", "Size", "", 0, 10, -5, 20, 0.1, () -> size, value -> size = value, 2);
        // ID_CHARS applies only here; the other field takes TEXT_CHARS. Completion offers WORDS,
        // so "ob" completes to "obsidian", the only match.
        textField("name", LEFT, y, HALF, "", () -> name, value -> name = value, ID_CHARS)
                .complete(text -> complete(WORDS, text));
        textField("other", RIGHT, y, HALF, "", () -> other, value -> other = value, TEXT_CHARS);
        y += ROW;
        dropdown("word", LEFT, y, INNER, "Word", WORDS, word, value -> word = value, null);
        y += ROW;
        Canvas canvas = new Canvas("canvas", LEFT, y, INNER, 20, (graphics, font, self, hovered) -> painted++);
        canvas.onPress = (x, at) -> events.add("press " + (int) x + "," + (int) at);
        canvas.onDrag = (x, at) -> events.add("drag " + (int) x + "," + (int) at);
        canvas.onRelease = () -> events.add("release");
        canvas.onRightClick = () -> events.add("right");
        widgets.add(canvas);
        // The canvas is 20 high, so a header at y + 24 leaves a 4 pixel gap below it.
        header(y + 24, "Colour");
        y = colorRow(y + 24 + ROW, "color", () -> color, value -> color = value);
        header(y, "Second");
        // This label belongs to the Second section, which starts folded unless it is open by
        // default, so the label is not laid out then.
        label(LEFT, y + ROW, "Below", COLOR_TEXT);
        // A test raises extra to make the content taller than the area and give the wheel room to
        // scroll.
        return y + 2 * ROW + extra;
    }

    @Override protected void layoutWindow(int x, int y, int w) {
        windowFixed(new Button("win_ok", x, y, w, H, "OK", false, () -> windowClicks++));
    }

    @Override protected void layoutBottom(int y) {
        fixed(new Button("hello", LEFT, y, 60, H, "Hello", false, () -> setStatus("Hello", COLOR_OK)));
    }

    /** Sized and opened, then frames until the panel has slid in. */
    TestPanel show() {
        resize(image.getWidth(), image.getHeight());
        open();
        framesUntil(UiPanel::panelUsable);
        return this;
    }

    /** The game world first, then the screen over it. */
    void frame() {
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        // mouseX and mouseY are the panel's own pointer fields, so hover follows the last input.
        render(new GuiGraphicsExtractor(graphics), font, mouseX, mouseY);
        graphics.dispose();
    }

    /** The slides follow the clock: frames until the condition holds, within two seconds. */
    void framesUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 2000;
        // A do-while always draws at least one frame. The two-second cap ends a stuck slide
        // instead of hanging, and the caller's assertion then fails.
        do frame(); while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }

    Widget widget(String key) {
        for (Widget widget : widgets) if (widget.key.equals(key)) return widget;
        throw new AssertionError("no widget " + key);
    }

    /** Clicks the widget's centre with the left button, then frames. */
    void click(String key) {
        Widget widget = widget(key);
        // Integer halves: a 60 wide button at x 10 is clicked at 40.
        click(widget.x + widget.w / 2, widget.y + widget.h / 2, 0);
    }

    void click(int x, int y, int button) {
        mouseClicked(x, y, button);
        // Buttons act on release, so a click needs both halves.
        mouseReleased(x, y, button);
        frame();
    }

    /** Presses near the widget's left end, drags dx past the threshold, releases. */
    void drag(String key, int dx) {
        Widget widget = widget(key);
        int x = widget.x + 2, y = widget.y + widget.h / 2;
        lastClickKey = null; // presses far apart, not a double click
        mouseClicked(x, y, 0);
        // The first move only crosses the threshold. A slider then moves by dx alone.
        mouseDragged(x + DRAG_THRESHOLD, y, 0);
        mouseDragged(x + DRAG_THRESHOLD + dx, y, 0);
        mouseReleased(x + DRAG_THRESHOLD + dx, y, 0);
        frame();
    }

    void type(String text) {
        // Typing does not frame; the key that follows does.
        for (char c : text.toCharArray()) charTyped(c);
    }

    void key(int code) {
        keyPressed(code, 0, 0);
        frame();
    }

    void ctrlKey(int code) {
        keyPressed(code, 0, 0x40);
        frame();
    }
}
