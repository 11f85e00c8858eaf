/*
 * Builds a demo settings screen on the UiPanel base and runs it in a Swing window. layout places
 * widgets top to bottom, and each widget reads and writes this panel's private fields through
 * getter and setter lambdas. renderContent draws a preview square and text from those same fields,
 * so a change shows on the next frame. main repaints every 16 ms, and each paint sizes the screen
 * to the window at half scale and renders it. Mouse and key events are converted to scaled
 * coordinates, game button numbers and scancodes before they reach the screen.
 */
package com.evsario.ui.example;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.evsario.ui.UiPanel;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A mod screen on the shell: a few settings of its own, shown right of the panel as they change. */
public class ExamplePanel extends UiPanel {
    /**
     * Serves both the name field's completion and the dropdown's options; the dropdown's marker
     * predicate maps an index back through this list.
     */
    static final List<String> WORDS = Arrays.asList("amber", "birch", "cobble", "dune", "ember", "fern", "glow",
            "harbor", "iris", "jade", "kelp", "lantern", "moss", "nether", "obsidian", "prism", "quartz", "reed",
            "slate", "tide");

    static {
        // These base-class tables are keyed by header title, so the keys must match the strings
        // passed to header in layout exactly.
        OPEN_BY_DEFAULT.add("Settings");
        SECTION_COLORS.put("Colour", 0xFF55FFFF);
    }

    private boolean flag = true;
    private double number = 2;
    private String name = "";
    private String word = "moss";
    /**
     * Kept as rgb with no alpha byte; every draw ORs in 0xFF000000 to make it opaque.
     */
    private int color = 0xFF6AC1;
    /**
     * Words chosen from the dropdown at least once, which the dropdown marks; choosing a word
     * twice keeps one entry.
     */
    private final Set<String> picked = new HashSet<>();
    /**
     * A negative dotX means no dot; only dotX is tested when drawing.
     */
    private int dotX = -1, dotY = -1;
    /** The previews are handed no font; they borrow the frame's. */
    private Font font;

    @Override protected String title() {
        return "Example panel";
    }

    /**
     * Plain rows add ROW themselves, while slider, colorRow and divider return the y below what
     * they placed, so their result replaces y.
     */
    @Override protected int layout(int y) {
        header(y, "Settings");
        y += ROW;
        toggle("flag", LEFT, y, INNER, "Flag", () -> flag, value -> flag = value).tip("Shown under the square");
        y += ROW;
        y = slider(y, LEFT, INNER, "number", "Size", "x", 0.5, 4, 0.1, 8, 0.1, () -> number, value -> number = value, 2);
        textField("name", LEFT, y, INNER, "Name: ", () -> name, value -> name = value, TEXT_CHARS)
                .placeholder("type a name").complete(text -> complete(WORDS, text));
        y += ROW;
        dropdown("word", LEFT, y, INNER, "Word", WORDS, word, value -> {
            word = value;
            picked.add(value);
        }, index -> picked.contains(WORDS.get(index)), (graphics, option, x, top, w, h) -> {
            graphics.fill(x, top, x + w, top + h, 0xFF000000 | color);
            graphics.text(font, option, x + (w - font.width(option)) / 2, top + h / 2 - 4, 0xFFFFFFFF, true);
        });
        y += ROW;
        // Steps by 0.5 within 0.1..8; for example, 7.8 grows to 8 and 0.4 shrinks to 0.1.
        Button bigger = button("bigger", LEFT, y, HALF, "Bigger", false, () -> number = Math.min(8, number + 0.5));
        bigger.onRight = () -> number = Math.max(0.1, number - 0.5);
        bigger.tip("Right click: smaller");
        button("locked", RIGHT, y, HALF, "Locked", false, () -> setStatus("Never shown", COLOR_ERROR)).disabled(true);
        y += ROW + 4;

        header(y, "Colour");
        y += ROW;
        y = colorRow(y, "color", () -> color, value -> color = value);
        // Swatches sit 14 px apart and are 12 wide, so the eight span 110 px and the palette
        // button starts past them at LEFT + 114. The selected flag is computed when layout runs.
        for (int i = 0; i < 8; i++) {
            int preset = COLOR_PRESETS[i];
            widgets.add(new Swatch("swatch" + i, LEFT + i * 14, y, 12, H, () -> preset, color == preset,
                    () -> color = preset));
        }
        int[] palette = Arrays.copyOfRange(COLOR_PRESETS, 8, 16);
        widgets.add(new PaletteButton("palette", LEFT + 114, y, INNER - 114, H, "Next", palette,
                () -> color = palette[(Arrays.stream(palette).boxed().toList().indexOf(color) + 1) % palette.length]));
        y += ROW + 4;

        y = divider(y, "Drawn");
        header(y, "Drawn widgets");
        y += ROW;
        label(LEFT, y, "A label too long for the panel is cut to fit with two dots", COLOR_DIM);
        y += ROW;
        // The easing curve follows the size: t raised to it.
        widgets.add(new CurveView(LEFT, y, INNER, 40, () -> t -> (float) Math.pow(t, number)));
        y += 44;
        Canvas canvas = new Canvas("canvas", LEFT, y, INNER, 40, (graphics, font, self, hovered) -> {
            graphics.fill(self.x, self.y, self.x + self.w, self.y + self.h, hovered ? 0xFF2A1420 : 0xFF1A0A12);
            if (dotX >= 0) graphics.fill(self.x + dotX - 2, self.y + dotY - 2, self.x + dotX + 2, self.y + dotY + 2,
                    0xFF000000 | color);
        });
        // Press and drag share one handler that clamps to canvas-local coordinates; with canvas.x
        // 10 and w 200, a press at x 5 gives 0 and one at 250 gives 200.
        canvas.onPress = canvas.onDrag = (x, at) -> {
            dotX = (int) Math.max(0, Math.min(canvas.w, x - canvas.x));
            dotY = (int) Math.max(0, Math.min(canvas.h, at - canvas.y));
        };
        canvas.onRelease = () -> setStatus("Dot placed", COLOR_OK);
        // Clearing dotX alone hides the dot, because drawing checks only dotX.
        canvas.onRightClick = () -> dotX = -1;
        canvas.tip("Press or drag to place the dot; right click clears it");
        widgets.add(canvas);
        y += 44;
        button("window", LEFT, y, INNER, "Open a window", false, () -> openWindow("A window", 170, 66));
        return y + ROW;
    }

