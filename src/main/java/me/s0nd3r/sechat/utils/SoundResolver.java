package me.s0nd3r.sechat.utils;

import java.util.Locale;

import org.bukkit.Sound;

public final class SoundResolver {

    private SoundResolver() {
    }

    /**
     * The name is trimmed and upper-cased. Null, blank or unknown names give null.
     */
    public static Sound resolve(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return Sound.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
