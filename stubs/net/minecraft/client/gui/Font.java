// Stand-in for the game's font: a fixed 6 pixels a character.
package net.minecraft.client.gui;

public class Font {
    public static final int CELL = 6;

    public int width(String text) {
        return text.length() * CELL;
    }

    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width) / CELL));
    }
}
