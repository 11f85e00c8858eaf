// Stand-in for the game's language table: abstract as in the game; until one is
// injected the instance has no entries, as in a game played in English only.
package net.minecraft.locale;

public abstract class Language {
    private static Language instance = new Language() {
        @Override public String getOrDefault(String key, String fallback) {
            return fallback;
        }
    };

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }
}
