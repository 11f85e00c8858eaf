package com.evsario.ui;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Colour arithmetic for the picker and the hex field; rgb values here carry no alpha byte. */
final class Colors {
    /** The vanilla chat colours, in the game's order; the hex field completes their names. */
    static final Map<String, Integer> VANILLA = new LinkedHashMap<>();

    static {
        VANILLA.put("black", 0x000000);
        VANILLA.put("dark_blue", 0x0000AA);
        VANILLA.put("dark_green", 0x00AA00);
        VANILLA.put("dark_aqua", 0x00AAAA);
        VANILLA.put("dark_red", 0xAA0000);
        VANILLA.put("dark_purple", 0xAA00AA);
        VANILLA.put("gold", 0xFFAA00);
        VANILLA.put("gray", 0xAAAAAA);
        VANILLA.put("dark_gray", 0x555555);
        VANILLA.put("blue", 0x5555FF);
        VANILLA.put("green", 0x55FF55);
        VANILLA.put("aqua", 0x55FFFF);
        VANILLA.put("red", 0xFF5555);
        VANILLA.put("light_purple", 0xFF55FF);
        VANILLA.put("yellow", 0xFFFF55);
        VANILLA.put("white", 0xFFFFFF);
    }

    private Colors() {
    }

    /** "#" and six hex digits, or a vanilla name in any case; null for anything else. */
    static Integer parse(String text) {
        if (text.matches("#[0-9A-Fa-f]{6}")) return Integer.parseInt(text.substring(1), 16);
        return VANILLA.get(text.toLowerCase(Locale.ROOT));
    }

    /** {hue 0..360, saturation 0..1, value 0..1}. */
    static float[] toHsv(int rgb) {
        float r = (rgb >> 16 & 255) / 255f, g = (rgb >> 8 & 255) / 255f, b = (rgb & 255) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float range = max - Math.min(r, Math.min(g, b));
        float hue = 0;
        if (range > 0) {
            float sector = max == r ? (g - b) / range : max == g ? 2 + (b - r) / range : 4 + (r - g) / range;
            hue = (sector * 60 + 360) % 360;
        }
        return new float[] {hue, max == 0 ? 0 : range / max, max};
    }

    static int hsv(float hue, float saturation, float value) {
        float h = (hue % 360 + 360) % 360 / 60;
        int sector = (int) h;
        float f = h - sector;
        float p = value * (1 - saturation), q = value * (1 - saturation * f), t = value * (1 - saturation * (1 - f));
        float[] rgb;
        switch (sector) {
            case 0: rgb = new float[] {value, t, p}; break;
            case 1: rgb = new float[] {q, value, p}; break;
            case 2: rgb = new float[] {p, value, t}; break;
            case 3: rgb = new float[] {p, q, value}; break;
            case 4: rgb = new float[] {t, p, value}; break;
            default: rgb = new float[] {value, p, q}; break;
        }
        return Math.round(rgb[0] * 255) << 16 | Math.round(rgb[1] * 255) << 8 | Math.round(rgb[2] * 255);
    }

    /** Moves each channel toward white by amount (0..1). */
    static int brighten(int rgb, float amount) {
        return mix(rgb & 0xFFFFFF, 0xFFFFFF, amount);
    }

    /** Each channel, alpha included, from one colour toward the other by t (0..1). */
    static int mix(int from, int to, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 255, b = to >>> shift & 255;
            result |= Math.round(a + (b - a) * t) << shift;
        }
        return result;
    }
}
