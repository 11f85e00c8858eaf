/*
 * Runs the shared frame, input and drawing loop for screens built around a sliding left-hand
 * panel, a bottom bar and optional overlays. Each render() clears the widget list and rebuilds it.
 * The subclass layout runs between beginLayout and endLayout, and WidgetList.add drops widgets
 * inside collapsed sections and lifts everything below them into the gap. Fixed, bottom-bar and
 * window widgets are added next, and then background, widgets, tooltip, status and overlays are
 * drawn. Mouse and key events use the same list, with the colour popup, option list and modal
 * window served before the panel edge and the widgets. A press is followed through pressed and
 * pressMoved until release, and text editing lives in one shared buffer that commitField hands to
 * its setter. Panel width, slide amounts, panel visibility and collapsed-section state are static,
 * so they carry across screens, and collapsed state is also saved to a JSON file.
 */
package com.evsario.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The shared shell for the side-panel screens: colours, layout constants,
 * the sliding panel and bottom bar, a scroll area for the widgets with
 * collapsible sections, and the input and drawing helpers every screen reuses.
 */
public abstract class UiPanel {
    /**
     * The colours are mutable statics that the draw code reads again on every frame, so a new
     * value takes effect on the next frame without rebuilding anything.
     */
    public static int COLOR_PANEL = 0xEC1A0A17;
    public static int COLOR_PANEL_BOTTOM = 0xEC1A0A17;
    public static int COLOR_BAR = 0xF4160812;
    public static int COLOR_TEXT = 0xFFFFF0F8;
    public static int COLOR_DIM = 0xFFC9A3BC;
    public static int COLOR_HEADER = 0xFFFF8FCB;
    public static int COLOR_BUTTON = 0xFF3A1432;
    public static int COLOR_BUTTON_HOVER = 0xFF5C1F50;
    public static int COLOR_SELECTED = 0xFFC8388A;
    public static int COLOR_TRACK = 0xFF280C22;
    public static int COLOR_FILL = 0xFFDB4F9C;
    public static int COLOR_FILL_HOVER = 0xFFFF78BC;
    public static int COLOR_FIELD = 0xFF12060F;
    public static int COLOR_FIELD_BORDER = 0xFF6E2658;
    public static int COLOR_FOCUS = 0xFFFF8FCB;
    public static int COLOR_LIST = 0xF81C0A19;
    public static int COLOR_COMMAND = 0xFFFFD1EC;
    public static int COLOR_OK = 0xFF9CFFB0;
    public static int COLOR_ERROR = 0xFFFF6A78;
    /** Marks list entries the caller flags as customized. */
    public static int COLOR_CUSTOM = 0xFFFFC857;
    /** The live accent -- text/edges that follow the theme. */
    public static int COLOR_ACCENT = 0xFFFF6AC1;
    /**
     * LEFT is fixed, while INNER, HALF, RIGHT and THIRD all derive from PANEL_WIDTH. At the
     * default 210 they come to INNER 196, HALF 96, RIGHT 104 and THIRD 63.
     */
    protected static final int LEFT = 5;
    protected static int PANEL_WIDTH = 210;
    protected static int INNER = PANEL_WIDTH - 14;
    protected static int HALF = (INNER - 3) / 2;
    protected static int RIGHT = LEFT + HALF + 3;
    protected static int THIRD = (INNER - 6) / 3;

    /** Re-derives the layout widths from a new panel width. */
    protected static void setPanelWidth(int width) {
        // Recomputes in dependency order: INNER first, then HALF and THIRD from INNER, then RIGHT
        // from HALF. For width 300 this gives INNER 286, HALF 141, RIGHT 149 and THIRD 93. Widgets
        // built on the next frame pick up the new sizes.
        PANEL_WIDTH = width;
        INNER = PANEL_WIDTH - 14;
        HALF = (INNER - 3) / 2;
        RIGHT = LEFT + HALF + 3;
        THIRD = (INNER - 6) / 3;
    }
    /** Hidden panel: slid off screen and non-interactive; shared across screens. */
    protected static boolean panelHidden;
    /** 0 = off screen, 1 = fully shown; eases toward {@link #panelHidden} every frame. */
    protected static float panelSlide = 1f;
    /** Same, for the bottom bar. */
    protected static float bottomSlide = 1f;
    /** Extra room a screen keeps free above the bottom bar. */
    protected int bottomReserve() { return 0; }
    /** Pixels of the panel visible right now -- 0 hidden, the panel width shown. */
    protected static int viewLeft() { return Math.round((PANEL_WIDTH + PANEL_MARGIN) * panelSlide); }
    /** How far to shift the panel so it slides off-screen left; 0 when fully shown. */
    protected static int panelOffset() { return viewLeft() - PANEL_WIDTH; }
    /** How far to push the bottom bar down, mirroring the panel so they hide as one. */
    protected static int bottomOffset() { return Math.round((1f - bottomSlide) * 32); }
    /** True once the panel has slid in far enough to take input. */
    protected static boolean panelUsable() { return panelSlide > 0.98f; }
    /**
     * viewLeft scales the panel width by panelSlide, so at slide 0.5 it is 105 and panelOffset is
     * -105. bottomOffset pushes the bar down by up to 32 px, so 16 px at slide 0.5. With a margin
     * of 0 this constant adds nothing to either value or to the resize clamp.
     */
    protected static final int PANEL_MARGIN = 0;
    /**
     * The scroll area runs from AREA_TOP down to areaBottom(); scrolling widgets outside it are
     * neither drawn nor hit.
     */
    protected static final int AREA_TOP = 30;
    /**
     * Standard control height; most rows place an H-tall widget and then step down by ROW, leaving
     * a 2 px gap.
     */
    protected static final int H = 12;
    protected static final int ROW = 14;
    protected static final int BOTTOM_HEIGHT = 30;
    /** Reset buttons match {@link #H} so rows of neighbours stay aligned. */
    protected static final int RESET = H - 1;
    /**
     * Pixel height of one row in an OptionList; the row index for a click is derived from it.
     */
    protected static final int LIST_ROW = 11;
    /**
     * The pointer must move at least this many pixels on either axis before a press turns into a
     * drag.
     */
    protected static final int DRAG_THRESHOLD = 2;
    /**
     * Two presses on widgets with the same key within this window count as a double click.
     */
    protected static final long DOUBLE_CLICK_MS = 300L;
    /**
     * The c < 128 test limits the accepted letters and digits to ASCII, since isLetterOrDigit
     * alone would also accept letters from other scripts.
     */
    protected static final java.util.function.IntPredicate ID_CHARS =
            c -> c < 128 && (Character.isLetterOrDigit(c) || "_-.+".indexOf(c) >= 0);
    /**
     * Accepts digits, minus and dot in any order, so text like "1-2" can still be typed; the
     * commit callback has to cope with unparseable input.
     */
    protected static final java.util.function.IntPredicate NUMBER_CHARS =
            c -> Character.isDigit(c) || c == '-' || c == '.';
    /** Printable ASCII without spaces. */
    protected static final java.util.function.IntPredicate TOKEN_CHARS =
            c -> c > 32 && c < 127;
    /**
     * Rejects only control characters below space; everything printable, including spaces and
     * non-ASCII, passes.
     */
    protected static final java.util.function.IntPredicate TEXT_CHARS =
            c -> c >= 32;
    /**
     * Rebuilt from scratch every frame by render(), so widget objects last one frame only and must
     * be matched across frames by their key.
     */
    protected final java.util.List<Widget> widgets = new WidgetList();

    /** {@link #layoutActive}/{@link #collapseShift} applied at insertion time:
     *  this is the only route widgets take into the list, whatever creates them. */
    public final class WidgetList extends java.util.ArrayList<Widget> {
        /**
         * Scrolling widgets that fall inside a collapsed section are dropped, but the method still
         * returns true, so callers see a normal add.
         */
        @Override public boolean add(Widget widget) {
            // Only scrolling widgets added between beginLayout and endLayout are filtered and
            // shifted; fixed, bottom-bar and window widgets keep their given y.
            if (layoutActive && widget.scrolls) {
                // Everything below a collapsed section rides up into its gap,
                // except the next header -- which must stay so it can be re-opened.
                if (sectionCollapsed && !(widget instanceof Header) && widget != section) return true;
                // collapseShift is the total height hidden by collapsed sections above this point.
                // For example, a collapsed header at y 100 followed by the next header at 180
                // hides 180 - (100 + 14) = 66 px, so later widgets move up by 66.
                widget.y -= collapseShift;
            }
            // Scrolling widgets live in the panel column and slide with it.
            if (widget.scrolls) widget.panel = true;
            return super.add(widget);
        }
    }
    protected int width, height;
    /**
     * Pixels the scroll area is scrolled down. render() subtracts it from the layout start and
     * clamps it to the content height.
     */
    protected double scroll;
    /**
     * Total height of the scrolling content, set every render; it drives the scrollbar and the
     * limits for mouse-wheel scrolling.
     */
    protected int contentHeight;
    /**
     * The widget that took the last left press. It receives startDrag, drag and release until the
     * button comes up.
     */
    protected Widget pressed;
    protected double pressX, pressY;
    protected boolean pressMoved;
    /**
     * Compared by key rather than by widget, because the widget instance from the previous frame
     * no longer exists.
     */
    protected String lastClickKey;
    protected long lastClickTime;
    /**
     * Key of the widget being edited, or null. Widgets compare their own key to it to decide
     * whether they draw the edit buffer.
     */
    protected String focusedKey;
    protected String fieldBuffer = "";
    protected java.util.function.Consumer<String> focusedCommit;
    protected java.util.function.IntPredicate focusedFilter;
    protected java.util.function.Function<String, String> focusedCompletion;
    /**
     * True while the whole value counts as selected: the next typed character, paste or Backspace
     * replaces it rather than extending it.
     */
    protected boolean fieldFresh;
    /**
     * Static copy of fieldFresh. TextField.render sets it just before calling the static
     * renderField, which cannot see instance state.
     */
    private static boolean selectedField;
    /**
     * The open dropdown list, or null. While it is set, clicks, keys, characters and wheel events
     * go to it first.
     */
    protected OptionList openList;
    /** Opens a centered modal window over the screen. */
    protected void openWindow(String title, int width, int height) {
        // Any edit in progress is committed first, so its text is not lost behind the modal
        // window.
        commitField();
        windowTitle = title;
        windowWidth = width;
        windowHeight = height;
    }

    protected void closeWindow() {
        commitField();
        // The window counts as open exactly while windowTitle is non-null. Its widgets vanish on
        // the next frame because the list is rebuilt.
        windowTitle = null;
    }

    protected boolean windowOpen() {
        return windowTitle != null;
    }

    /** Lays the open window's content out. Called by the frame with the
     *  geometry it chose; placed widgets are fixed, like everything window. */
    protected void layoutWindow(int x, int y, int w) {
    }

    /**
     * Clearing scrolls keeps the widget out of collapse shifting and scroll clipping. Setting
     * window makes isHovered accept it only while the window is open and makes render() draw it in
     * the window pass instead of in renderWidgets.
     */
    protected void windowFixed(Widget widget) {
        widget.scrolls = false;
        widget.window = true;
        widgets.add(widget);
    }

    /**
     * Size comes from openWindow; the centred position in windowLeft and windowTop is recomputed
     * every render.
     */
    private String windowTitle;
    private int windowWidth, windowHeight;
    protected int windowLeft, windowTop;
    protected String status = "";
    protected int statusColor = COLOR_TEXT;
    /**
     * Time in milliseconds after which renderStatus stops drawing the message.
     */
    protected long statusUntil;
    protected int mouseX, mouseY;
    /**
     * The box of the section being laid out. closeSection sets its bottom and then clears the
     * field.
     */
    protected Box section;

    /**
     * The message is translated once here and shown for 2.6 s, fading over the last 300 ms of that
     * time.
     */
    protected void setStatus(String s, int color) {
        status = Lang.ui(s);
        statusColor = color;
        statusUntil = System.currentTimeMillis() + 2600L;
    }

