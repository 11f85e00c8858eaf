// Stand-in for the game's client class (Minecraft 26.x), which no registry here serves:
// only the members cotiiui calls.
package net.minecraft.client;

import java.io.File;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /** The working folder, as when the game is started from its own folder. */
    public final File gameDirectory = new File(".");

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
