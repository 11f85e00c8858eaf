/*
 * Drives TestPanel through whole frames and synthetic pointer, wheel and key events, then checks
 * the fields the panel's callbacks write, the widgets' positions and the pixels of the rendered
 * image. Key codes are SDL scancodes: 40 Return, 41 Escape, 42 Backspace, 43 Tab, 225 left Shift,
 * and with ctrlKey's modifier 4, 6 and 25 act as Ctrl+A, Ctrl+C and Ctrl+V. UiPanel keeps fold
 * state, panel width and visibility in statics and a state file, so each test first resets them.
 * Slides follow the wall clock, so tests wait with framesUntil rather than a fixed frame count.
 */
package com.evsario.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.locale.Language;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UiPanelTest {
    /**
     * JUnit hands each test a fresh empty directory, so no fold state carries over from an earlier
     * test.
     */
    @TempDir Path config;

    @BeforeEach void reset() {
        // The shell keeps some state across screens; each test starts from the same.
        UiPanel.setStateFile(config.resolve("cotiiui/panel.json"));
        // Cleared so that every section starts folded unless a test adds it back.
        UiPanel.OPEN_BY_DEFAULT.clear();
        UiPanel.panelHidden = false;
        UiPanel.setPanelWidth(210);
    }

    @Test void panelSlidesInAndEscapeSlidesItOutBeforeTheScreenCloses() {
        TestPanel panel = new TestPanel();
        panel.resize(640, 300);
        panel.open();
        // One frame is too early for the slide to have finished, so the panel must not yet take
        // input.
        panel.frame();
        assertFalse(UiPanel.panelUsable());
        panel.framesUntil(UiPanel::panelUsable);
        assertTrue(UiPanel.panelUsable());
        // Escape only starts the closing slide; the screen stays until closeFinished turns true on
        // a later frame.
        panel.key(41);
        assertTrue(panel.isClosing());
        assertFalse(panel.closeFinished());
        panel.framesUntil(panel::closeFinished);
        assertTrue(panel.closeFinished());
    }

    @Test void sectionsFoldKeepTheirStateAndStartFoldedUnlessOpenByDefault() throws Exception {
        UiPanel.OPEN_BY_DEFAULT.add("Colour");
        TestPanel panel = new TestPanel().show();
        assertFalse(UiPanel.isCollapsed("Colour"));
        assertTrue(UiPanel.isCollapsed("Second"));
        assertFalse(panel.widgets.stream().anyMatch(widget -> widget instanceof UiPanel.Label));
        // Taken before folding so the header's shift can be measured.
        int second = panel.widget("hdr_Second").y;
        panel.click("hdr_Colour");
        assertFalse(panel.widgets.stream().anyMatch(widget -> widget.key.equals("color_hex")));
        assertEquals(second - UiPanel.ROW, panel.widget("hdr_Second").y);
        // The fold is written to disk at once, not only when the screen closes.
        assertTrue(Files.readString(config.resolve("cotiiui/panel.json")).contains("\"Colour\":true"));
        // Setting the file again reloads it, which shows the saved value reads back as folded.
        UiPanel.setStateFile(config.resolve("cotiiui/panel.json"));
        assertTrue(UiPanel.isCollapsed("Colour"));
        assertTrue(panel.allCollapsed());
        panel.setAllCollapsed(false);
        assertFalse(panel.allCollapsed());
        assertFalse(UiPanel.isCollapsed("Second"));
    }

    @Test void wheelScrollsTheRowsWithinTheContent() {
        UiPanel.OPEN_BY_DEFAULT.add("Second");
        TestPanel panel = new TestPanel();
        // The extra 400 pixels make the content taller than the 300-pixel image, so there is room
        // to scroll.
        panel.extra = 400;
        panel.show();
        int top = panel.widget("flag").y;
        panel.mouseScrolled(50, 100, -1);
        panel.frame();
        // One notch down moves every row up 22 pixels.
        assertEquals(top - 22, panel.widget("flag").y);
        for (int i = 0; i < 40; i++) panel.mouseScrolled(50, 100, -1);
        // Forty notches overshoot, and the scroll stops where the content's bottom meets the
        // area's bottom.
        assertEquals(panel.contentHeight - (panel.areaBottom() - UiPanel.AREA_TOP), panel.scroll);
        panel.mouseScrolled(50, 100, 100);
        assertEquals(0, panel.scroll);
    }

    @Test void foldButtonHidesThePanelAndItsEdgeResizesItWithinBounds() {
        TestPanel panel = new TestPanel().show();
        UiPanel.Widget flag = panel.widget("flag");
        panel.click("ui_fold");
        panel.framesUntil(() -> UiPanel.viewLeft() == 0);
        // With the panel slid away the click lands on the world, so the flag stays off.
        panel.click(flag.x + 5, flag.y + 5, 0);
        assertFalse(panel.flag);
        panel.click("ui_fold");
        panel.framesUntil(UiPanel::panelUsable);
        panel.click(flag.x + 5, flag.y + 5, 0);
        assertTrue(panel.flag);
        int edge = UiPanel.viewLeft();
        panel.mouseClicked(edge, 100, 0);
        panel.mouseDragged(edge + 50, 100, 0);
        // The width follows the pointer's x while the edge is dragged.
        assertEquals(edge + 50, UiPanel.PANEL_WIDTH);
        panel.mouseDragged(2000, 100, 0);
        // Far right is clamped to 460, and far left below to 180.
        assertEquals(460, UiPanel.PANEL_WIDTH);
        panel.mouseDragged(0, 100, 0);
        panel.mouseReleased(0, 100, 0);
        assertEquals(180, UiPanel.PANEL_WIDTH);
    }

    @Test void buttonsActOnReleaseNotAfterADragNorWhenDisabled() {
        TestPanel panel = new TestPanel().show();
        UiPanel.Widget act = panel.widget("act");
        // A press alone does nothing; the action fires on the release over the button.
        panel.mouseClicked(act.x + 5, act.y + 5, 0);
        assertEquals(0, panel.acted);
        panel.mouseReleased(act.x + 5, act.y + 5, 0);
        assertEquals(1, panel.acted);
        // A press that moves past DRAG_THRESHOLD is a drag, so its release runs no action.
        panel.drag("act", 10);
        assertEquals(1, panel.acted);
        panel.click(act.x + 5, act.y + 5, 1);
        assertEquals(1, panel.rights);
        panel.locked = true;
        // The disabled flag is read during layout, so a frame must pass before the lock shows.
        panel.frame();
        panel.click("act");
        assertEquals(1, panel.acted);
        panel.click("flag");
        assertTrue(panel.flag);
        panel.click("flag");
        assertFalse(panel.flag);
    }

    @Test void slidersDragSnapClampTypeAndReset() {
        TestPanel panel = new TestPanel().show();
        // 182 track pixels span the soft range of 10: 91 pixels are 5.
        panel.drag("size", 91);
        // 2 plus 5 gives 7.0 exactly.
        assertEquals(7.0, panel.size, 1e-9);
        panel.size = 2;
        // With Shift held the same 91 pixels move the value a tenth as far: 2 plus 0.5.
        InputConstants.setKeyDown(225, true);
        panel.drag("size", 91);
        InputConstants.setKeyDown(225, false);
        assertEquals(2.5, panel.size, 1e-9);
        panel.drag("size", 50);
        // 50 pixels are 50/182 of 10, about 2.747; 2.5 plus that is 5.247, snapped to the 0.1 step
        // as 5.2.
        assertEquals(5.2, panel.size, 1e-9);
        panel.drag("size", 2000);
        // Dragging past the track clamps to the hard range of -5 to 20, not to the soft 0 to 10.
        assertEquals(20, panel.size);
        panel.drag("size", -4000);
        assertEquals(-5, panel.size);
        panel.click("size");
        panel.type("7.5");
        // Clicking without dragging opens the slider for typing, and Return commits the parsed
        // number.
        panel.key(40);
        assertEquals(7.5, panel.size);
        panel.click("size");
        panel.type("abc");
        panel.key(40);
        assertEquals(7.5, panel.size);
        // Text that is not a number leaves the value alone and reports on the status line.
        assertEquals("Not a number", panel.status);
        panel.click("size_reset");
        assertEquals(2, panel.size);
    }

    @Test void textFieldsFilterEditCopyPasteCompleteAndDropOnEscape() {
        TestPanel panel = new TestPanel().show();
        panel.click("name");
        panel.type("a b");
        panel.key(42);
        panel.key(40);
        // The id filter drops the space, giving "ab"; Backspace then leaves "a".
        assertEquals("a", panel.name);
        panel.click("name");
        // Ctrl+A selects all, so the typed "xy" replaces the text before Ctrl+C copies it.
        panel.ctrlKey(4);
        panel.type("xy");
        panel.ctrlKey(6);
        panel.key(40);
        assertEquals("xy", panel.name);
        panel.click("other");
        panel.ctrlKey(25);
        panel.key(40);
        // Ctrl+V in the second field pastes what the first field copied.
        assertEquals("xy", panel.other);
        panel.click("name");
        panel.ctrlKey(42);
        panel.type("ob");
        // Ctrl+Backspace empties the field; Tab then completes "ob" to the one word that starts
        // with it.
        panel.key(43);
        panel.key(40);
        assertEquals("obsidian", panel.name);
        panel.click("name");
        panel.type("zz");
        // Escape drops the edit, so "zz" is never written.
        panel.key(41);
        assertEquals("obsidian", panel.name);
    }

    @Test void dropdownsFilterAndPickByEnterOrClickAndEscapePicksNothing() {
        TestPanel panel = new TestPanel().show();
        panel.click("word");
        panel.type("sid");
        // Typing filters the list; "sid" leaves only obsidian, which Return picks.
        panel.key(40);
        assertEquals("obsidian", panel.word);
        assertNull(panel.openList);
        panel.click("word");
        UiPanel.OptionList list = panel.openList;
        // One pixel below the list top, three rows down and 5 into the row lands in the fourth
        // visible row, which maps to filtered index first plus 3.
        panel.click(list.x + 5, list.listTop() + 1 + 3 * UiPanel.LIST_ROW + 5, 0);
        assertEquals(TestPanel.WORDS.get(list.filtered.get(list.first + 3)), panel.word);
        String picked = panel.word;
        panel.click("word");
        // Escape closes the list and keeps the earlier pick.
        panel.key(41);
        assertNull(panel.openList);
        assertEquals(picked, panel.word);
    }

    @Test void colourPickerTakesPresetsAndDragsInItsSquare() {
        UiPanel.OPEN_BY_DEFAULT.add("Colour");
        TestPanel panel = new TestPanel().show();
        panel.click("color_pick");
        UiPanel.ColorPopup popup = panel.colorPopup;
        assertNotNull(popup);
        // Presets sit 6 pixels in from the popup's left, 14 pixels apart, in a row 6 pixels below
        // the square; 5 more lands inside preset 2.
        panel.click(popup.x + 6 + 2 * 14 + 5, popup.y + 6 + UiPanel.ColorPopup.SIZE + 6 + 5, 0);
        assertEquals(UiPanel.COLOR_PRESETS[2], panel.color);
        int left = popup.x + 6, top = popup.y + 6;
        panel.mouseClicked(left + 10, top + 10, 0);
        // Dragging within the square sets saturation along x and value along y; this point is
        // expected at 0.75 for both.
        panel.mouseDragged(left + 72, top + 24, 0);
        panel.mouseReleased(left + 72, top + 24, 0);
        float[] hsv = Colors.toHsv(panel.color);
        assertEquals(0, hsv[0], 1);
        assertEquals(0.75, hsv[1], 0.01);
        assertEquals(0.75, hsv[2], 0.01);
    }

    @Test void modalWindowTakesTheClicksAndClosesOnEscapeOrAClickOutside() {
        TestPanel panel = new TestPanel().show();
        // The window is opened after layout, so a frame is needed before its OK button exists.
        panel.openWindow("Window", 160, 80);
        panel.frame();
        panel.click("win_ok");
        assertEquals(1, panel.windowClicks);
        // A click outside reaches nothing under the window, and closes it.
        panel.click("flag");
        assertFalse(panel.flag);
        assertFalse(panel.windowOpen());
        panel.openWindow("Window", 160, 80);
        panel.frame();
        panel.key(41);
        assertFalse(panel.windowOpen());
        // Escape closes only the window; the screen itself keeps running.
        assertFalse(panel.isClosing());
    }

    @Test void statusLineShowsTheMessageThenGoes() {
        TestPanel panel = new TestPanel().show();
        // The status line's left edge is drawn in its colour.
        int x = UiPanel.viewLeft() + 10 - 4, y = panel.areaBottom() - 16 + 2;
        // The world colour at that point, taken before any message shows.
        int world = panel.image.getRGB(x, y);
        panel.click("hello");
        assertEquals("Hello", panel.status);
        assertEquals(UiPanel.COLOR_OK, panel.statusColor);
        assertEquals(0xFF000000 | UiPanel.COLOR_OK, panel.image.getRGB(x, y));
        // A deadline in the past makes the next frame drop the message.
        panel.statusUntil = System.currentTimeMillis() - 1;
        panel.frame();
        assertEquals(world, panel.image.getRGB(x, y));
    }

    @Test void canvasGetsItsPointerAndLabelsAreCutToFit() {
        TestPanel panel = new TestPanel().show();
        assertTrue(panel.painted > 0);
        UiPanel.Widget canvas = panel.widget("canvas");
        int x = canvas.x + 5, y = canvas.y + 5;
        panel.mouseClicked(x, y, 0);
        panel.mouseDragged(x + 10, y + 3, 0);
        panel.mouseReleased(x + 10, y + 3, 0);
        // A right click reaches the canvas as its own event, after the release of the drag.
        panel.click(x, y, 1);
        assertEquals(List.of("press " + x + "," + y, "drag " + (x + 10) + "," + (y + 3), "release", "right"),
                panel.events);
        // At 6 pixels a character, 36 pixels hold six: four letters and "..".
        assertEquals("A lo..", UiPanel.fit(panel.font, "A long label", 36));
    }

    @Test void textGoesThroughTheGameLanguage() {
        Language english = Language.getInstance();
        Map<String, String> french = Map.of("Flag", "Drapeau", "On", "Oui");
        // The language table is shared by every test, so the finally block puts the English one
        // back.
        Language.inject(new Language() {
            @Override public String getOrDefault(String key, String fallback) {
                return french.getOrDefault(key, fallback);
            }
        });
        try {
            TestPanel panel = new TestPanel().show();
            panel.click("flag");
            // Both the label and the toggle's state word are looked up, giving "Drapeau: Oui".
            assertEquals("Drapeau: Oui", ((UiPanel.Button) panel.widget("flag")).text);
            panel.click("hello");
            // "Hello" has no French entry, so it shows as written.
            assertEquals("Hello", panel.status);
        } finally {
            Language.inject(english);
        }
    }

    @Test void hexFieldTakesHexAndVanillaNamesAndRefusesTheRest() {
        TestPanel panel = new TestPanel().show();
        panel.click("hdr_Colour");
        // "nope" is refused: the colour stays at the one before.
        String[] typed = {"FF6AC1", "#00aa00", "Gold", "nope"};
        int[] expected = {0xFF6AC1, 0x00AA00, 0xFFAA00, 0xFFAA00};
        for (int i = 0; i < typed.length; i++) {
            panel.click("color_hex");
            // Ctrl+A selects the old text so the typed value replaces it.
            panel.ctrlKey(4);
            panel.type(typed[i]);
            panel.key(40);
            assertEquals(expected[i], panel.color, typed[i]);
        }
        assertEquals(UiPanel.COLOR_ERROR, panel.statusColor);
        // The refusal of "nope" is the last message, shown in the error colour.
        assertEquals("Use a hex color like FF6AC1 or a vanilla name", panel.status);
    }
}