    @Override protected void layoutWindow(int x, int y, int w) {
        windowFixed(new Label(x, y, "Only this window takes clicks", COLOR_TEXT));
        windowFixed(new Button("window_reset", x, y + 16, w, H, "Reset the size", false, () -> {
            number = 2;
            closeWindow();
        }));
    }

    @Override protected void layoutBottom(int y) {
        // The label is picked from the collapse state at the time layout runs.
        fixed(new Button("collapse", LEFT, y, 90, H, allCollapsed() ? "Expand all" : "Collapse all", false,
                () -> setAllCollapsed(!allCollapsed())));
        fixed(new Button("hello", LEFT + 95, y, 90, H, "Say hello", false, () -> setStatus("Hello", COLOR_OK)));
    }

    @Override protected void renderContent(GuiGraphicsExtractor graphics, Font font) {
        // Stored for the dropdown's option painter, which is handed no font.
        this.font = font;
        // Size 2 gives a 40-pixel square, and the slider's 0.1 to 8 range gives 2 to 160; the text
        // lines start 6 px below the square, 11 px apart.
        int size = (int) Math.round(number * 20), x = viewLeft() + 20, y = AREA_TOP + 10;
        graphics.fill(x, y, x + size, y + size, 0xFF000000 | color);
        String[] lines = {"Name: " + (name.isEmpty() ? "-" : name), "Word: " + word, "Flag: " + (flag ? "on" : "off")};
        for (int i = 0; i < lines.length; i++) graphics.text(font, lines[i], x, y + size + 6 + i * 11, COLOR_TEXT, true);
    }

    // ---- Stands in for the game: a plain Swing window forwarding frames and input to the screen. ----

