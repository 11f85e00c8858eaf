package com.evsario.ui;

import net.minecraft.locale.Language;

/** Text in the game's language, keyed by its English text so that missing entries show as written. */
final class Lang {
    private Lang() {
    }

    static String ui(String text) {
        // A field without a placeholder hands in null.
        return text == null ? null : Language.getInstance().getOrDefault(text);
    }

    /** The same, for text translated before it is stored (labels, status messages). */
    static String t(String text) {
        return ui(text);
    }
}