    /**
     * Bottom edge of the scroll area, which is also the top of the bottom bar. With height 240 and
     * no reserve it is 210.
     */
    protected int areaBottom() {
        return height - BOTTOM_HEIGHT - bottomReserve();
    }

    /**
     * Hit-tests a widget against where it is actually drawn, so hover, clicks
     * and drags agree with the render: window widgets only while a window is
     * open, panel widgets only once the panel is usable, the bottom bar at its
     * slid offset, and scrolling widgets only inside the scroll area.
     */
    protected boolean isHovered(Widget widget, double mouseX, double mouseY) {
        // While a window owns the screen, only its widgets can be the target.
        if (windowOpen() != widget.window) return false;
        // Panel widgets are drawn shifted by panelOffset, and they ignore the pointer while the
        // slide is below 0.98.
        if (widget.panel) {
            if (!panelUsable()) return false;
        } else if (!widget.scrolls && widget.y >= areaBottom()) {
            // The bottom bar slides away with the panel; match its drawn offset.
            mouseY -= bottomOffset();
        }
        // Example: with the bar slid by 16 px, a widget laid out at y 215 is drawn at 231, and a
        // pointer at 235 is tested as 219, which hits it.
        if (!widget.contains(mouseX, mouseY)) return false;
        // Keeps rows that have scrolled partly under the title strip or the bottom bar from
        // catching clicks there.
        return !widget.scrolls || (mouseY >= AREA_TOP && mouseY < areaBottom());
    }

    /** Section title prefixes mapped to their edge colours. */
    protected static final Map<String, Integer> SECTION_COLORS = new LinkedHashMap<>();