    private static final int SCALE = 2;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            ExamplePanel screen = new ExamplePanel();
            Font font = new Font();
            // Shared by the listeners and the painter; it holds coordinates already divided by
            // SCALE.
            int[] mouse = new int[2];
            JFrame frame = new JFrame("cotiiui example");
            JPanel view = new JPanel() {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D graphics = (Graphics2D) g.create();
                    graphics.setColor(new Color(0x2B3A2F));
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.scale(SCALE, SCALE);
                    // Resizing on every paint picks up window resizes; the initial 1280 by 600
                    // view becomes a 640 by 300 screen.
                    screen.resize(getWidth() / SCALE, getHeight() / SCALE);
                    screen.render(new GuiGraphicsExtractor(graphics), font, mouse[0], mouse[1]);
                    graphics.dispose();
                    // Disposing the frame fires windowClosed, which stops the repaint timer.
                    if (screen.closeFinished()) frame.dispose();
                }
            };
            view.setPreferredSize(new Dimension(1280, 600));
            MouseAdapter mice = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    move(e);
                    screen.mouseClicked(mouse[0], mouse[1], button(e));
                }
                @Override public void mouseReleased(MouseEvent e) {
                    move(e);
                    screen.mouseReleased(mouse[0], mouse[1], button(e));
                }
                @Override public void mouseDragged(MouseEvent e) {
                    move(e);
                    screen.mouseDragged(mouse[0], mouse[1], button(e));
                }
                @Override public void mouseMoved(MouseEvent e) {
                    move(e);
                }
                @Override public void mouseWheelMoved(MouseWheelEvent e) {
                    move(e);
                    // Away from the user is positive in the game, negative in Swing.
                    screen.mouseScrolled(mouse[0], mouse[1], -e.getPreciseWheelRotation());
                }
                private void move(MouseEvent e) {
                    mouse[0] = e.getX() / SCALE;
                    mouse[1] = e.getY() / SCALE;
                }
            };
            view.addMouseListener(mice);
            view.addMouseMotionListener(mice);
            view.addMouseWheelListener(mice);
            view.setFocusable(true);
            // Tab belongs to the screen, not to Swing's focus traversal.
            view.setFocusTraversalKeysEnabled(false);
            view.addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent e) {
                    int code = scancode(e);
                    // Shift and control (224 and up) are read as held keys.
                    if (code >= 224) InputConstants.setKeyDown(code, true);
                    // The scancode goes in as both key arguments; 0x40 marks control held. Unknown
                    // keys still arrive, as 0.
                    screen.keyPressed(code, code, e.isControlDown() ? 0x40 : 0);
                }
                @Override public void keyReleased(KeyEvent e) {
                    int code = scancode(e);
                    if (code >= 224) InputConstants.setKeyDown(code, false);
                }
                @Override public void keyTyped(KeyEvent e) {
                    char c = e.getKeyChar();
                    // Drops control characters, DEL, undefined characters and control
                    // combinations, so control+A does not also type an "a".
                    if (!e.isControlDown() && c >= ' ' && c != KeyEvent.CHAR_UNDEFINED && c != 127) screen.charTyped(c);
                }
            });
            // A Swing timer fires on the event thread, so the repaints it triggers run there with
            // the input handlers.
            Timer frames = new Timer(16, e -> view.repaint());
            frame.addWindowListener(new WindowAdapter() {
                @Override public void windowClosed(WindowEvent e) {
                    frames.stop();
                }
            });
            // Disposing rather than exiting lets windowClosed fire and stop the timer.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(view);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            // Requested after the frame is visible, so key events reach the view.
            view.requestFocusInWindow();
            screen.open();
            frames.start();
        });
    }

    /** Left 0, right 1, middle 2, as the game numbers them. */
    private static int button(MouseEvent e) {
        // Any button other than left or right, extra buttons included, reports as 2.
        return SwingUtilities.isLeftMouseButton(e) ? 0 : SwingUtilities.isRightMouseButton(e) ? 1 : 2;
    }

    /** The SDL scancodes the shell reads; other keys pass as 0. */
    private static int scancode(KeyEvent e) {
        int key = e.getKeyCode();
        boolean right = e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT;
        // VK_A to VK_Z are consecutive, so A maps to 4 and Z to 29.
        if (key >= KeyEvent.VK_A && key <= KeyEvent.VK_Z) return 4 + key - KeyEvent.VK_A;
        switch (key) {
            // Numpad Enter gets 88, the main Enter 40; the shift and control codes below are 224
            // and up, which keyPressed treats as held keys.
            case KeyEvent.VK_ENTER: return e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD ? 88 : 40;
            case KeyEvent.VK_ESCAPE: return 41;
            case KeyEvent.VK_BACK_SPACE: return 42;
            case KeyEvent.VK_TAB: return 43;
            case KeyEvent.VK_SHIFT: return right ? 229 : 225;
            case KeyEvent.VK_CONTROL: return right ? 228 : 224;
            default: return 0;
        }
    }
}
