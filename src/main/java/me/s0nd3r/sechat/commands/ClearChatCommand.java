/*
 * Handles the clear-chat command: after a permission check it sends a run of empty lines to each
 * online player, then broadcasts a notice naming the sender. Both texts come from the plugin's
 * message store, with built-in fallbacks.
 */
package me.s0nd3r.sechat.commands;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClearChatCommand implements CommandExecutor {
    /**
     * Count of empty lines sent to each player, so with 20 players online one use sends 2,000
     * messages.
     */
    private static final int BLANK_LINES = 100;

    private final SeChatPlugin plugin;

    public ClearChatCommand(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("sechat.clearchat")) {
            plugin.getMessages().send(sender, "errors.no-permission", "&cYou do not have permission.");
            return true;
        }

        // Blank lines push the old messages out of every player's chat window.
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (int i = 0; i < BLANK_LINES; i++) {
                player.sendMessage("");
            }
        }

        String notice = plugin.getMessages().get(sender, "clear-chat.done", "&aChat was cleared by {player}.",
                "{player}", sender.getName());
        Bukkit.broadcastMessage(notice);
        return true;
    }
}
