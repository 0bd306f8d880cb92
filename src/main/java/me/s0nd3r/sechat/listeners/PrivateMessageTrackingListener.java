/*
 * Watches private message commands after all other handlers have run. It records the
 * sender-to-target pair through the private message manager, but only for commands that name an
 * online target other than the sender and include message text.
 */
package me.s0nd3r.sechat.listeners;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class PrivateMessageTrackingListener implements Listener {

    /**
     * These are compared after lower-casing and after removing any namespace prefix.
     */
    private static final Set<String> PRIVATE_MESSAGE_ALIASES = Set.of("msg", "tell", "whisper", "w", "pm", "m", "message");

    private final SeChatPlugin plugin;

    public PrivateMessageTrackingListener(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPrivateMessageCommand(PlayerCommandPreprocessEvent event) {
        String raw = event.getMessage();
        if (raw == null || raw.isBlank() || raw.charAt(0) != '/') {
            return;
        }

        // With a limit of 3, "/msg Steve hello there" splits into "msg", "Steve" and "hello
        // there". "/msg Steve" yields two parts and is ignored.
        String[] parts = raw.substring(1).split("\\s+", 3);
        if (parts.length < 3) {
            return;
        }

        String command = normalizeCommand(parts[0]);
        if (!PRIVATE_MESSAGE_ALIASES.contains(command)) {
            return;
        }

        Player sender = event.getPlayer();
        Player target = findTarget(parts[1]);
        if (target == null || !target.isOnline() || target.equals(sender)) {
            return;
        }

        plugin.getPrivateMessageManager().rememberConversation(sender.getUniqueId(), target.getUniqueId());
    }

    private String normalizeCommand(String input) {
        String lowercase = input.toLowerCase(Locale.ROOT);
        // "minecraft:tell" becomes "tell"; input without a colon is only lower-cased.
        int namespaceIndex = lowercase.indexOf(':');
        return namespaceIndex >= 0 ? lowercase.substring(namespaceIndex + 1) : lowercase;
    }

    /**
     * Tries the exact name first, then Bukkit's partial-name lookup, and finally the first entry
     * from matchPlayer; with no match at all it returns null.
     */
    private Player findTarget(String input) {
        Player target = Bukkit.getPlayerExact(input);
        if (target != null) {
            return target;
        }

        target = Bukkit.getPlayer(input);
        if (target != null) {
            return target;
        }

        List<Player> matches = Bukkit.matchPlayer(input);
        return matches.isEmpty() ? null : matches.getFirst();
    }
}
