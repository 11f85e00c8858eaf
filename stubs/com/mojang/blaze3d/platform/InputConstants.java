// Stand-in for the game's input constants: which keys (SDL scancodes) are held.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    private static final Set<Integer> HELD = new HashSet<>();

    public static boolean isKeyDown(int scancode) {
        return HELD.contains(scancode);
    }

    /** Not the game's: the host (a window, a test) reports a key held or released. */
    public static void setKeyDown(int scancode, boolean down) {
        if (down) HELD.add(scancode);
        else HELD.remove(scancode);
    }
}
