package com.evsario.ui;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The thin layer over the game's drawing and input calls, so they change in one place. */
final class Gfx {
    private Gfx() {
    }

    /** Keys are SDL scancodes, the game's input codes. */
    static boolean keyDown(int key) {
        return InputConstants.isKeyDown(key);
    }

    static void push(GuiGraphicsExtractor graphics) {
        graphics.pose().pushMatrix();
    }

    static void pop(GuiGraphicsExtractor graphics) {
        graphics.pose().popMatrix();
    }

    /** The GUI pose is 2-D and later draws land on top, so z needs nothing. */
    static void translate(GuiGraphicsExtractor graphics, float x, float y, float z) {
        graphics.pose().translate(x, y);
    }

    static void text(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int color, boolean shadow) {
        graphics.text(font, text, x, y, color, shadow);
    }

    /** What follows draws over what came before. */
    static void flush(GuiGraphicsExtractor graphics) {
        graphics.nextStratum();
    }
}
