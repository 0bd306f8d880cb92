/*
 * Handles /broadcast: a sender with the sechat.broadcast permission sends one server-wide message
 * built from the arguments. The text passes through ColorUtil formatting sanitisation, is refused
 * if blank once stripped, is wrapped in a configurable format, and is then recorded both in the
 * chat log and in the database as a system message.
 */
package me.s0nd3r.sechat.commands;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.utils.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BroadcastCommand implements CommandExecutor {
    private final SeChatPlugin plugin;

    public BroadcastCommand(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("sechat.broadcast")) {
            plugin.getMessages().send(sender, "errors.no-permission", "&cYou do not have permission.");
            return true;
        }
        if (args.length == 0) {
            plugin.getMessages().send(sender, "broadcast.usage", "&cUsage: /broadcast <message>");
            return true;
        }

        // Arguments are joined with single spaces and trimmed, then passed through
        // ColorUtil.sanitizeFormatting together with the sender.
        String message = ColorUtil.sanitizeFormatting(sender, String.join(" ", args).trim());
        // The blank check runs on the stripped text, so a message that is empty after
        // ColorUtil.strip is refused.
        if (ColorUtil.strip(message).isBlank()) {
            plugin.getMessages().send(sender, "broadcast.empty-message", "&cMessage cannot be empty.");
            return true;
        }

        // The format's {message} placeholder is replaced with the sanitised text.
        String formatted = plugin.getMessages().raw(
                sender,
                "broadcast.format",
                "&7[&6Broadcast&7] &f{message}",
                "{message}",
                message
        );
        Bukkit.broadcastMessage(formatted);
        plugin.getChatLogger().logSystem("Broadcast: " + message);
        // The chat log receives the message with its formatting, while the database copy is
        // stripped.
        plugin.getDatabaseManager().logSystemMessage("broadcast", ColorUtil.strip(message));
        return true;
    }
}
