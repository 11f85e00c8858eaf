// Stand-in for the game's keyboard handler: only the clipboard calls cotiiui makes.
package net.minecraft.client;

public class KeyboardHandler {
    // Kept here rather than in the system clipboard: tests run headless.
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
