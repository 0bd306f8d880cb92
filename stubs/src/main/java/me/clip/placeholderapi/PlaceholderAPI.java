// Stand-in for PlaceholderAPI: expands a player's own placeholders; others stay as typed.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    private PlaceholderAPI() {
    }

    /**
     * Replaces {@code %player_name%}, {@code %player_displayname%} and {@code %player_world%}.
     * Unknown placeholders are kept as typed. Null text gives "", and a null player leaves the
     * text unchanged.
     */
    public static String setPlaceholders(Player player, String text) {
        if (text == null) return "";
        if (player == null) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = value(player, matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String value(Player player, String key) {
        return switch (key) {
            case "player_name" -> player.getName();
            case "player_displayname" -> player.getDisplayName();
            case "player_world" -> player.getWorld() != null ? player.getWorld().getName() : null;
            default -> null;
        };
    }
}