    /**
     * Matches the lower-cased title against each key as a case-insensitive prefix, in insertion
     * order, so the first matching entry wins; for example a key "Sky" colours "sky (extra)".
     * Without a match it returns the accent colour current at call time.
     */
    protected static int sectionEdge(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Integer> entry : SECTION_COLORS.entrySet()) {
            if (lower.startsWith(entry.getKey().toLowerCase(Locale.ROOT))) return entry.getValue();
        }
        return COLOR_ACCENT;
    }

    /**
     * Ids of sections that start open when no state is stored. The set is empty here.
     */
    protected static final Set<String> OPEN_BY_DEFAULT = new HashSet<>();
    /**
     * Cached collapsed state by section id, loaded lazily from stateFile and written back whole on
     * each change.
     */
    protected static final Map<String, Boolean> COLLAPSED = new HashMap<>();
    /**
     * Guards loadCollapsed so the file is read at most once per state file.
     */
    protected static boolean collapsedLoaded;
    protected boolean sectionCollapsed;
    protected int sectionHeaderY;
    /**
     * Height of all collapsed gaps so far in the current layout. WidgetList.add subtracts it from
     * each later scrolling widget.
     */
    protected int collapseShift;
    /**
     * True only between beginLayout and endLayout; outside that window WidgetList.add neither
     * drops nor shifts widgets.
     */
    protected boolean layoutActive;

    /** A section's id is its title without a trailing " (...)" note. */
    protected static String sectionId(String text) {
        // Example: "Sky (advanced)" gives "Sky". Requiring paren > 0 means a title that begins
        // with " (" is kept whole, apart from trimming.
        int paren = text.indexOf(" (");
        return (paren > 0 ? text.substring(0, paren) : text).trim();
    }

    protected static Path stateFile = EvsarioPlatform.configDir().resolve("cotiiui").resolve("panel.json");

    /**
     * Clearing the cache and the loaded flag makes the next isCollapsed read the new file instead
     * of reusing states from the old one.
     */
    protected static void setStateFile(Path file) {
        stateFile = file;
        collapsedLoaded = false;
        COLLAPSED.clear();
    }

    protected static Path collapsedFile() {
        return stateFile;
    }

    /**
     * Returns null when the file is missing, unreadable or not a JSON object, and callers treat
     * null as having no stored state.
     */
    protected static JsonObject readJson(Path file) {
        try {
            if (!Files.isRegularFile(file)) return null;
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Creates missing parent directories first. Any I/O failure is swallowed, and the in-memory
     * state stays as it was set.
     */
    protected static void writeJson(Path file, JsonObject json) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString());
        } catch (Exception ignored) {
        }
    }

    protected static void loadCollapsed() {
        if (collapsedLoaded) return;
        // The flag is set before reading, so a missing or broken file is also tried only once.
        collapsedLoaded = true;
        JsonObject json = readJson(collapsedFile());
        if (json != null && json.has("sections") && json.get("sections").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("sections").entrySet()) {
                COLLAPSED.put(entry.getKey(), entry.getValue().getAsBoolean());
            }
        }
    }

    /**
     * Builds a fresh object from every cached id and writes the file again in full on each call.
     */
    protected static void saveCollapsed() {
        JsonObject sections = new JsonObject();
        COLLAPSED.forEach(sections::addProperty);
        JsonObject json = new JsonObject();
        json.add("sections", sections);
        writeJson(collapsedFile(), json);
    }

    /** Sections without a stored state start collapsed unless listed in {@link #OPEN_BY_DEFAULT}. */
    protected static boolean isCollapsed(String id) {
        loadCollapsed();
        Boolean value = COLLAPSED.get(id);
        // Stored states win. For an id with no stored state the result is true unless the id is in
        // OPEN_BY_DEFAULT.
        return value != null ? value : !OPEN_BY_DEFAULT.contains(id);
    }

    /**
     * Saves at once, so every header toggle writes the file.
     */
    protected static void setCollapsed(String id, boolean value) {
        loadCollapsed();
        COLLAPSED.put(id, value);
        saveCollapsed();
    }

    /**
     * Ids of the headers from the latest layout, in order and without duplicates. beginLayout
     * clears the list, so it reflects the last frame only.
     */
    protected final List<String> sectionIds = new ArrayList<>();

    /**
     * Only the sections from the latest layout change; stored states for ids not shown this frame
     * are left alone.
     */
    protected void setAllCollapsed(boolean value) {
        loadCollapsed();
        for (String id : sectionIds) COLLAPSED.put(id, value);
        saveCollapsed();
    }

    protected boolean allCollapsed() {
        for (String id : sectionIds) {
            if (!isCollapsed(id)) return false;
        }
        // An empty screen reports false, so "all collapsed" never holds when there are no sections
        // at all.
        return !sectionIds.isEmpty();
    }

    /**
     * Must run before layout() and be paired with endLayout; render() calls them in that order
     * around the subclass layout.
     */
    protected void beginLayout() {
        collapseShift = 0;
        sectionCollapsed = false;
        layoutActive = true;
        sectionIds.clear();
    }

    /** Closes the last section; returns the end y with collapsed gaps removed. */
    protected int endLayout(int end) {
        // Closes the last section box 2 px above the end and then adds that section's gap if it is
        // collapsed.
        closeSection(end - 2);
        finishSection(end);
        layoutActive = false;
        // Example: a last header at 300 that is collapsed, with end 400, adds 400 - 314 = 86 to
        // the shift; with no earlier gaps the method returns 314.
        return end - collapseShift;
    }

    /**
     * The hidden gap is everything below the header's own ROW, down to y; Math.max stops a y above
     * that row from making the shift negative.
     */
    private void finishSection(int y) {
        if (sectionCollapsed) collapseShift += Math.max(0, y - (sectionHeaderY + ROW));
        sectionCollapsed = false;
    }

    /**
     * Closes and settles the previous section before starting this one. The new box and header are
     * then added while sectionCollapsed is false, so they always survive the collapse filter even
     * when this section is collapsed.
     */
    protected void header(int y, String text) {
        // closeSection runs before finishSection because the previous box must be sized with the
        // shift that applied to its own content, not including its own gap.
        closeSection(y - 3);
        finishSection(y);
        String id = sectionId(text);
        if (!sectionIds.contains(id)) sectionIds.add(id);
        int edge = sectionEdge(text);
        // The fill keeps the edge colour's RGB with a low fixed alpha, so each section is tinted
        // by its own edge colour.
        section = new Box(LEFT - 3, y - 2, INNER + 6, 0x24000000 | edge & 0xFFFFFF, edge);
        widgets.add(section);
        boolean collapsed = isCollapsed(id);
        // The toggle reads the state again at click time rather than using the captured value, so
        // it always flips what is currently stored.
        widgets.add(new Header(LEFT, y, text, edge, collapsed, () -> setCollapsed(id, !isCollapsed(id))));
        // Set only after the box and header have been added; from here on the filter drops this
        // section's remaining widgets.
        sectionCollapsed = collapsed;
        sectionHeaderY = y;
    }

    /** Commits the focused field's text to its setter and clears the focus. */
    protected void commitField() {
        // The setter receives the trimmed buffer and only when a field is focused with a setter.
        // The buffer itself stays as it is until the next focus overwrites it.
        if (focusedKey != null && focusedCommit != null) {
            focusedCommit.accept(fieldBuffer.trim());
        }
        focusedKey = null;
        focusedCommit = null;
        focusedFilter = null;
        focusedCompletion = null;
        // The hook runs on every call, even when nothing was focused, and many paths call
        // commitField (clicks, window changes, folding, closing).
        onFieldCommitted();
    }

    /** Hook run after every {@link #commitField()}. */
    protected void onFieldCommitted() {
    }

    /**
     * The first option that extends the typed text, matched case-insensitively;
     * the typed part keeps its case and the rest of the option is appended.
     */
    protected static String complete(java.util.List<String> options, String text) {
        // Empty text and options equal to the text in length are skipped. Example: options ["Red",
        // "Rose"] and "ro" give "ro" + "se" = "rose", keeping the typed case.
        if (text.isEmpty()) return null;
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        for (String option : options) {
            if (option.length() > text.length() && option.toLowerCase(java.util.Locale.ROOT).startsWith(lower)) {
                return text + option.substring(text.length());
            }
        }
        return null;
    }

    /** Drag multiplier while a slider is held: shift for fine steps, ctrl for coarse ones. */
    protected static double modifierScale() {
        // 225/229: left/right shift; 224/228: left/right control.
        if (Gfx.keyDown(225) || Gfx.keyDown(229)) return 0.1;
        // Shift is tested first, so with both held the fine 0.1 step wins.
        if (Gfx.keyDown(224) || Gfx.keyDown(228)) return 10.0;
        return 1.0;
    }

    protected static boolean shiftDown() {
        return Gfx.keyDown(225) || Gfx.keyDown(229);
    }

    protected static boolean ctrlDown() {
        return Gfx.keyDown(224) || Gfx.keyDown(228);
    }

    protected static String number(double value) {
        // Near-integers print without decimals; others are rounded to three places with trailing
        // zeros trimmed. So 1.25 becomes "1.250" and then "1.25", and 0.0004 becomes "0.000" and
        // then "0".
        if (Math.abs(value - Math.rint(value)) < 1e-6) return String.valueOf((long) Math.rint(value));
        String s = String.format(java.util.Locale.ROOT, "%.3f", value);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Cuts text to the width, ending in ".." when it had to shorten it. */
    protected static String fit(Font font, String text, int width) {
        // Text that fits comes back unchanged. Otherwise room for ".." is reserved first, and
        // Math.max leaves just ".." when the width is smaller than that.
        if (font.width(text) <= width) return text;
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..")))
                + "..";
    }

    /**
     * Draws in four passes: scrolling widgets clipped to the scroll area, the scrollbar, fixed
     * panel widgets unclipped, and then bottom-bar and other fixed widgets. Window widgets are
     * left to render(). overlay turns hover off everywhere.
     */
    protected void renderWidgets(GuiGraphicsExtractor graphics, Font font, boolean overlay) {
        tickSlides();
        int bottom = areaBottom();
        int offset = panelOffset();
        // Once the panel is fully off screen (PANEL_WIDTH + offset <= 0), every panel pass is
        // skipped.
        if (PANEL_WIDTH + offset > 0) {
            Gfx.push(graphics);
            Gfx.translate(graphics, offset, 0f, 0f);
            graphics.enableScissor(0, AREA_TOP, PANEL_WIDTH + offset, bottom);
            for (Widget widget : widgets) {
                // Culls widgets lying wholly above or below the area; a widget partly inside is
                // drawn and the scissor trims it.
                if (widget.scrolls && widget.y + widget.h >= AREA_TOP && widget.y < bottom) {
                    widget.render(graphics, font, !overlay && isHovered(widget, mouseX, mouseY));
                }
            }
            graphics.disableScissor();
            int visible = bottom - AREA_TOP;
            // Example: visible 180 and content 360 give maxScroll 180 and a 90 px thumb; at scroll
            // 90 the thumb top is 30 + 90 × 0.5 = 75.
            if (contentHeight > visible) {
                double maxScroll = Math.max(1, contentHeight - visible);
                int barHeight = Math.max(12, visible * visible / contentHeight);
                int barY = AREA_TOP + (int) ((visible - barHeight) * (scroll / maxScroll));
                graphics.fill(PANEL_WIDTH - 4, AREA_TOP, PANEL_WIDTH - 2, bottom, 0x30FFFFFF);
                graphics.fill(PANEL_WIDTH - 4, barY, PANEL_WIDTH - 2, barY + barHeight,
                        0xC0000000 | COLOR_FOCUS & 0xFFFFFF);
            }
            // Fixed panel widgets share the panel translation but sit outside the scissor, so they
            // stay visible over the title strip.
            for (Widget widget : widgets) {
                if (!widget.scrolls && widget.panel) {
                    widget.render(graphics, font, !overlay && isHovered(widget, mouseX, mouseY));
                }
            }
            Gfx.pop(graphics);
        }
        // Only widgets at or below areaBottom are moved with the bar, and the push and pop are
        // paid only while the bar is actually offset.
        int lift = bottomOffset();
        for (Widget widget : widgets) {
            if (!widget.scrolls && !widget.panel && !widget.window) {
                // Widgets in the bottom bar slide with it.
                boolean low = widget.y >= bottom;
                if (low && lift != 0) {
                    Gfx.push(graphics);
                    Gfx.translate(graphics, 0f, lift, 0f);
                }
                widget.render(graphics, font, !overlay && isHovered(widget, mouseX, mouseY));
                if (low && lift != 0) Gfx.pop(graphics);
            }
        }
    }

    /**
     * Shows the tooltip of the first hovered widget in list order that has one, at z 400 so it
     * sits above the widgets, and stops after drawing it.
     */
    protected void renderTooltip(GuiGraphicsExtractor graphics, Font font) {
        for (Widget widget : widgets) {
            if (widget.tooltip != null && isHovered(widget, mouseX, mouseY)) {
                String tip = Lang.ui(widget.tooltip);
                int textWidth = font.width(tip);
                // The tip is centred on the pointer but clamped on screen; with mouseX 10 and text
                // width 60 the start of -20 is raised to 2.
                int x = Math.max(2, Math.min(mouseX - textWidth / 2, width - textWidth - 6));
                int y = mouseY - 15;
                Gfx.push(graphics);
                Gfx.translate(graphics, 0f, 0f, 400f);
                graphics.fill(x - 3, y - 2, x + textWidth + 3, y + 10, 0xF0180608);
                graphics.fill(x - 3, y - 2, x + textWidth + 3, y - 1, COLOR_FILL);
                Gfx.text(graphics, font, tip, x, y, COLOR_TEXT, true);
                Gfx.pop(graphics);
                return;
            }
        }
    }

    /**
     * Draws only while a message is set and statusUntil has not passed.
     */
    protected void renderStatus(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        if (!status.isEmpty() && System.currentTimeMillis() < statusUntil) {
            int textWidth = font.width(status);
            long left = statusUntil - System.currentTimeMillis();
            // Fades out over the last 300 ms.
            float alpha = Math.min(1f, left / 300f);
            // Example for the fade: with 150 ms left, alpha is 0.5, so the backdrop is 0.375
            // opaque; text alpha never drops below 0.05.
            graphics.fill(x - 4, y - 3, x + textWidth + 4, y + 10, Draw.argb(0, 0.75f * alpha));
            graphics.fill(x - 4, y - 3, x - 3, y + 10, Draw.argb(statusColor & 0xFFFFFF, alpha));
            Gfx.text(graphics, font, status, x, y, Draw.argb(statusColor & 0xFFFFFF, Math.max(0.05f, alpha)), true);
        }
    }

    /**
     * Returns true when a widget took the click. Right clicks call rightClick only and never set
     * pressed, so no drag or release follows them.
     */
    protected boolean clickWidgets(double x, double y, int button) {
        // Topmost first: later widgets draw over earlier ones.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget widget = widgets.get(i);
            // Non-interactive widgets such as boxes, labels and disabled buttons are skipped, so a
            // click can pass through them to a widget beneath.
            if (widget.interactive() && isHovered(widget, x, y)
                    && (!widget.scrolls || (y >= AREA_TOP && y < areaBottom()))) {
                // Clicking any widget other than the one being edited saves the edit first;
                // clicking the edited widget itself keeps the edit going.
                if (!widget.key.equals(focusedKey)) commitField();
                if (button == 1) {
                    widget.rightClick();
                    return true;
                }
                long now = System.currentTimeMillis();
                // Double clicks are keyed by widget key, so they work even though the widget
                // objects are rebuilt between the two clicks.
                boolean doubleClick = widget.key.equals(lastClickKey) && now - lastClickTime < DOUBLE_CLICK_MS;
                lastClickKey = widget.key;
                lastClickTime = now;
                // The press start is stored so dragWidget can measure the threshold from it.
                pressed = widget;
                pressX = x;
                pressY = y;
                pressMoved = false;
                widget.press(x, y, doubleClick);
                return true;
            }
        }
        return false;
    }

    protected boolean dragWidget(double x, double y) {
        if (pressed == null) return false;
        // Small wiggles are consumed but do nothing. With a press at (50,50), a move to (51,51)
        // stays a click.
        if (!pressMoved && Math.abs(x - pressX) < DRAG_THRESHOLD && Math.abs(y - pressY) < DRAG_THRESHOLD) return true;
        // Example: a move to (53,50) crosses the threshold; the origin is reset to (53,50),
        // startDrag runs, and the first drag reports a delta of 0.
        if (!pressMoved) {
            // The drag measures from where it crossed the threshold.
            pressMoved = true;
            pressX = x;
            pressY = y;
            pressed.startDrag();
        }
        pressed.drag(x, y, x - pressX, y - pressY);
        return true;
    }

    /**
     * pressed is cleared before release runs, so each press gets exactly one release; pressMoved
     * tells the widget whether the press became a drag.
     */
    protected boolean releaseWidget() {
        if (pressed == null) return false;
        Widget widget = pressed;
        pressed = null;
        widget.release(pressMoved);
        return true;
    }

    /**
     * Base for everything in the list. x, w and h are fixed at creation; y can change because
     * WidgetList.add shifts it for collapsed sections.
     */
    public abstract static class Widget {
        /**
         * Identifies the widget across frames for focus, double clicks and colour-popup ownership;
         * boxes, labels and dividers use "".
         */
        public final String key;
        public final int x, w, h;
        public int y;
        /** Scrolls with the panel content; fixed widgets clear it. */
        public boolean scrolls = true;
        /**
         * panel makes isHovered wait for the fully slid-in panel; window limits hits to times when
         * a window is open and moves drawing to the window pass.
         */
        public boolean panel;
        public boolean window;
        public String tooltip;

        public Widget(String key, int x, int y, int w, int h) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public Widget tip(String text) {
            tooltip = text;
            return this;
        }

        /**
         * Half-open bounds: the right and bottom edges belong to the next widget, so neighbouring
         * widgets never both match one point.
         */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }

        /**
         * Widgets that return false are skipped by clickWidgets but can still be hovered for
         * tooltips.
         */
        public boolean interactive() { return true; }

        public abstract void render(GuiGraphicsExtractor graphics, Font font, boolean hovered);

        public void press(double mouseX, double mouseY, boolean doubleClick) { }

        public void rightClick() { }

        public void startDrag() { }

        public void drag(double mouseX, double mouseY, double deltaX, double deltaY) { }

        public void release(boolean dragged) { }
    }


    /**
     * Both slides start at 0 so the screen eases in, and a lastFrame of 0 makes the first tick use
     * a dt of 0.
     */
    public void open() {
        panelSlide = 0f;
        bottomSlide = 0f;
        closing = false;
        lastFrame = 0;
    }

    /** Set once {@link #close()} starts the exit slide. */
    protected boolean closing;
    /** Begins the slide off-screen; the screen closes once both pieces have
     *  finished and {@link #closeFinished()} admits it. */
    public void close() {
        // Any edit is saved first. After that, mouseClicked and keyPressed swallow input while
        // tickSlides eases both pieces to 0.
        commitField();
        closing = true;
    }

    public boolean isClosing() {
        return closing;
    }

    /** True once the slide has fully retracted and it is safe to actually close. */
    public boolean closeFinished() {
        // approach snaps to exactly 0 within 0.004 of it, so this does become true after a finite
        // number of frames.
        return closing && panelSlide <= 0f && bottomSlide <= 0f;
    }

    /** Adopts a new screen size. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Per-frame ease timing; both slides share it so panel and bar stay in step. */
    private long lastFrame;
    /**
     * True from a press on the panel edge until release; during it, mouseDragged resizes the panel
     * instead of dragging widgets.
     */
    private boolean resizingPanel;
    protected void tickSlides() {
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a stalled frame does not jump the slide, and it is 0 on the
        // first tick after open.
        float dt = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        // The panel hides when closing or when folded.
        panelSlide = approach(panelSlide, (closing || panelHidden) ? 0f : 1f, dt);
        // The bar hides only on close, so folding the panel leaves the bar in place.
        bottomSlide = approach(bottomSlide, closing ? 0f : 1f, dt);
    }

    private static float approach(float value, float target, float dt) {
        // Each tick covers dt × 14 of the remaining distance, capped at all of it. At dt 0.0167
        // that is about 23 %, so going from 0 toward 1 reads about 0.23 and then 0.41.
        float next = value + (target - value) * Math.min(1f, dt * 14f);
        // The snap to the target ends the otherwise endless approach and makes the exact 0 and 1
        // checks elsewhere reachable.
        return Math.abs(next - target) < 0.004f ? target : next;
    }

    /** Places the scrolling content starting at y; returns the y where it ends. */
    protected abstract int layout(int y);

    /** Fixed (non-scrolling) widget outside the panel column. */
    protected void fixed(Widget widget) {
        // Fixed widgets skip collapse shifting and clipping and are drawn in the last pass; at or
        // below areaBottom they ride the bar's slide.
        widget.scrolls = false;
        widgets.add(widget);
    }

    /** Fixed like {@link #fixed}, but riding the panel's column so it slides
     *  off with the rest when the panel folds away. */
    protected void panelFixed(Widget widget) {
        // panel is set after the add, which is harmless because WidgetList.add only sets panel for
        // scrolling widgets.
        widget.scrolls = false;
        widgets.add(widget);
        widget.panel = true;
    }

    /** Slider row plus a reset button; returns the next y. */
    protected int slider(int y, int x, int width, String key, String label, String unit, double softMin, double softMax, double min, double max, double step, java.util.function.DoubleSupplier getter, java.util.function.DoubleConsumer setter, double reset) {
        // The slider gets the width minus the reset button and a 1 px gap. At INNER 196 the slider
        // is 184 wide and the 11 px reset button sits at x + 185 under key + "_reset".
        widgets.add(new Slider(key, x, y, width - RESET - 1, H, label, unit, softMin, softMax, min, max, step, getter, setter));
        widgets.add(new Button(key + "_reset", x + width - RESET, y, RESET, H, "\u21ba", false, () -> setter.accept(reset)));
        return y + ROW;
    }

    /** A single-line text field; {@code setter} receives the trimmed text on commit. */
    protected TextField textField(String key, int x, int y, int width,
                                  String label, java.util.function.Supplier<String> getter,
                                  java.util.function.Consumer<String> setter,
                                  java.util.function.IntPredicate filter) {
        // Returns the field so the caller can chain complete() or placeholder().
        TextField field = new TextField(key, x, y, width, H, label, getter, setter, filter);
        widgets.add(field);
        return field;
    }

    /**
     * The previous field is committed first, so moving from one field to another saves the first.
     * fieldFresh starts false, and callers such as Slider.type set it afterwards.
     */
    protected void focus(String key, String current, java.util.function.Consumer<String> setter, java.util.function.IntPredicate filter, java.util.function.Function<String, String> completion) {
        commitField();
        focusedKey = key;
        fieldBuffer = current;
        focusedCommit = setter;
        focusedFilter = filter;
        focusedCompletion = completion;
        fieldFresh = false;
    }

    /** A side list with optional word filter and optional hover preview. */
    public final class OptionList {
        /**
         * The search text typed into the list; refilter reapplies it after each change.
         */
        public String search = "";
        public OptionPreview preview;
        /**
         * previewIndex is set during render to the hovered row's option index, or -1; previewY is
         * that row's top.
         */
        public int previewIndex = -1, previewY;
        /**
         * Index into filtered of the top visible row.
         */
        public int first;
        public java.util.List<Integer> filtered = new java.util.ArrayList<>();
        /**
         * Number of rows that fit on screen, at least 1.
         */
        public int visibleRows;
        public final int x, y, w;

        /**
         * Width and height are the owning screen's current size, so the list places itself to fit
         * the screen at the moment it opens.
         */
        public OptionList(int x, int y, int w, java.util.List<String> options, int selected, java.util.function.IntConsumer onSelect, java.util.function.IntPredicate marked, boolean searchable) {
            this.options = options;
            this.selected = selected;
            this.onSelect = onSelect;
            this.marked = marked;
            // More than 16 options always turns the search field on.
            this.searchable = searchable || options.size() > 16;
            this.w = w;
            int bodyTop = this.searchable ? y + H + 1 : y;
            // Rows fit between the list body and 6 px above the screen bottom, capped at the
            // option count and kept at least 1.
            visibleRows = Math.max(1, Math.min(Math.max(1, options.size()), (height - 6 - bodyTop) / LIST_ROW));
            // Too little room below: open upwards instead.
            if (visibleRows < 4 && y > height / 2) {
                // Example: height 240, y 200 and 10 options leave only 3 rows; the list moves up
                // to y 200 - 110 - 12 - 2 = 76, where all 10 fit.
                int wantRows = Math.min(options.size(), 14);
                y = Math.max(4, y - wantRows * LIST_ROW - (this.searchable ? H + 1 : 0) - H - 2);
                bodyTop = this.searchable ? y + H + 1 : y;
                visibleRows = Math.max(1, Math.min(options.size(), (height - 6 - bodyTop) / LIST_ROW));
            }
            // Clamped so the list's right edge stays 2 px inside the screen.
            this.x = Math.min(x, width - w - 2);
            this.y = y;
            refilter();
            // Open at the current value rather than at the list top.
            if (selected >= 0) {
                int at = filtered.indexOf(selected);
                // Example: the selected entry at filtered position 20 with 10 rows and 30 entries
                // gives first = min(15, 20) = 15, which centres it.
                if (at >= visibleRows) first = Math.min(at - visibleRows / 2, Math.max(0, filtered.size() - visibleRows));
            }
        }
        public final java.util.List<String> options;
        public final int selected;
        public final java.util.function.IntConsumer onSelect;
        public final java.util.function.IntPredicate marked;
        public final boolean searchable;

        public void refilter() {
            filtered.clear();
            String query = search.toLowerCase(java.util.Locale.ROOT);
            for (int i = 0; i < options.size(); i++) {
                // Case-insensitive substring match; an empty query keeps every option.
                if (query.isEmpty() || options.get(i).toLowerCase(java.util.Locale.ROOT).contains(query)) {
                    filtered.add(i);
                }
            }
            // Keeps first in range after filtering; when fewer matches remain than visible rows,
            // the max with 0 leaves it at 0.
            first = Math.max(0, Math.min(first, filtered.size() - visibleRows));
        }

        public int listTop() {
            return searchable ? y + H + 1 : y;
        }

        /**
         * Draws the search field, the rows and the scrollbar, and then the preview of the hovered
         * row when a preview is set.
         */
        public void render(GuiGraphicsExtractor graphics, Font font) {
            int top = listTop();
            previewIndex = -1;
            // At least one row is drawn, so an empty result still has room for "Nothing found".
            int rows = Math.min(visibleRows, Math.max(1, filtered.size()));
            int listHeight = rows * LIST_ROW + 2;
            graphics.fill(x - 1, y - 1, x + w + 1, top + listHeight + 1, 0xFF000000);
            if (searchable) renderField(graphics, font, x, y, w, H, search, true, "\u2315 ", null);
            graphics.fill(x, top, x + w, top + listHeight, COLOR_LIST);
            if (filtered.isEmpty()) {
                Gfx.text(graphics, font, Lang.ui("Nothing found"), x + 4, top + 2, COLOR_DIM, true);
                return;
            }
            for (int row = 0; row < rows && first + row < filtered.size(); row++) {
                int actual = filtered.get(first + row);
                int rowTop = top + 1 + row * LIST_ROW;
                // Hover is taken from the screen's pointer fields, so it matches what the last
                // mouse event reported.
                boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= rowTop && mouseY < rowTop + LIST_ROW;
                if (actual == selected || hovered) {
                    graphics.fill(x + 1, rowTop, x + w - 1, rowTop + LIST_ROW,
                            actual == selected ? COLOR_SELECTED : COLOR_BUTTON_HOVER);
                }
                int textColor = marked != null && marked.test(actual) ? COLOR_CUSTOM : COLOR_TEXT;
                Gfx.text(graphics, font, fit(font, options.get(actual), w - 6), x + 3, rowTop + 2, textColor, true);
                if (hovered && preview != null) {
                    previewIndex = actual;
                    previewY = rowTop;
                }
            }
            // A scrollbar earns its pixels only when there is something to scroll.
            if (filtered.size() > rows) {
                // Example: list height 112, 10 rows and 40 matches give a thumb of 28 px; at first
                // 15 of 30 the thumb sits 42 px down.
                int thumbHeight = Math.max(6, listHeight * rows / filtered.size());
                int thumbTop = top + (int) ((listHeight - thumbHeight) * ((double) first / Math.max(1, filtered.size() - rows)));
                graphics.fill(x + w - 2, thumbTop, x + w, thumbTop + thumbHeight, COLOR_FOCUS & 0x00FFFFFF | 0xC0000000);
            }
            if (previewIndex >= 0) {
                int previewWidth = 84;
                int previewHeight = 74;
                // The preview goes right of the list, or to its left when it would run past the
                // screen edge.
                int previewLeft = x + w + 4 + previewWidth > width ? x - previewWidth - 4 : x + w + 4;
                int previewTop = Math.max(4, Math.min(height - previewHeight - 4, previewY - previewHeight / 2));
                preview.render(graphics, options.get(previewIndex), previewLeft, previewTop, previewWidth, previewHeight);
            }
        }

        /**
         * Covers the search field and the drawn rows, not the full visibleRows height.
         */
        public boolean contains(double mx, double my) {
            int rows = Math.min(visibleRows, Math.max(1, filtered.size()));
            return mx >= x && mx < x + w && my >= y && my < listTop() + rows * LIST_ROW + 2;
        }

        public void click(double mx, double my) {
            int top = listTop();
            if (mx < x || mx >= x + w || my < top) return;
            // Rows begin 1 px under the list top; a pointer at top + 25 gives (24) / 11 = row 2.
            int row = (int) ((my - top - 1) / LIST_ROW);
            // Treating a miss as the last row would open whatever hangs below the popup.
            if (row >= 0 && row < visibleRows && first + row < filtered.size()) {
                onSelect.accept(filtered.get(first + row));
            }
        }

        public void scroll(double amount) {
            // Each wheel notch moves two rows whatever its size; the min can go negative for short
            // lists, and the max brings it back to 0.
            first = Math.max(0, Math.min(filtered.size() - visibleRows, first - (int) Math.signum(amount) * 2));
        }

        /**
         * Ignored when the list has no search field or the character is a control character.
         */
        public void type(char character) {
            if (searchable && character >= ' ') { search += character; refilter(); }
        }

        public void backspace() {
            if (searchable && !search.isEmpty()) { search = search.substring(0, search.length() - 1); refilter(); }
        }

        public void enter() {
            // Enter picks the top visible match, not the selected entry.
            if (!filtered.isEmpty()) onSelect.accept(filtered.get(Math.min(first, filtered.size() - 1)));
        }
    }

    /**
     * Draws a preview of one option into the given rectangle beside the open list.
     */
    public interface OptionPreview { void render(GuiGraphicsExtractor graphics, String option, int x, int y, int width, int height); }

    /**
     * Replaces any list that is already open.
     */
    protected void openOptions(int x, int y, int width, java.util.List<String> options,
                               int selected, java.util.function.IntConsumer onSelect) {
        openList = new OptionList(x, y, width, options, selected, onSelect, null, false);
    }

    protected void openOptions(int x, int y, int width, java.util.List<String> options,
                               int selected, java.util.function.IntConsumer onSelect,
                               java.util.function.IntPredicate customized, boolean searchable) {
        openList = new OptionList(x, y, width, options, selected, onSelect, customized, searchable);
    }

    protected void dropdown(String key, int x, int y, int w, String label, List<String> options, String current,
                            Consumer<String> setter, IntPredicate marked) {
        dropdown(key, x, y, w, label, options, current, setter, marked, null);
    }

    /**
     * index is -1 when current is not an option, and then no row is highlighted and the list opens
     * at the top.
     */
    protected void dropdown(String key, int x, int y, int w, String label, List<String> options, String current,
                            Consumer<String> setter, IntPredicate marked, OptionPreview preview) {
        int index = options.indexOf(current);
        String shown = label.isEmpty() ? current + " \u25be" : Lang.ui(label) + ": " + current + " \u25be";
        // The list opens under the button where it ended up after collapse shifts.
        Button[] holder = new Button[1];
        // The action reads the button's coordinates when clicked, so the list opens under the
        // button as shifted by collapsed sections; lists are at least 110 wide and searchable
        // above 12 options.
        Button button = new Button(key, x, y, w, H, shown, false, () -> {
            openOptions(holder[0].x, holder[0].y + H, Math.max(w, 110), options, index,
                    i -> setter.accept(options.get(i)), marked, options.size() > 12);
            openList.preview = preview;
        });
        // The array lets the lambda refer to the button being constructed.
        holder[0] = button;
        // A marked current value tints the button text the same way its row is tinted in the list.
        if (marked != null && index >= 0 && marked.test(index)) button.color(COLOR_CUSTOM);
        widgets.add(button);
    }

    /** Colour swatch plus a hex field; returns the next y. */
    protected int colorRow(int y, String key, IntSupplier getter, IntConsumer setter) {
        // The swatch takes the width left beside a 56 px hex field, with a 3 px gap.
        int fieldW = 56;
        colorButton(key + "_pick", LEFT, y, INNER - fieldW - 3, Lang.t("Click to pick"), getter, setter);
        TextField field = textField(key + "_hex", LEFT + INNER - fieldW, y, fieldW, "#",
                () -> String.format("%06X", getter.getAsInt()), text -> {
                    // Tries the text as hex with a '#' added first, then as typed, so both
                    // "FF6AC1" and colour names can work.
                    Integer parsed = Colors.parse(text.startsWith("#") ? text : "#" + text);
                    if (parsed == null) parsed = Colors.parse(text);
                    if (parsed != null) setter.accept(parsed);
                    else setStatus(Lang.t("Use a hex color like FF6AC1 or a vanilla name"), COLOR_ERROR);
                }, c -> Character.isLetterOrDigit(c) || c == '_' || c == '#');
        // Tab completes from the vanilla colour names.
        field.complete(text -> complete(new ArrayList<>(Colors.VANILLA.keySet()), text));
        return y + ROW;
    }

    /** Maps a lane index out of {@code lanes} onto {@code size} slots, spread evenly. */
    protected static int fitLane(int lane, int lanes, int size) {
        if (lanes == size) return lane;
        if (lanes <= 1) return 0;
        // Spreads the lanes evenly across the slots. With 5 lanes and 3 slots, lane 2 maps to
        // round(0.5 × 2) = 1 and lane 4 maps to 2; a single lane always maps to 0.
        return Math.round((float) lane / (lanes - 1) * (size - 1));
    }

    protected ColorButton colorButton(String key, int x, int y, int w, String label, IntSupplier getter,
                                      IntConsumer setter) {
        ColorButton button = new ColorButton(key, x, y, w, H, getter, label);
        // The popup opens just right of the button, and owner ties it to this key so the button
        // draws a focus border while its picker is open.
        button.action = () -> {
            colorPopup = new ColorPopup(button.x + button.w + 2, button.y, getter, setter);
            colorPopup.owner = button.key;
        };
        widgets.add(button);
        return button;
    }

    /**
     * Ends the current section like a header but starts none, so widgets after a divider have no
     * box until the next header; the divider itself takes 16 px.
     */
    protected int divider(int y, String title) {
        closeSection(y - 3);
        finishSection(y);
        widgets.add(new Divider(LEFT, y, title));
        return y + 16;
    }

    /** Section background with an accent stripe down its left edge, down to {@code bottom}. */
    public static final class Box extends Widget {
        public final int color, edge;
        public int bottom;
        public Box(int x, int y, int width, int color, int edge) {
            // The fixed 2000 px height only matters for culling in renderWidgets, which keeps
            // drawing the box while its top has scrolled above the area. It never catches the
            // pointer.
            super("", x, y, width, 2000);
            this.color = color;
            this.edge = edge;
            this.bottom = y;
        }
        @Override public boolean interactive() { return false; }
        @Override public boolean contains(double mouseX, double mouseY) { return false; }
        /**
         * bottom starts at y, so the box draws nothing until closeSection stretches it.
         */
        @Override public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            graphics.fill(x, y, x + w, bottom, color);
            graphics.fill(x, y, x + 2, bottom, edge);
        }
    }

    /**
     * A free-standing box; the caller must set bottom itself, because closeSection only handles
     * section.
     */
    protected Box box(int y, int color, int edge) {
        Box box = new Box(LEFT - 3, y - 2, INNER + 6, color, edge);
        widgets.add(box);
        return box;
    }

    /** Collapsible section title with an accent rule. */
    public static final class Header extends Widget {
        private final String text;
        private final int edge;
        private final boolean collapsed;
        private final Runnable toggle;
        public Header(int x, int y, String text, int edge, boolean collapsed, Runnable toggle) {
            // The key comes from the full title, so two headers with the same text share
            // double-click and focus matching.
            super("hdr_" + text, x, y, INNER, 10);
            this.text = text;
            this.edge = edge;
            this.collapsed = collapsed;
            this.toggle = toggle;
        }
        /**
         * Toggles on release, and only when the press did not become a drag.
         */
        @Override public void release(boolean wasDrag) {
            if (!wasDrag) toggle.run();
        }
        @Override public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            // Hovering brightens the edge colour more and adds a faint tint behind the row.
            int color = 0xFF000000 | Colors.brighten(edge & 0xFFFFFF, hovered ? 0.6f : 0.35f);
            if (hovered) graphics.fill(x - 2, y - 1, x + w + 2, y + 10, 0x18000000 | edge & 0xFFFFFF);
            String marker = collapsed ? "\u25B8" : "\u25BE";
            Gfx.text(graphics, font, marker, x, y + 1, color, true);
            String title = Lang.ui(text);
            Gfx.text(graphics, font, title, x + 9, y + 1, color, true);
            int ruleStart = x + 9 + font.width(title) + 4;
            // The rule runs from 4 px after the title to the right edge, drawn fainter when
            // collapsed; a 40 px title starts it at x + 53.
            graphics.fill(ruleStart, y + 5, x + w, y + 6, (collapsed ? 0x38 : 0x60) << 24 | edge & 0xFFFFFF);
        }
    }

    public static final class Divider extends Widget {
        private final String text;
        public Divider(int x, int y, String title) {
            super("", x, y, INNER, H);
            this.text = title;
        }
        @Override public boolean interactive() { return false; }
        @Override public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            int textWidth = font.width(text);
            // The title is centred, and each side line stops 5 px short of it.
            int center = x + w / 2;
            graphics.fill(x, y + 5, center - textWidth / 2 - 5, y + 6, 0x80000000 | COLOR_FOCUS & 0x00FFFFFF);
            graphics.fill(center + textWidth / 2 + 5, y + 5, x + w, y + 6, 0x80000000 | COLOR_FOCUS & 0x00FFFFFF);
            Gfx.text(graphics, font, text, center - textWidth / 2, y + 1, COLOR_HEADER, true);
        }
    }

    /** Stretches the open section's box to y and forgets the section. */
    protected void closeSection(int y) {
        if (section != null) {
            // Collapsed boxes shrink to the header row. Otherwise y comes in unshifted layout
            // coordinates while section.y was already shifted, so collapseShift is subtracted to
            // match, with a floor of one control height.
            section.bottom = sectionCollapsed
                    ? section.y + H + 1
                    : Math.max(section.y + H, y - collapseShift);
            section = null;
        }
    }

    /**
     * Label widgets have zero width, so they never catch the pointer.
     */
    protected void label(int x, int y, String text, int color) {
        widgets.add(new Label(x, y, text, color));
    }

    /**
     * Returns the button so callers can chain disabled, color or tip.
     */
    protected Button button(String key, int x, int y, int width, String text, boolean selected, Runnable action) {
        Button button = new Button(key, x, y, width, H, text, selected, action);
        widgets.add(button);
        return button;
    }

    protected Button toggle(String key, int x, int y, int width, String label, java.util.function.BooleanSupplier getter, java.util.function.Consumer<Boolean> setter) {
        boolean on = getter.getAsBoolean();
        // The state is captured at layout time; since layout runs every frame, both the caption
        // and the value to set stay current.
        return button(key, x, y, width, Lang.ui(label) + ": " + Lang.ui(on ? "On" : "Off"), on, () -> setter.accept(!on));
    }

    public static final class Label extends Widget {
        private final String text; private final int color; private final int room;
        public Label(int x, int y, String text, int color) { this(x, y, text, color, 0); }
        /**
         * room 0 means fit to INNER, read at draw time so it follows panel resizes.
         */
        public Label(int x, int y, String text, int color, int room) { super("", x, y, 0, 9); this.text = text; this.color = color; this.room = room; }
        @Override public boolean interactive() { return false; }
        @Override public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            Gfx.text(graphics, font, fit(font, Lang.ui(text), room > 0 ? room : INNER), x, y, color, true);
        }
    }

    public static class Button extends Widget {
        /**
         * enabled decides both the grey look and whether clicks land, through interactive().
         */
        public final String text; public final boolean selected; public final Runnable action; public boolean enabled = true;
        public int textColor = COLOR_TEXT;
        public Runnable onRight;
        public Button(String key, int x, int y, int width, int height, String text, boolean selected, Runnable action) { super(key, x, y, width, height); this.text = text; this.selected = selected; this.action = action; }
        public Button disabled(boolean value) { enabled = !value; return this; }
        public Button color(int value) { textColor = value; return this; }
        @Override public boolean interactive() { return enabled; }
        @Override public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            graphics.fill(x, y, x + w, y + h, 0xFF000000);
            // Disabled beats selected, and selected beats hover.
            int fill = !enabled ? 0xFF1E0A0C
                    : selected ? COLOR_SELECTED
                    : hovered ? COLOR_BUTTON_HOVER
                    : COLOR_BUTTON;
            graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
            if (selected) graphics.fill(x + 1, y + 1, x + w - 1, y + 2, 0x50FFFFFF);
            String drawn = fit(font, Lang.ui(text), w - 4);
            // The text is fitted to the width minus 4 px and centred both ways inside the button.
            Gfx.text(graphics, font, drawn, x + (w - font.width(drawn)) / 2, y + (h - 8) / 2,
                    enabled ? textColor : 0xFF6A5052, true);
        }
        /**
         * Right clicks do nothing unless onRight is set.
         */
        @Override public void rightClick() { if (onRight != null) onRight.run(); }
        // Fires on release so a drag that starts on the button does not click it.
        @Override public void release(boolean wasDrag) { if (!wasDrag && enabled) action.run(); }
    }

    /** Colour swatch; {@code selected} draws a white border. */
    public static final class Swatch extends Widget {
        /**
         * The colour is read from the supplier on every draw, so the swatch follows live changes.
         */
        private final java.util.function.IntSupplier color;
        private final Runnable action;
        private final boolean selected;
        public Swatch(String key, int x, int y, int width, int height, java.util.function.IntSupplier color, boolean selected, Runnable action) {
            super(key, x, y, width, height);
            this.color = color;
            this.action = action;
            this.selected = selected;
        }
        @Override public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            int border = selected ? 0xFFFFFFFF : hovered ? 0xFFFFC4E4 : 0xFF000000;
            graphics.fill(x, y, x + w, y + h, border);
            graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000 | color.getAsInt());
        }
        /**
         * A swatch without an action is display only and lets clicks pass through.
         */
        @Override public boolean interactive() { return action != null; }
        @Override public void release(boolean wasDrag) { if (!wasDrag && action != null) action.run(); }
    }

    /** Easing function drawn by {@link CurveView}. */
    public interface Curve { float apply(float t); }

    public static final class CurveView extends Widget {
        private final java.util.function.Supplier<Curve> easing;
        public CurveView(int x, int y, int width, int height, java.util.function.Supplier<Curve> easing) {
            super("", x, y, width, height);
            this.easing = easing;
        }
        @Override public boolean interactive() { return false; }
        @Override public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            graphics.fill(x, y, x + w, y + h, 0xFF000000);
            graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, COLOR_FIELD);
            // The 0 % and 100 % lines sit a fifth of the height in from each edge, leaving room
            // for curves that overshoot or dip.
            int top = y + h / 5, bottom = y + h - h / 5;
            graphics.fill(x + 1, top, x + w - 1, top + 1, 0x30FFFFFF); // 0% and
            graphics.fill(x + 1, bottom, x + w - 1, bottom + 1, 0x30FFFFFF); // 100% reads
            Curve e = easing.get();
            Draw.begin(graphics, false); // one batch for the whole curve, not 40 quads
            float prevX = x + 2, prevY = bottom;
            // The curve is sampled at 40 points from t = 1/40 to 1 and joined with lines from the
            // start point at value 0.
            for (int s = 1; s <= 40; s++) {
                float t = s / 40f;
                float value = e.apply(t); // >1 overshoots past 100%, <0 dips (back)
                float px = x + 2 + (w - 4) * t, py = bottom - (bottom - top) * value;
                Draw.line(prevX, prevY, px, py, 1.2f, COLOR_FOCUS);
                prevX = px; prevY = py;
            }
            // A dot that keeps arriving, so timing is felt and not only read.
            float cycle = System.currentTimeMillis() % 1400L / 1000f;
            // The cycle runs 0 to 1.4 s; t holds at 1 for the last 0.4 s, so the dot rests at the
            // end before starting again.
            float t = Math.min(1f, cycle);
            float dx = x + 2 + (w - 4) * t, dy = bottom - (bottom - top) * e.apply(t);
            Draw.disc(dx, dy, 2f, 0xFFFFFFFF, 0xFFFFC4E4);
            Draw.end();
        }
    }

    /** Custom-painted widget: the painter runs every frame, and owners attach
     *  behavior via the optional callback fields. */
    public static final class Canvas extends Widget {
        /**
         * Positions are passed as they arrive, and drag deltas are not forwarded.
         */
        public interface Pointer { void at(double x, double y); }
        private final Painter painter;
        public Pointer onPress, onDrag;
        public Runnable onRelease, onRightClick;
        public Canvas(String key, int x, int y, int width, int height, Painter painter) {
            super(key, x, y, width, height);
            this.painter = painter;
        }
        @Override public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            painter.paint(graphics, font, this, hovered);
        }
        @Override public void press(double mx, double my, boolean doubleClick) {
            if (onPress != null) onPress.at(mx, my);
        }
        @Override public void drag(double mx, double my, double dx, double dy) {
            if (onDrag != null) onDrag.at(mx, my);
        }
        /**
         * Unlike Button, the release callback runs after drags too.
         */
        @Override public void release(boolean wasDrag) {
            if (onRelease != null) onRelease.run();
        }
        @Override public void rightClick() {
            if (onRightClick != null) onRightClick.run();
        }
        public interface Painter {
            void paint(GuiGraphicsExtractor graphics, Font font, Canvas self, boolean hovered);
        }
    }

    /**
     * An inner class because it reads the screen's focus, edit buffer and pressed widget.
     */
    public final class Slider extends Widget {
        private final String unit;
        /**
         * The soft range sets the fill and the drag speed; only min and max clamp stored values.
         */
        private final double softMin, softMax, min, max, step;
        private final java.util.function.DoubleSupplier getter;
        private final java.util.function.DoubleConsumer setter;
        /**
         * Value captured when the drag crosses the threshold; drags add to it.
         */
        private double dragStart;
        public Slider(String key, int x, int y, int width, int height, String text, String unit,
                      double softMin, double softMax, double min, double max, double step,
                      java.util.function.DoubleSupplier getter, java.util.function.DoubleConsumer setter) {
            super(key, x, y, width, height);
            this.text = text; this.unit = unit; this.softMin = softMin; this.softMax = softMax; this.min = min; this.max = max; this.step = step;
            this.getter = getter; this.setter = setter;
        }
        private final String text;

        @Override
        public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            // A field in progress replaces the slider.
            if (key.equals(focusedKey)) {
                renderField(graphics, font, x, y, w, h, fieldBuffer, true, Lang.ui(text) + ": ", null);
                // Explain why the first keystroke replaces the value.
                if (fieldFresh) {
                    int valueX = x + 3 + font.width(Lang.ui(text) + ": ");
                    graphics.fill(valueX - 1, y + 2, valueX + font.width(fieldBuffer) + 1,
                            y + h - 2, 0x70000000 | COLOR_ACCENT & 0x00FFFFFF);
                }
                return;
            }
            double value = getter.getAsDouble();
            graphics.fill(x, y, x + w, y + h, 0xFF000000);
            graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, COLOR_TRACK);
            // Values outside the soft range fill the bar empty or full, while the label still
            // shows the true value; soft 0 to 10 with value 15 fills all of it and reads 15.
            double ratio = Math.max(0, Math.min(1, (value - softMin) / (softMax - softMin)));
            int fillWidth = (int) Math.round((w - 2) * ratio);
            graphics.fill(x + 1, y + 1, x + 1 + fillWidth, y + h - 1,
                    hovered || pressed == this ? COLOR_FILL_HOVER : COLOR_FILL);
            if (fillWidth > 0) graphics.fill(x + 1, y + 1, x + 1 + fillWidth, y + 2, 0x40FFFFFF);
            // The shown value is rounded to the step: 0.3333 with step 0.05 becomes 7 × 0.05,
            // shown as "0.35".
            String label = text.isEmpty()
                    ? number(Math.round(value / step) * step) + unit
                    : Lang.ui(text) + ": " + number(Math.round(value / step) * step) + unit;
            String shown = fit(font, label, w - 4);
            Gfx.text(graphics, font, shown, x + (w - font.width(shown)) / 2, y + (h - 8) / 2, COLOR_TEXT, true);
        }

        /** Double-click, or a click without dragging, opens the exact-value field. */
        @Override public void press(double mx, double my, boolean doubleClick) {
            // A double click opens the edit field as soon as it is pressed.
            if (doubleClick) type();
        }

        @Override public void release(boolean wasDrag) {
            // A plain click opens the field on release, so a drag, which ends with wasDrag true,
            // never opens it.
            if (!wasDrag && !key.equals(focusedKey)) type();
        }

        /**
         * Focuses the edit field with the value rounded to the step; the commit parses the text
         * and reports failures through the status line.
         */
        private void type() {
            focus(key, number(Math.round(getter.getAsDouble() / step) * step),
                    text -> {
                        try { set(Double.parseDouble(text)); }
                        catch (NumberFormatException ignored) { setStatus("Not a number", COLOR_ERROR); }
                    }, NUMBER_CHARS, null);
            // Set after focus, which clears it, so the first keystroke replaces the pre-filled
            // value.
            fieldFresh = true;
        }

        /**
         * The drag works from the value at threshold time, so the jump across the threshold is not
         * counted.
         */
        @Override
        public void startDrag() { dragStart = getter.getAsDouble(); }

        /**
         * Example: soft 0 to 100 on a 184 px slider gives about 0.549 units per pixel; 20 px with
         * shift held adds 20 × 0.549 × 0.1, about 1.1, before snapping.
         */
        @Override
        public void drag(double mouseX, double mouseY, double deltaX, double deltaY) {
            // Drag continues past the soft range; only the hard limits clamp the value.
            double unitsPerPixel = (softMax - softMin) / Math.max(1, w - 2);
            set(dragStart + deltaX * unitsPerPixel * modifierScale());
        }

        private void set(double value) {
            // Snaps to the step and then clamps: step 0.5 and value 3.3 give round(6.6) × 0.5 =
            // 3.5, then limited to min and max.
            double snapped = Math.round(value / step) * step;
            setter.accept(Math.max(min, Math.min(max, snapped)));
        }
    }

    /** Click a value to edit it in place. {@code setter} runs when the edit is committed. */
    public final class TextField extends Widget {
        /**
         * text is the label drawn before the value.
         */
        private final String text;
        private final java.util.function.Supplier<String> getter;
        private final java.util.function.Consumer<String> setter;
        private final java.util.function.IntPredicate filter;
        public TextField(String key, int x, int y, int width, int height, String text,
                         java.util.function.Supplier<String> getter, java.util.function.Consumer<String> setter,
                         java.util.function.IntPredicate filter) {
            super(key, x, y, width, height);
            this.text = text; this.getter = getter; this.setter = setter; this.filter = filter;
        }
        /**
         * Given the current buffer, it returns the full suggestion or null; it also becomes
         * focusedCompletion, so Tab can accept it.
         */
        public java.util.function.Function<String, String> completion;

        /** Suggests a completion of what was typed; Tab accepts it. */
        public TextField complete(java.util.function.Function<String, String> completion) {
            this.completion = completion;
            return this;
        }

        /** Dim hint shown while the field is empty. */
        public String placeholder;

        /**
         * Shown only while the field is not focused and its value is empty.
         */
        public TextField placeholder(String value) { placeholder = value; return this; }

        @Override public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            boolean active = key.equals(focusedKey);
            String shown = active ? fieldBuffer : getter.get();
            // Passes the selection state to the static renderField through selectedField.
            selectedField = fieldFresh;
            renderField(graphics, font, x, y, w, h, shown, active, Lang.ui(text),
                    shown.isEmpty() && !active ? Lang.ui(placeholder) : null);
            // The suggestion appears where it would be accepted: dim, after the caret.
            if (active && completion != null) {
                String full = completion.apply(fieldBuffer);
                // The dim rest of the suggestion is drawn just after the buffer.
                if (full != null && full.length() > fieldBuffer.length()) {
                    int ghostX = x + 3 + font.width(Lang.ui(text)) + font.width(fieldBuffer) + 1;
                    String rest = full.substring(fieldBuffer.length());
                    // It is skipped when it would run past the field's right inner edge, rather
                    // than being clipped.
                    if (ghostX + font.width(rest) <= x + w - 3)
                        Gfx.text(graphics, font, rest, ghostX, y + 2, COLOR_DIM, false);
                }
            }
        }

        @Override public void release(boolean wasDrag) {
            // Focusing again while already focused is skipped, so clicking inside an active field
            // keeps the typed text.
            if (!key.equals(focusedKey)) focus(key, getter.get(), setter, filter, completion);
        }
    }

    /** Shared bordered field look. */
    protected static void renderField(GuiGraphicsExtractor graphics, Font font, int x, int y, int w, int h,
                                      String value, boolean active, String text, String placeholder) {
        // Shared by TextField, by a Slider in edit mode and by the OptionList search box; the
        // border turns to the focus colour when active.
        graphics.fill(x, y, x + w, y + h, active ? COLOR_FOCUS : COLOR_FIELD_BORDER);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, COLOR_FIELD);
        int labelWidth = font.width(text);
        Gfx.text(graphics, font, text, x + 3, y + 2, COLOR_DIM, true);
        if (placeholder != null) {
            Gfx.text(graphics, font, fit(font, placeholder, w - 8 - labelWidth), x + 3 + labelWidth, y + 2, 0xFF6A4A4C, false);
            return;
        }
        // Focused fields drop characters from the front so the caret end stays visible.
        String visible = value;
        // Room left for the value after the label and the padding.
        int visibleWidth = w - 8 - labelWidth;
        // Active fields drop characters from the front and inactive ones from the end, so an
        // active overflowing "abcdef" might show "cdef" with the caret after it.
        while (font.width(visible) > visibleWidth && !visible.isEmpty()) {
            visible = active ? visible.substring(1) : visible.substring(0, visible.length() - 1);
        }
        // A fresh value is shown selected: the first keystroke replaces it.
        if (active && selectedField && !visible.isEmpty()) {
            // Highlights the visible value when selectedField is set, so the user sees that typing
            // replaces it.
            graphics.fill(x + 2 + labelWidth, y + 1, x + 4 + labelWidth + font.width(visible), y + h - 1, 0x80FF6AC1);
        }
        Gfx.text(graphics, font, visible, x + 3 + labelWidth, y + 2, COLOR_TEXT, true);
        // Blinking caret while focused.
        if (active && (System.currentTimeMillis() / 500) % 2 == 0) {
            // The caret blinks: it shows for 500 ms and hides for 500 ms, sitting after the last
            // visible character.
            int caretX = x + 3 + labelWidth + font.width(visible);
            graphics.fill(caretX, y + 2, caretX + 1, y + h - 2, 0xFFFFD8D8);
        }
    }

    // ------------------------------------------------------------------
    // Color picker and reusable palettes.
    // ------------------------------------------------------------------

    /** Button striped with a palette's colours. */
    public static final class PaletteButton extends Widget {
        /**
         * Clicks run the action on release only when the press did not become a drag.
         */
        private final String label;
        private final int[] colors;
        private final Runnable action;
        public PaletteButton(String key, int x, int y, int width, int height,
                             String label, int[] colors, Runnable action) {
            super(key, x, y, width, height);
            this.label = label;
            this.colors = colors;
            this.action = action;
        }
        @Override public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            graphics.fill(x, y, x + w, y + h, hovered ? 0xFFFFC4E4 : 0xFF000000);
            // Each colour gets an equal share of the inner width.
            int inner = w - 2;
            for (int i = 0; i < colors.length; i++) {
                // Integer splits share the inner width: 48 px over 3 colours gives bands at 0, 16,
                // 32 and 48, and rounding never leaves a gap.
                int x0 = x + 1 + inner * i / colors.length;
                int x1 = x + 1 + inner * (i + 1) / colors.length;
                graphics.fill(x0, y + 1, x1, y + h - 1, 0xFF000000 | colors[i]);
            }
            // Darkening veil so the label stays readable.
            graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0x60000000);
            String shown = fit(font, label, w - 4);
            Gfx.text(graphics, font, shown, x + (w - font.width(shown)) / 2, y + 2, 0xFFFFFFFF, true);
        }
        @Override public void release(boolean wasDrag) { if (!wasDrag) action.run(); }
    }

    /** Button filled with a live colour; its action opens the picker. */
    public final class ColorButton extends Widget {
        /**
         * The colour is read live on every draw.
         */
        private final java.util.function.IntSupplier color;
        private final String label;
        public Runnable action;
        public ColorButton(String key, int x, int y, int width, int height,
                           java.util.function.IntSupplier color, String label) {
            super(key, x, y, width, height);
            this.color = color;
            this.label = label;
        }
        @Override public void render(GuiGraphicsExtractor graphics, Font font, boolean hovered) {
            int rgb = color.getAsInt() & 0xFFFFFF;
            // Focus border while this button's picker is open.
            boolean picking = colorPopup != null && colorPopup.owner.equals(key);
            // The focus border shows while a popup owned by this key is open; otherwise hover
            // gives a light border.
            graphics.fill(x, y, x + w, y + h,
                    picking ? COLOR_FOCUS : hovered ? 0xFFFFC4E4 : 0xFF000000);
            graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000 | rgb);
            graphics.fill(x + 1, y + 1, x + w - 1, y + 3, 0x30FFFFFF);
            // Bright colours with low saturation get dark text, and all others get white.
            float[] hsv = Colors.toHsv(rgb);
            // Dark text on bright, unsaturated colours; white otherwise.
            int textColor = hsv[2] > 0.6f && hsv[1] < 0.7f ? 0xFF1A0A17 : 0xFFFFFFFF;
            String shown = fit(font, label, w - 6);
            // Narrow buttons centre the label; wider ones left-align it.
            if (w < 40) Gfx.text(graphics, font, shown, x + (w - font.width(shown)) / 2, y + 2, textColor, false);
            else Gfx.text(graphics, font, shown, x + 4, y + 2, textColor, false);
        }
        @Override public void release(boolean wasDrag) { if (!wasDrag && action != null) action.run(); }
    }

    /**
     * Sixteen presets, laid out by ColorPopup in two rows of eight.
     */
    protected static final int[] COLOR_PRESETS = {
            0xFFFFFF, 0xFF6AC1, 0xFF3B3B, 0xFF8A3B, 0xFFD84A, 0x7CFF4A, 0x3BE08A, 0x4AE0FF,
            0x3B6AFF, 0xB45AFF, 0xFF5AD8, 0xC24BF9, 0x12FA05, 0xF9393F, 0x00FFFF, 0x202024,
    };
    /**
     * null while no picker is open; each ColorButton click replaces it.
     */
    protected ColorPopup colorPopup;

    /** Saturation/value square, hue strip and preset swatches. */
    public final class ColorPopup {
        /**
         * Key of the button that opened the popup; ColorButton compares it to draw its focus
         * border.
         */
        public String owner = "";
        /**
         * Side of the saturation/value square; the hue strip is as tall.
         */
        public static final int SIZE = 96;
        public final java.util.function.IntSupplier getter;
        public final java.util.function.IntConsumer setter;
        public final int x, y;
        /**
         * After construction the popup keeps its own hue, saturation and value and never reads the
         * getter again, so every drag builds on these fields.
         */
        public float hue, saturation, value;
        /**
         * dragging selects which part follows the pointer during mouseDragged, and mouseReleased
         * resets it.
         */
        public int dragging; // 0 none, 1 saturation/value square, 2 hue strip
        public ColorPopup(int x, int y, java.util.function.IntSupplier getter, java.util.function.IntConsumer setter) {
            this.getter = getter;
            this.setter = setter;
            // Clamped 4 px inside the screen on each side.
            this.x = Math.max(4, Math.min(width - boxW() - 4, x));
            this.y = Math.max(4, Math.min(height - boxH() - 4, y));
            float[] hsv = Colors.toHsv(getter.getAsInt());
            hue = hsv[0]; saturation = hsv[1]; value = hsv[2];
        }
        /**
         * 6 + 96 + 6 + 12 + 6 = 126: margin, square, gap, hue strip and margin.
         */
        public int boxW() { return 6 + SIZE + 6 + 12 + 6; }
        /**
         * 140 = 6 + 96 + 6 for the square, plus two 13 px preset rows and a 6 px margin.
         */
        public int boxH() { return 140; }
        public boolean contains(double mx, double my) {
            return mx >= x && mx < x + boxW() && my >= y && my < y + boxH();
        }
        /**
         * Sends the colour rebuilt from the stored HSV to the setter.
         */
        private void apply() { setter.accept(Colors.hsv(hue, saturation, value)); }
        /** Returns false when the press lands outside the popup. */
        public boolean press(double mx, double my) {
            // A false result tells mouseClicked to close the popup.
            if (!contains(mx, my)) return false;
            // A press in the square or the strip starts a drag there and applies the pointer
            // position at once.
            int wx = x + 6, wy = y + 6;
            if (mx >= wx && mx < wx + SIZE && my >= wy && my < wy + SIZE) {
                dragging = 1; drag(mx, my); return true;
            }
            int sx = wx + SIZE + 6;
            if (mx >= sx && mx < sx + 12 && my >= wy && my < wy + SIZE) {
                dragging = 2; drag(mx, my); return true;
            }
            // Presets.
            int py = y + 6 + SIZE + 6;
            for (int i = 0; i < COLOR_PRESETS.length; i++) {
                // Example: preset 10 sits at column 2, row 1, that is x + 6 + 28 and 13 px below
                // the first row.
                int cx = x + 6 + (i % 8) * 14, cy = py + (i / 8) * 13;
                if (mx >= cx && mx < cx + 12 && my >= cy && my < cy + 11) {
                    float[] hsv = Colors.toHsv(COLOR_PRESETS[i]);
                    hue = hsv[0]; saturation = hsv[1]; value = hsv[2];
                    setter.accept(COLOR_PRESETS[i]);
                    return true;
                }
            }
            // Presses inside the popup that miss every control are still consumed, so they do not
            // close it.
            return true;
        }

        public void drag(double mx, double my) {
            int wx = x + 6, wy = y + 6;
            if (dragging == 1) {
                // Saturation rises left to right and value falls top to bottom, both clamped, so
                // dragging outside the square keeps working.
                saturation = (float) Math.max(0, Math.min(1, (mx - wx) / SIZE));
                value = (float) Math.max(0, Math.min(1, 1 - (my - wy) / SIZE));
                apply();
            } else if (dragging == 2) {
                // Hue runs from 0 at the top to 360 at the bottom, held below 360; a pointer 48 px
                // down gives 180.
                hue = (float) Math.max(0, Math.min(359.9, (my - wy) / SIZE * 360));
                apply();
            }
        }

        /**
         * Ends the drag; the chosen colour stays applied.
         */
        public void release() { dragging = 0; }

        public void render(GuiGraphicsExtractor graphics, Font font) {
            Gfx.push(graphics);
            // Lifted to z 420, above the option list at 400 and the window at 300.
            Gfx.translate(graphics, 0, 0, 420);
            graphics.fill(x - 1, y - 1, x + boxW() + 1, y + boxH() + 1, 0xFF000000);
            graphics.fillGradient(x, y, x + boxW(), y + boxH(), COLOR_PANEL, COLOR_LIST);
            graphics.fill(x, y, x + boxW(), y + 1, COLOR_ACCENT);
            int wx = x + 6, wy = y + 6;
            int pureHue = 0xFF000000 | Colors.hsv(hue, 1, 1);
            Draw.begin(graphics, false);
            // Horizontal white-to-hue and vertical clear-to-black gradients combine into the
            // saturation/value square for the current hue.
            Draw.hGradient(wx, wy, wx + SIZE, wy + SIZE, 0xFFFFFFFF, pureHue);
            Draw.gradient(wx, wy, wx + SIZE, wy + SIZE, 0x00000000, 0xFF000000);
            int sx = wx + SIZE + 6;
            // The hue strip is six stacked gradients, one for each sixth of the hue circle.
            for (int i = 0; i < 6; i++) {
                float t0 = i / 6f, t1 = (i + 1) / 6f;
                Draw.gradient(sx, wy + SIZE * t0, sx + 12, wy + SIZE * t1,
                        0xFF000000 | Colors.hsv(t0 * 360, 1, 1),
                        0xFF000000 | Colors.hsv(t1 * 360 - 0.01f, 1, 1));
            }
            // Ring markers mark the current saturation and value, and a bar on the strip marks the
            // hue.
            float px = wx + saturation * SIZE, py = wy + (1 - value) * SIZE;
            Draw.ring(px, py, 3.5f, 1.5f, 0xFF000000);
            Draw.ring(px, py, 3.5f, 0.8f, 0xFFFFFFFF);
            float hy = wy + hue / 360f * SIZE;
            Draw.rect(sx - 2, hy - 1.5f, sx + 14, hy + 1.5f, 0xFF000000);
            Draw.rect(sx - 1, hy - 0.5f, sx + 13, hy + 0.5f, 0xFFFFFFFF);
            Draw.end();
            // Presets.
            int ppy = y + 6 + SIZE + 6;
            // The preset equal to the current colour gets a solid white frame.
            int current = getter.getAsInt();
            for (int i = 0; i < COLOR_PRESETS.length; i++) {
                int cx = x + 6 + (i % 8) * 14, cy = ppy + (i / 8) * 13;
                boolean active = COLOR_PRESETS[i] == current;
                graphics.fill(cx - 1, cy - 1, cx + 13, cy + 12, active ? 0xFFFFFFFF : 0x90FFFFFF);
                graphics.fill(cx, cy, cx + 12, cy + 11, active ? 0xFFFFFFFF : 0xFF000000);
                graphics.fill(cx + 1, cy + 1, cx + 11, cy + 10, 0xFF000000 | COLOR_PRESETS[i]);
            }
            Gfx.pop(graphics);
        }

    }

    /**
     * Subclass hooks: title() feeds the panel heading, layoutBottom places bottom-bar widgets,
     * renderContent draws behind the panel, and contentClicked gets clicks to the right of it.
     */
    protected String title() { return ""; }

    /**
     * Receives a y 9 px below areaBottom.
     */
    protected void layoutBottom(int y) { }

    protected void renderContent(GuiGraphicsExtractor graphics, Font font) { }

    protected boolean contentClicked(double mx, double my, int button) { return false; }

    /**
     * Paints the panel gradient, a 13 px accent strip and a 1 px edge line, all shifted by
     * panelOffset, then the full-width bottom bar lowered by its slide.
     */
    protected void drawBackground(GuiGraphicsExtractor graphics) {
        int bottom = areaBottom();
        int offset = panelOffset();
        // Skips the panel once it is fully off screen.
        if (PANEL_WIDTH + offset > 0) {
            Gfx.push(graphics);
            Gfx.translate(graphics, offset, 0f, 0f);
            graphics.fillGradient(0, 0, PANEL_WIDTH, bottom, COLOR_PANEL | 0xFF000000, COLOR_PANEL_BOTTOM);
            graphics.fillGradient(0, 0, PANEL_WIDTH, 13, 0x70000000 | COLOR_ACCENT & 0xFFFFFF, COLOR_ACCENT & 0xFFFFFF);
            graphics.fill(PANEL_WIDTH, 0, PANEL_WIDTH + 1, bottom, 0xC0000000 | COLOR_FOCUS & 0xFFFFFF);
            Gfx.pop(graphics);
        }
        // The bar's top edge follows bottomOffset, so the bar and the widgets in it slide
        // together.
        int barTop = bottom + bottomOffset();
        graphics.fillGradient(0, barTop, width, height, COLOR_BAR | 0xFF000000, COLOR_BAR);
        graphics.fill(0, barTop, width, barTop + 1, 0xC0000000 | COLOR_FOCUS & 0xFFFFFF);
    }

    /**
     * One frame: rebuild the widgets from the layout, then draw in back-to-front order, with
     * overlays last.
     */
    public void render(GuiGraphicsExtractor graphics, Font font, int mx, int my) {
        tickSlides();
        mouseX = mx;
        mouseY = my;
        // Widgets are rebuilt from the layout every frame.
        widgets.clear();
        // section is cleared so the first header does not size a box left over from the previous
        // frame.
        section = null;
        beginLayout();
        // The layout starts at 32 minus the scroll, so scrolling moves every scrolling widget up.
        int start = 32 - (int) scroll;
        int end = endLayout(layout(start));
        // Example: start 32 and end 500 give contentHeight 476; with a 180 px area the scroll is
        // held at 296 or less.
        contentHeight = end - start + 8;
        double maxScroll = Math.max(0, contentHeight - (areaBottom() - AREA_TOP));
        // The clamp applies after layout, so an overshoot from resizing or collapsing shows for
        // one frame.
        if (scroll > maxScroll) scroll = maxScroll;
        int left = viewLeft();
        // The fold button sits at the panel's visible right edge and moves to x 3 when hidden; it
        // is fixed and not a panel widget, so it stays clickable while the panel is away.
        fixed(new Button("ui_fold", panelHidden ? 3 : left - 20, 2, 16, H, panelHidden ? "\u25b6" : "\u25c0", false,
                () -> {
                    commitField();
                    panelHidden = !panelHidden;
                }).tip(panelHidden ? "Show the panel" : "Hide the panel"));
        // Bottom-bar widgets are added after the fold button.
        layoutBottom(areaBottom() + 9);
        // The window is centred again every frame, and its content starts 8 px inside and 20 px
        // below its top.
        if (windowOpen()) {
            windowLeft = (width - windowWidth) / 2;
            windowTop = (height - windowHeight) / 2;
            windowFixed(new Button("ui_window_close", windowLeft + windowWidth - 20, windowTop + 4, 16, H, "\u2715",
                    false, this::closeWindow));
            layoutWindow(windowLeft + 8, windowTop + 20, windowWidth - 16);
        }
        renderContent(graphics, font);
        // Flushes the subclass content first, so the panel background drawn next covers it.
        Gfx.flush(graphics);
        drawBackground(graphics);
        Gfx.push(graphics);
        Gfx.translate(graphics, panelOffset(), 0f, 0f);
        Gfx.text(graphics, font, Lang.ui(title()), LEFT, 4, COLOR_HEADER, true);
        Gfx.pop(graphics);
        // While a list or colour popup is open, hover effects and tooltips are suppressed.
        boolean overlay = openList != null || colorPopup != null;
        renderWidgets(graphics, font, overlay);
        if (!overlay) renderTooltip(graphics, font);
        // Highlight the panel edge while it can be (or is being) dragged to resize.
        if (resizingPanel || !overlay && panelUsable() && Math.abs(mouseX - viewLeft()) <= 2 && mouseY < areaBottom()) {
            graphics.fill(viewLeft() - 1, 0, viewLeft() + 2, areaBottom(), 0xC0000000 | COLOR_FOCUS & 0xFFFFFF);
        }
        // The status line follows the panel's visible edge, just above the bottom bar.
        renderStatus(graphics, font, left + 10, areaBottom() - 16);
        // The list is drawn at z 400 so it covers the widgets.
        if (openList != null) {
            Gfx.push(graphics);
            Gfx.translate(graphics, 0f, 0f, 400f);
            openList.render(graphics, font);
            Gfx.pop(graphics);
        }
        if (windowOpen()) {
            Gfx.push(graphics);
            Gfx.translate(graphics, 0f, 0f, 300f);
            // Dims the whole screen behind the window.
            graphics.fill(0, 0, width, height, 0x50000000);
            graphics.fill(windowLeft - 1, windowTop - 1, windowLeft + windowWidth + 1, windowTop + windowHeight + 1,
                    0xC0000000 | COLOR_FOCUS & 0xFFFFFF);
            graphics.fillGradient(windowLeft, windowTop, windowLeft + windowWidth, windowTop + windowHeight,
                    COLOR_PANEL | 0xFF000000, COLOR_PANEL_BOTTOM | 0xFF000000);
            graphics.fillGradient(windowLeft, windowTop, windowLeft + windowWidth, windowTop + 13,
                    0x70000000 | COLOR_ACCENT & 0xFFFFFF, COLOR_ACCENT & 0xFFFFFF);
            Gfx.text(graphics, font, Lang.ui(windowTitle), windowLeft + 6, windowTop + 4, COLOR_HEADER, true);
            for (Widget widget : widgets) {
                if (widget.window) widget.render(graphics, font, isHovered(widget, mouseX, mouseY));
            }
            Gfx.flush(graphics);
            Gfx.pop(graphics);
            // The window pass keeps its own tooltip; isHovered limits the target to window
            // widgets.
            renderTooltip(graphics, font);
        }
        // The popup is drawn last and at the highest z of all.
        if (colorPopup != null) colorPopup.render(graphics, font);
    }

    /**
     * Routes a click through the overlays, the window, the panel edge, the widgets and the content
     * area in turn, stopping at the first that claims it.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks are swallowed during the exit slide.
        if (closing) return true;
        mouseX = (int) mx;
        mouseY = (int) my;
        // Any press outside the popup, or with another button, closes it.
        if (colorPopup != null) {
            if (button == 0 && colorPopup.press(mx, my)) return true;
            colorPopup = null;
            // A left click inside the panel column goes on after closing the popup, so another
            // panel widget can react in the same click; all other closing clicks stop here.
            if (mx >= viewLeft() || button != 0) return true;
        }
        // An open list swallows every click; clicks on its search box keep it open, and any other
        // click closes it.
        if (openList != null) {
            OptionList list = openList;
            // Clicks on the search field keep the list open.
            if (list.searchable && mx >= list.x && mx < list.x + list.w && my >= list.y && my < list.y + H) return true;
            // openList is cleared before the row is chosen, so the callback may open a new list.
            openList = null;
            if (button == 0) list.click(mx, my);
            return true;
        }
        // The window is modal: its widgets get the click, and clicks outside its rectangle close
        // it.
        if (windowOpen()) {
            if (clickWidgets(mx, my, button)) return true;
            if (mx < windowLeft || mx > windowLeft + windowWidth || my < windowTop || my > windowTop + windowHeight) {
                closeWindow();
            }
            return true;
        }
        // Grabbing the panel edge starts a resize.
        if (button == 0 && panelUsable() && Math.abs(mx - viewLeft()) <= 2.0 && my < areaBottom()) {
            // Saves any edit before the edge drag starts the resize.
            commitField();
            resizingPanel = true;
            return true;
        }
        // Widget clicks are served before the content area.
        if (clickWidgets(mx, my, button)) return true;
        // A click that hit no widget ends any edit.
        commitField();
        // Right of the panel and above the bar, the subclass decides; everywhere else the click is
        // consumed.
        if (mx >= viewLeft() && my < areaBottom()) return contentClicked(mx, my, button);
        return true;
    }

    /**
     * Release order matches press priority: the resize first, then a popup drag, then the pressed
     * widget.
     */
    public boolean mouseReleased(double mx, double my, int button) {
        if (resizingPanel) {
            resizingPanel = false;
            return true;
        }
        if (colorPopup != null && colorPopup.dragging != 0) {
            colorPopup.release();
            return true;
        }
        return releaseWidget();
    }

    public boolean mouseDragged(double mx, double my, int button) {
        mouseX = (int) mx;
        mouseY = (int) my;
        // Only left-button drags move anything, but the pointer position is updated first for
        // every button.
        if (button != 0) return false;
        if (colorPopup != null && colorPopup.dragging != 0) {
            colorPopup.drag(mx, my);
            return true;
        }
        if (resizingPanel) {
            // Keeps the width between 180 and the smaller of 460 or the screen width minus 160. On
            // a 500 px screen the cap is 340; when the screen is under 340 wide, the 180 floor
            // wins.
            setPanelWidth((int) Math.max(180.0, Math.min(Math.min(460, width - 160), mx - PANEL_MARGIN)));
            return true;
        }
        return dragWidget(mx, my);
    }

    /**
     * An open list takes the wheel first; otherwise the panel scrolls only while the pointer is
     * over it.
     */
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (openList != null) {
            openList.scroll(amount);
            return true;
        }
        if (mx < viewLeft() && my < areaBottom()) {
            int visible = areaBottom() - AREA_TOP;
            // Each notch moves 22 px, with positive amounts scrolling up, clamped between 0 and
            // the overflow.
            scroll = Math.max(0.0, Math.min(Math.max(0, contentHeight - visible), scroll - amount * 22.0));
            return true;
        }
        return false;
    }

    // Key codes: 40 Enter, 88 keypad Enter, 41 Escape, 42 Backspace, 43 Tab.
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // ctrl comes from the modifier mask and gates the clipboard shortcuts and the whole-buffer
        // Backspace.
        boolean ctrl = (modifiers & 0xC0) != 0;
        // Keys are swallowed during the exit slide.
        if (closing) return true;
        // The colour popup only intercepts Escape; other keys fall through.
        if (colorPopup != null && keyCode == 41) {
            colorPopup = null;
            return true;
        }
        // Escape closes the window only when no field or list would take it first.
        if (windowOpen() && keyCode == 41 && focusedKey == null && openList == null) {
            closeWindow();
            return true;
        }
        // An open list consumes every key: Enter picks, Escape closes, Backspace edits the search,
        // and the rest are ignored.
        if (openList != null) {
            switch (keyCode) {
                case 40:
                case 88: {
                    // The list is cleared before enter(), so the selection callback may open
                    // another list.
                    OptionList list = openList;
                    openList = null;
                    list.enter();
                    break;
                }
                case 41:
                    openList = null;
                    break;
                case 42:
                    openList.backspace();
                    break;
                default:
                    break;
            }
            return true;
        }
        // A focused field takes every key, so Escape then cancels the edit instead of closing the
        // screen.
        if (focusedKey != null) return fieldKey(keyCode, ctrl);
        // With nothing focused or open, Escape starts the exit slide.
        if (keyCode == 41) {
            close();
            return true;
        }
        return false;
    }

    /**
     * Always returns true, so the focused field swallows every key.
     */
    private boolean fieldKey(int keyCode, boolean ctrl) {
        switch (keyCode) {
            case 40:
            case 88:
                // Enter saves the edit and drops focus.
                commitField();
                return true;
            // focusedFilter and focusedCompletion are left set here; the next focus or commit
            // resets them.
            case 41:
                // Escape drops the edit without committing it.
                focusedKey = null;
                focusedCommit = null;
                return true;
            case 42:
                if (!fieldBuffer.isEmpty()) {
                    // Ctrl+Backspace, or Backspace on a fresh value, clears the whole buffer;
                    // otherwise it removes the last character.
                    fieldBuffer = !ctrl && !fieldFresh ? fieldBuffer.substring(0, fieldBuffer.length() - 1) : "";
                    fieldFresh = false;
                }
                return true;
            // Tab replaces the buffer with the suggestion when there is one.
            case 43:
                if (focusedCompletion != null) {
                    String completed = focusedCompletion.apply(fieldBuffer);
                    if (completed != null) fieldBuffer = completed;
                }
                return true;
            default:
                // Ctrl+V pastes, filtered and capped at 128 characters.
                if (ctrl && keyCode == 25) {
                    String clipboard = Minecraft.getInstance().keyboardHandler.getClipboard();
                    // A fresh value is replaced by the paste rather than extended.
                    StringBuilder builder = new StringBuilder(fieldFresh ? "" : fieldBuffer);
                    clipboard.chars().filter(focusedFilter == null ? (c -> true) : focusedFilter)
                            .forEach(c -> builder.append((char) c));
                    // The result is capped at 128 characters, the same limit charTyped enforces.
                    fieldBuffer = builder.length() > 128 ? builder.substring(0, 128) : builder.toString();
                    fieldFresh = false;
                    return true;
                }
                // Ctrl+C copies, Ctrl+X cuts.
                if (ctrl && (keyCode == 6 || keyCode == 27)) {
                    // Copy and cut take the whole buffer; there is no partial selection.
                    Minecraft.getInstance().keyboardHandler.setClipboard(fieldBuffer);
                    if (keyCode == 27) {
                        fieldBuffer = "";
                        fieldFresh = false;
                    }
                    return true;
                }
                // Ctrl+A selects the whole value.
                if (ctrl && keyCode == 4) fieldFresh = true;
                // Other keys are consumed even when they do nothing.
                return true;
        }
    }

    /**
     * Typed characters go to an open list's search first, then to a focused field.
     */
    public boolean charTyped(char character) {
        if (openList != null) { openList.type(character); return true; }
        if (focusedKey != null) {
            // Typing over a fully-selected value replaces it rather than extending it.
            if (fieldFresh) { fieldBuffer = ""; fieldFresh = false; }
            // Characters rejected by the filter, or arriving after 128 characters, are dropped but
            // still count as handled.
            if ((focusedFilter == null || focusedFilter.test(character)) && fieldBuffer.length() < 128)
                fieldBuffer += character;
            return true;
        }
        return false;
    }

}
