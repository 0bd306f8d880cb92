package me.s0nd3r.sechat.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Translates and removes colour codes written with '&' or the section sign, including the hex
 * forms &#RRGGBB and §x§R§R§G§G§B§B.
 */
public final class ColorUtil {

    private static final Pattern HEX_PATTERN = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE_PATTERN = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern STRIP_PATTERN = Pattern.compile(
            "(?i)\u00a7x(\u00a7[0-9a-f]){6}|&#[0-9a-f]{6}|[&\u00a7][0-9a-fk-or]");

    private ColorUtil() {
    }

    /**
     * Null gives "". Hex codes are translated first, so "&#ff0000" never leaves a stray "&f".
     */
    public static String color(String text) {
        if (text == null) return "";
        Matcher hex = HEX_PATTERN.matcher(text);
        StringBuilder buffer = new StringBuilder();
        while (hex.find()) {
            hex.appendReplacement(buffer, Matcher.quoteReplacement(ChatColor.of("#" + hex.group(1)).toString()));
        }
        hex.appendTail(buffer);
        return CODE_PATTERN.matcher(buffer.toString()).replaceAll(match -> "\u00a7" + match.group(1).toLowerCase(Locale.ROOT));
    }

    public static String strip(String text) {
        if (text == null) return "";
        return STRIP_PATTERN.matcher(text).replaceAll("");
    }

    /**
     * A player without sechat.color loses the codes he typed and any section signs left over. The
     * console and other non-player senders keep them.
     */
    public static String sanitizeFormatting(CommandSender sender, String text) {
        if (text == null) return "";
        if (!(sender instanceof Player player) || player.hasPermission("sechat.color")) {
            return text;
        }
        return strip(text).replace("\u00a7", "");
    }
}
