package com.evsario.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UiPanelTest {
    @TempDir Path config;

    @BeforeEach void reset() {
        // The shell keeps some state across screens; each test starts from the same.
        UiPanel.setStateFile(config.resolve("cotiiui/panel.json"));
        UiPanel.OPEN_BY_DEFAULT.clear();
        UiPanel.SECTION_COLORS.clear();
        UiPanel.panelHidden = false;
        UiPanel.setPanelWidth(210);
    }

    @Test void hexFieldTakesHexAndVanillaNamesAndRefusesTheRest() {
        TestPanel panel = new TestPanel().show();
        panel.click("hdr_Colour");
        // "nope" is refused: the colour stays at the one before.
        String[] typed = {"FF6AC1", "#00aa00", "gold", "nope"};
        int[] expected = {0xFF6AC1, 0x00AA00, 0xFFAA00, 0xFFAA00};
        for (int i = 0; i < typed.length; i++) {
            panel.click("color_hex");
            panel.keyPressed(4, 0, 0x40);
            panel.type(typed[i]);
            panel.key(40);
            assertEquals(expected[i], panel.color, typed[i]);
        }
        assertEquals(UiPanel.COLOR_ERROR, panel.statusColor);
        assertEquals("Use a hex color like FF6AC1 or a vanilla name", panel.status);
    }
}
