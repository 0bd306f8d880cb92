/*
 * Builds one finished chat line from a channel's format string. The raw text first loses the
 * channel prefix, then has its percent placeholders either resolved or stripped, and is wrapped in
 * InteractiveTextMarkers when copy-chat is on. The player token and display name are wrapped as
 * player markers when player profiles are on, and are tinted by world colour. These pieces are
 * substituted into the format, and the whole line is then run through PlaceholderAPI and colour
 * translation. Every setting is read from the main config on each call, so config reloads take
 * effect without a new formatter.
 */
package me.s0nd3r.sechat.utils;

import java.util.List;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.models.ChatChannel;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class MessageFormatter {

    /**
     * Fallback used only when player-profile.nickname-placeholders is empty or missing; each entry
     * found in the format gets wrapped as a player marker.
     */
    private static final List<String> DEFAULT_PROFILE_PLACEHOLDERS = List.of(
            "%player_displayname%",
            "%essentials_nickname%",
            "%cmi_user_nickname%"
    );
    private final SeChatPlugin plugin;

    public MessageFormatter(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Uses the account name as the {player} token.
     */
    public String format(Player player, ChatChannel channel, String rawMessage) {
        return format(player, channel, rawMessage, player.getName());
    }

    /**
     * The token is wrapped before it is world-coloured, so colour codes sit outside the marker:
     * with colour "&a" and token "Steve" the result is "&a" + wrapPlayer("Steve") + "&r".
     */
    public String format(Player player, ChatChannel channel, String rawMessage, String playerToken) {
        FileConfiguration mainConfig = plugin.getConfigManager().main();
        boolean copyEnabled = mainConfig.getBoolean("copy-chat.enabled", true);
        boolean playerProfileEnabled = mainConfig.getBoolean("player-profile.enabled", true);
        String format = channel.getFormat();
        String message = rawMessage;
        String resolvedPlayerToken = resolvePlayerToken(player, playerProfileEnabled
                ? InteractiveTextMarkers.wrapPlayer(playerToken)
                : playerToken);

        // Default channels keep the text as typed; for other channels, "!hello" with prefix "!"
        // becomes "hello".
        if (!channel.isDefault() && !channel.getPrefix().isEmpty()
                && message.startsWith(channel.getPrefix())) {
            message = message.substring(channel.getPrefix().length()).trim();
        }

        // The whole line goes through PlaceholderUtil.apply at the end, so a sender without
        // sechat.placeholders has tokens such as "%a_b%" deleted here rather than left for that
        // later pass.
        if (PlaceholderUtil.containsPlaceholders(message)) {
            message = player.hasPermission("sechat.placeholders")
                    ? PlaceholderUtil.apply(player, message)
                    : message.replaceAll("%[^%\\s]+%", "");
        }
        // Wrapping comes after placeholder handling, so the marked copy text matches what is
        // displayed.
        String wrappedMessage = copyEnabled ? InteractiveTextMarkers.wrapMessage(message) : message;
        String displayName = resolvePlayerDisplayName(player);
        String wrappedDisplayName = playerProfileEnabled
                ? resolvePlayerToken(player, InteractiveTextMarkers.wrapPlayer(displayName))
                : resolvePlayerToken(player, displayName);

        String prefix = VaultUtil.getPrefix(player);
        String suffix = VaultUtil.getSuffix(player);

        // Only the format's own placeholders get markers; text the player typed is substituted
        // later and is never wrapped this way.
        if (playerProfileEnabled) {
            format = wrapProfilePlaceholders(format);
        }

        String result = format
                .replace("{player}", resolvedPlayerToken)
                .replace("{display-name}", wrappedDisplayName)
                .replace("{message}", wrappedMessage)
                .replace("%prefix%", prefix)
                .replace("%suffix%", suffix);

        // This pass also resolves the profile placeholders that were just wrapped, leaving their
        // values inside the markers.
        result = PlaceholderUtil.apply(player, result);
        return ColorUtil.color(result);
    }

    /**
     * Replacements are read as key/value pairs, and an odd trailing element is ignored. A key
     * missing from the messages config is returned as its own text.
     */
    public String getMessage(String key, Object... replacements) {
        String msg = plugin.getConfigManager().messages().getString(key, key);
        for (int i = 0; i < replacements.length - 1; i += 2) {
            msg = msg.replace(String.valueOf(replacements[i]), String.valueOf(replacements[i + 1]));
        }
        return ColorUtil.color(msg);
    }

    private String wrapProfilePlaceholders(String format) {
        String result = format;
        for (String placeholder : resolveProfilePlaceholders()) {
            // {player} and {display-name} are skipped in any letter case because their substituted
            // values are already wrapped; wrapping them here would nest markers.
            if (placeholder == null || placeholder.isBlank()
                    || "{player}".equalsIgnoreCase(placeholder)
                    || "{display-name}".equalsIgnoreCase(placeholder)) {
                continue;
            }
            result = result.replace(placeholder, InteractiveTextMarkers.wrapPlayer(placeholder));
        }
        return result;
    }

    private List<String> resolveProfilePlaceholders() {
        List<String> configured = plugin.getConfigManager().main()
                .getStringList("player-profile.nickname-placeholders");
        return configured.isEmpty() ? DEFAULT_PROFILE_PLACEHOLDERS : configured;
    }

    /**
     * A null or blank display name falls back to the account name.
     */
    private String resolvePlayerDisplayName(Player player) {
        return player.getDisplayName() != null && !player.getDisplayName().isBlank()
                ? player.getDisplayName()
                : player.getName();
    }

    private String resolvePlayerToken(Player player, String playerToken) {
        // The colour comes from the per-world key, then world-name-colors.default, then "&f". A
        // blank colour leaves the token bare, and "&r" stops the colour from spilling past the
        // name.
        if (!plugin.getConfigManager().main().getBoolean("world-name-colors.enabled", true)) {
            return playerToken;
        }

        String path = "world-name-colors.worlds." + player.getWorld().getName();
        String color = plugin.getConfigManager().main().getString(path,
                plugin.getConfigManager().main().getString("world-name-colors.default", "&f"));
        if (color == null || color.isBlank()) {
            return playerToken;
        }

        return color + playerToken + "&r";
    }
}
