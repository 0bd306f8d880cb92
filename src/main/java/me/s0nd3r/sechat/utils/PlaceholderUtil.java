/*
 * Thin static wrappers around PlaceholderAPI that work whether or not that plugin is loaded, plus
 * a cheap test for percent-delimited tokens.
 */
package me.s0nd3r.sechat.utils;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlaceholderUtil {

    private static boolean isPapiEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    public static String apply(Player player, String text) {
        // Null text yields "", and a null player returns the text unchanged. If PlaceholderAPI is
        // disabled or throws, the input is returned as is.
        if (text == null || player == null) return text != null ? text : "";
        if (!isPapiEnabled()) return text;
        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Looks only at the first '%' and the next one, needing at least one character between them:
     * "%a%" is true, while "100%" and "%%" are false.
     */
    public static boolean containsPlaceholders(String text) {
        if (text == null) return false;
        int open = text.indexOf('%');
        if (open < 0) return false;
        int close = text.indexOf('%', open + 1);
        return close > open + 1;
    }
}
