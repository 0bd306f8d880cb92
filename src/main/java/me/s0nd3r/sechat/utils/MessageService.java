/*
 * Looks up texts in the messages config, formats them and sends them to command senders. Every
 * text passes through format, which applies key/value replacements, runs PlaceholderAPI only for
 * player senders, then translates colour codes. get and list also call applyPrefix, which puts the
 * configured prefix where the prefix placeholder appears; get additionally prepends the prefix
 * when the placeholder is absent. The raw variants skip prefix handling entirely.
 */
package me.s0nd3r.sechat.utils;

import java.util.ArrayList;
import java.util.List;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class MessageService {

    /**
     * Messages-config paths for the prefix text, its on/off switch and the token that marks where
     * the prefix goes.
     */
    private static final String PREFIX_KEY = "prefix.value";
    private static final String PREFIX_ENABLED_KEY = "prefix.enabled";
    private static final String PREFIX_PLACEHOLDER_KEY = "prefix.placeholder";

    private final SeChatPlugin plugin;

    public MessageService(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    public void send(CommandSender sender, String path, String fallback, Object... replacements) {
        sender.sendMessage(get(sender, path, fallback, replacements));
    }

    public void sendRaw(CommandSender sender, String path, String fallback, Object... replacements) {
        sender.sendMessage(raw(sender, path, fallback, replacements));
    }

    /**
     * Each resolved line is sent as its own chat message.
     */
    public void sendList(CommandSender sender, String path, List<String> fallback, Object... replacements) {
        for (String line : list(sender, path, fallback, replacements)) {
            sender.sendMessage(line);
        }
    }

    /**
     * For example, with the prefix enabled and no "{prefix}" in the text, "Done" becomes prefix +
     * "Done".
     */
    public String get(CommandSender sender, String path, String fallback, Object... replacements) {
        String formatted = raw(sender, path, fallback, replacements);
        return applyPrefix(resolvePlayer(sender), formatted, true);
    }

    public String raw(CommandSender sender, String path, String fallback, Object... replacements) {
        return format(resolvePlayer(sender), read(path, fallback), replacements);
    }

    /**
     * With no sender there is no player, so PlaceholderAPI is skipped and only replacements and
     * colours apply.
     */
    public String raw(String path, String fallback, Object... replacements) {
        return format(null, read(path, fallback), replacements);
    }

    /**
     * Lines are not auto-prefixed (prependIfMissing is false), so a multi-line block only shows
     * the prefix where a line contains the placeholder.
     */
    public List<String> list(CommandSender sender, String path, List<String> fallback, Object... replacements) {
        List<String> source = readList(path, fallback);
        Player player = resolvePlayer(sender);
        List<String> lines = new ArrayList<>(source.size());
        for (String line : source) {
            lines.add(applyPrefix(player, format(player, line, replacements), false));
        }
        return lines;
    }

    /**
     * The prefix is itself formatted, so it may contain placeholders and colour codes;
     * "&8[&bSeChat&8] &r" is used when the key is absent.
     */
    public String prefix(CommandSender sender) {
        return format(resolvePlayer(sender), read(PREFIX_KEY, "&8[&bSeChat&8] &r"));
    }

    private String read(String path, String fallback) {
        FileConfiguration cfg = plugin.getConfigManager().messages();
        return cfg.getString(path, fallback);
    }

    /**
     * A missing key also yields an empty list from getStringList, so both cases use the fallback.
     */
    private List<String> readList(String path, List<String> fallback) {
        FileConfiguration cfg = plugin.getConfigManager().messages();
        List<String> list = cfg.getStringList(path);
        return list.isEmpty() ? fallback : list;
    }

    private boolean isPrefixEnabled() {
        return plugin.getConfigManager().messages().getBoolean(PREFIX_ENABLED_KEY, true);
    }

    /**
     * When the prefix is disabled, the placeholder is replaced by an empty string so the token
     * never shows. Blank messages are never prefixed.
     */
    private String applyPrefix(Player player, String message, boolean prependIfMissing) {
        String placeholder = read(PREFIX_PLACEHOLDER_KEY, "{prefix}");
        String safeMessage = message == null ? "" : message;
        String prefix = isPrefixEnabled() ? prefix(player) : "";
        if (placeholder != null && !placeholder.isBlank() && safeMessage.contains(placeholder)) {
            return safeMessage.replace(placeholder, prefix);
        }
        if (prependIfMissing && !safeMessage.isBlank() && !prefix.isBlank()) {
            return prefix + safeMessage;
        }
        return safeMessage;
    }

    private String format(Player player, String input, Object... replacements) {
        String result = input == null ? "" : input;
        // Pairs are applied in order, so a later key can match text inserted by an earlier value.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            result = result.replace(String.valueOf(replacements[i]), String.valueOf(replacements[i + 1]));
        }
        if (player != null) {
            result = PlaceholderUtil.apply(player, result);
        }
        return ColorUtil.color(result);
    }

    private Player resolvePlayer(CommandSender sender) {
        // Console and other non-player senders map to null, which turns off PlaceholderAPI in
        // format.
        return sender instanceof Player player ? player : null;
    }
}
