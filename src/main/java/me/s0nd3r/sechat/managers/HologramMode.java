package me.s0nd3r.sechat.managers;

import java.util.Locale;

/**
 * How a chat hologram is shown: a text display entity or an invisible armor stand's name.
 */
public enum HologramMode {
    TEXT_DISPLAY,
    ARMOR_STAND;

    /**
     * Case is ignored. Null, blank or unknown names give TEXT_DISPLAY.
     */
    public static HologramMode fromConfig(String value) {
        if (value == null || value.isBlank()) {
            return TEXT_DISPLAY;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return TEXT_DISPLAY;
        }
    }
}
