/*
 * Resolves typed text to an online player, trying an exact name match first, then Bukkit's name
 * lookup, then the first result of matchPlayer.
 */
package me.s0nd3r.sechat.utils;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlayerUtil {

    private PlayerUtil() {
    }

    public static Player findPlayer(String input) {
        // Blank or null input, or no match at any step, returns null.
        if (input == null || input.isBlank()) return null;

        Player target = Bukkit.getPlayerExact(input);
        if (target != null) return target;

        target = Bukkit.getPlayer(input);
        if (target != null) return target;

        List<Player> matches = Bukkit.matchPlayer(input);
        return matches.isEmpty() ? null : matches.get(0);
    }
}
