/*
 * Handles /r: a player with the sechat.pm permission replies to the last player recorded by
 * PrivateMessageManager as having messaged them. The command fails when nobody has been recorded
 * or when that player is now offline. Otherwise it hands the joined text to
 * PrivateMessageManager.send, which returns an error string to show to the player, or null or
 * blank when there is none.
 */
package me.s0nd3r.sechat.commands;

import java.util.UUID;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ReplyCommand implements CommandExecutor {
    private final SeChatPlugin plugin;

    public ReplyCommand(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "errors.players-only", "&cThis command is only available to players.");
            return true;
        }
        if (!player.hasPermission("sechat.pm")) {
            plugin.getMessages().send(player, "errors.no-permission", "&cYou do not have permission.");
            return true;
        }
        if (args.length == 0) {
            plugin.getMessages().send(player, "private-messages.usage-reply", "&cUsage: /r <message>");
            return true;
        }

        // A null result means no messenger is recorded for this player.
        UUID lastMessenger = plugin.getPrivateMessageManager().getLastMessenger(player.getUniqueId());
        if (lastMessenger == null) {
            plugin.getMessages().send(player, "private-messages.no-last-messenger", "&cNobody to reply to.");
            return true;
        }

        // The recorded UUID may belong to someone who has since logged out, so the lookup can
        // return null.
        Player target = Bukkit.getPlayer(lastMessenger);
        String message = String.join(" ", args).trim();
        if (target == null || !target.isOnline()) {
            plugin.getMessages().send(player, "errors.target-offline", "&cThat player is offline.");
            return true;
        }

        // This method does not check the message itself; any error text returned by send is sent
        // to the player as is, and a null or blank result is treated as success.
        String error = plugin.getPrivateMessageManager().send(player, target, message);
        if (error != null && !error.isBlank()) {
            player.sendMessage(error);
        }
        return true;
    }
}
